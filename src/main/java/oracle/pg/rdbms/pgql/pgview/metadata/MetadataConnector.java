package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.List;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * The definition of one graph view: its vertex and edge tables, their labels, keys and
 * properties. Tables are named by their table name in the graph's schema.
 */
public interface MetadataConnector {

  Set<String> getAllVertexLabels();

  Set<String> getAllEdgeLabels();

  Set<String> getVertexTablesForLabel(String label);

  Set<String> getEdgeTablesForLabel(String label);

  String getLabelForVertexTable(String vertexTable);

  String getLabelForEdgeTable(String edgeTable);

  SchemaQualifiedName getSchemaQualifiedVertexTableName(String vertexTable);

  SchemaQualifiedName getSchemaQualifiedEdgeTableName(String edgeTable);

  String getSrcTable(String edgeTable);

  String getDstTable(String edgeTable);

  List<String> getVertexTableKey(String vertexTable);

  List<String> getEdgeTableKey(String edgeTable);

  /**
   * Pairs of an edge table column and the source vertex table's key column that it references.
   */
  List<Pair<String, String>> getEdgeTableSrcKey(String edgeTable);

  /**
   * Pairs of an edge table column and the destination vertex table's key column that it
   * references.
   */
  List<Pair<String, String>> getEdgeTableDstKey(String edgeTable);

  boolean isPropertyForVertexTable(String vertexTable, String property);

  boolean isPropertyForEdgeTable(String edgeTable, String property);

  /**
   * The column that holds the property, or null.
   */
  String getColumnNameForVertexTable(String vertexTable, String property);

  String getColumnNameForEdgeTable(String edgeTable, String property);

  /**
   * The SQL type of the column that holds the property, or null.
   */
  String getColumnTypeForVertexProperty(String vertexTable, String property);

  String getColumnTypeForEdgeProperty(String edgeTable, String property);

  boolean isVertexTableStringColumn(String vertexTable, String column);

  boolean isEdgeTableStringColumn(String edgeTable, String column);
}
