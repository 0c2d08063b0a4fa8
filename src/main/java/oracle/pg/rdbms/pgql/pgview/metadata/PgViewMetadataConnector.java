/*
 * Loads a graph view's definition once, at construction, into two maps of per-table records, one
 * for vertex tables and one for edge tables. The data comes from three queries on PGVIEW_TABLES,
 * PGVIEW_KEYS and PGVIEW_PROPERTIES, followed by the JDBC catalog's column list for each table.
 * The table query must run first, because key rows, property rows and catalog lookups find their
 * record through table(), which searches only those maps. All getters read the maps alone, so
 * later changes in the database are not seen, and a table name that is not in the maps makes them
 * throw NullPointerException. Any SQLException is rethrown as RuntimeException.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Reads the definition of a graph view from the metadata tables (see pgview_metadata.sql) and the
 * column types of its tables from the database's catalog, once, when it is created.
 */
public class PgViewMetadataConnector implements MetadataConnector {

  /**
   * Ordering by table name makes the LinkedHashMap iteration order follow table names, and with it
   * the order of the labels and tables that the getters return.
   */
  private static final String TABLES_QUERY = "SELECT TABLE_NAME, IS_EDGE, LABEL, SRC_TABLE, DST_TABLE "
      + "FROM PGVIEW_TABLES WHERE GRAPH_SCHEMA = ? AND GRAPH_NAME = ? ORDER BY TABLE_NAME";

  /**
   * Ordering by POSITION within each table and key type keeps composite key columns in their
   * declared order, so the source and destination pairs line up column by column.
   */
  private static final String KEYS_QUERY = "SELECT TABLE_NAME, KEY_TYPE, COLUMN_NAME, VERTEX_COLUMN_NAME "
      + "FROM PGVIEW_KEYS WHERE GRAPH_SCHEMA = ? AND GRAPH_NAME = ? ORDER BY TABLE_NAME, KEY_TYPE, POSITION";

  private static final String PROPERTIES_QUERY = "SELECT TABLE_NAME, PROPERTY_NAME, COLUMN_NAME "
      + "FROM PGVIEW_PROPERTIES WHERE GRAPH_SCHEMA = ? AND GRAPH_NAME = ? ORDER BY TABLE_NAME, PROPERTY_NAME";

  /**
   * For these types the column size is appended to the type name.
   */
  private static final Set<Integer> CHARACTER_TYPES =
      Set.of(Types.CHAR, Types.VARCHAR, Types.NCHAR, Types.NVARCHAR);

  /**
   * These types count as string columns, but their type name is stored without a size.
   */
  private static final Set<Integer> LONG_STRING_TYPES =
      Set.of(Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB);

  /**
   * One table's definition, filled step by step by the constructor. propertyColumns maps a
   * property name to a column, and columnTypes maps a column to its type name.
   */
  private static class ElementTable {
    String label;
    String srcTable;
    String dstTable;
    final List<String> key = new ArrayList<>();
    final List<Pair<String, String>> srcKey = new ArrayList<>();
    final List<Pair<String, String>> dstKey = new ArrayList<>();
    final Map<String, String> propertyColumns = new LinkedHashMap<>();
    final Map<String, String> columnTypes = new HashMap<>();
    final Set<String> stringColumns = new HashSet<>();
  }

  /**
   * A row callback that may throw SQLException, which java.util.function.Consumer does not allow.
   */
  private interface RowReader {
    void read(ResultSet row) throws SQLException;
  }

  private final String graphSchema;

  private final Map<String, ElementTable> vertexTables = new LinkedHashMap<>();

  private final Map<String, ElementTable> edgeTables = new LinkedHashMap<>();

  /**
   * Whether the schema holds a graph view of this name with at least one table.
   */
  public static boolean existsPgView(Connection connection, String graphSchema, String graphName) {
    // A one-element array is used because the lambda can only capture effectively final locals.
    // The query still reads every row, not only the first.
    boolean[] exists = {false};
    query(connection, TABLES_QUERY, graphSchema, graphName, row -> exists[0] = true);
    return exists[0];
  }

  public PgViewMetadataConnector(Connection connection, String graphSchema, String graphName) {
    this.graphSchema = graphSchema;
    query(connection, TABLES_QUERY, graphSchema, graphName, row -> {
      ElementTable table = new ElementTable();
      table.label = row.getString("LABEL");
      table.srcTable = row.getString("SRC_TABLE");
      table.dstTable = row.getString("DST_TABLE");
      (row.getInt("IS_EDGE") == 1 ? edgeTables : vertexTables).put(row.getString("TABLE_NAME"), table);
    });
    query(connection, KEYS_QUERY, graphSchema, graphName, row -> {
      // A TABLE_NAME that did not appear in the table query gives null here, and the next access
      // throws NullPointerException.
      ElementTable table = table(row.getString("TABLE_NAME"));
      String column = row.getString("COLUMN_NAME");
      // KEY adds to the table's own key and SRC to the source pairs; every other KEY_TYPE value is
      // treated as a destination pair.
      switch (row.getString("KEY_TYPE")) {
        case "KEY":
          table.key.add(column);
          break;
        case "SRC":
          table.srcKey.add(new Pair<>(column, row.getString("VERTEX_COLUMN_NAME")));
          break;
        default:
          table.dstKey.add(new Pair<>(column, row.getString("VERTEX_COLUMN_NAME")));
      }
    });
    // A second row for the same property replaces the first column. Since rows arrive sorted by
    // property name, propertyColumns iterates in that order.
    query(connection, PROPERTIES_QUERY, graphSchema, graphName, row -> table(row.getString("TABLE_NAME"))
        .propertyColumns.put(row.getString("PROPERTY_NAME"), row.getString("COLUMN_NAME")));
    try {
      DatabaseMetaData catalog = connection.getMetaData();
      for (String tableName : allTableNames()) {
        ElementTable table = table(tableName);
        // getColumns treats the table name as a LIKE pattern, in which _ and % are wildcards, so
        // rows of other tables can be returned as well.
        try (ResultSet column = catalog.getColumns(null, graphSchema, tableName, null)) {
          while (column.next()) {
            // The name is a pattern, so other tables can match it as well.
            if (!tableName.equals(column.getString("TABLE_NAME"))) {
              continue;
            }
            String columnName = column.getString("COLUMN_NAME");
            int dataType = column.getInt("DATA_TYPE");
            String typeName = column.getString("TYPE_NAME");
            if (CHARACTER_TYPES.contains(dataType)) {
              // For example, VARCHAR with COLUMN_SIZE 50 is stored as VARCHAR(50).
              typeName += "(" + column.getInt("COLUMN_SIZE") + ")";
            }
            // Keys use the catalog's spelling of the column name, so a column name taken from
            // PGVIEW_PROPERTIES finds its type only if it is spelled exactly the same way.
            table.columnTypes.put(columnName, typeName);
            if (CHARACTER_TYPES.contains(dataType) || LONG_STRING_TYPES.contains(dataType)) {
              table.stringColumns.add(columnName);
            }
          }
        }
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private static void query(Connection connection, String sql, String graphSchema, String graphName,
      RowReader rowReader) {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Each query constant has exactly these two placeholders, in this order.
      statement.setString(1, graphSchema);
      statement.setString(2, graphName);
      try (ResultSet row = statement.executeQuery()) {
        while (row.next()) {
          rowReader.read(row);
        }
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Vertex names come first, then edge names. A name in both maps appears twice, and table()
   * returns the vertex record both times.
   */
  private List<String> allTableNames() {
    List<String> names = new ArrayList<>(vertexTables.keySet());
    names.addAll(edgeTables.keySet());
    return names;
  }

  private ElementTable table(String tableName) {
    ElementTable vertexTable = vertexTables.get(tableName);
    // The vertex map is searched before the edge map.
    return vertexTable != null ? vertexTable : edgeTables.get(tableName);
  }

  private static Set<String> labels(Map<String, ElementTable> tables) {
    // Several tables that share a label yield it once, in the order in which it is first found.
    return tables.values().stream().map(table -> table.label).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static Set<String> tablesForLabel(Map<String, ElementTable> tables, String label) {
    // A table whose label is null makes equals throw NullPointerException.
    return tables.keySet().stream().filter(name -> tables.get(name).label.equals(label))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private static List<String> propertiesForLabel(Map<String, ElementTable> tables, String label) {
    // Gives the union of property names over all tables with the label, without duplicates, in
    // order of first appearance; for example, tables with {A, B} and {B, C} give [A, B, C].
    return tablesForLabel(tables, label).stream().flatMap(name -> tables.get(name).propertyColumns.keySet().stream())
        .distinct().collect(Collectors.toList());
  }

  private static String columnType(ElementTable table, String property) {
    String column = table.propertyColumns.get(property);
    // Returns null when the property has no column, or when the catalog reported no column of that
    // name.
    return column == null ? null : table.columnTypes.get(column);
  }

  @Override
  public Set<String> getAllVertexLabels() {
    return labels(vertexTables);
  }

  @Override
  public Set<String> getAllEdgeLabels() {
    return labels(edgeTables);
  }

  @Override
  public Set<String> getVertexTablesForLabel(String label) {
    return tablesForLabel(vertexTables, label);
  }

  @Override
  public Set<String> getEdgeTablesForLabel(String label) {
    return tablesForLabel(edgeTables, label);
  }

  /**
   * The properties of all vertex tables with this label.
   */
  public List<String> getVertexPropertiesForLabel(String label) {
    return propertiesForLabel(vertexTables, label);
  }

  public List<String> getEdgePropertiesForLabel(String label) {
    return propertiesForLabel(edgeTables, label);
  }

  @Override
  public String getLabelForVertexTable(String vertexTable) {
    return vertexTables.get(vertexTable).label;
  }

  @Override
  public String getLabelForEdgeTable(String edgeTable) {
    return edgeTables.get(edgeTable).label;
  }

  @Override
  public SchemaQualifiedName getSchemaQualifiedVertexTableName(String vertexTable) {
    // Every table is qualified with the graph's schema, not with a schema of its own.
    return new SchemaQualifiedName(graphSchema, vertexTable);
  }

  @Override
  public SchemaQualifiedName getSchemaQualifiedEdgeTableName(String edgeTable) {
    return new SchemaQualifiedName(graphSchema, edgeTable);
  }

  @Override
  public String getSrcTable(String edgeTable) {
    return edgeTables.get(edgeTable).srcTable;
  }

  @Override
  public String getDstTable(String edgeTable) {
    return edgeTables.get(edgeTable).dstTable;
  }

  @Override
  public List<String> getVertexTableKey(String vertexTable) {
    // The internal list itself is returned, so a caller that changes it changes the connector's
    // state.
    return vertexTables.get(vertexTable).key;
  }

  @Override
  public List<String> getEdgeTableKey(String edgeTable) {
    return edgeTables.get(edgeTable).key;
  }

  @Override
  public List<Pair<String, String>> getEdgeTableSrcKey(String edgeTable) {
    return edgeTables.get(edgeTable).srcKey;
  }

  @Override
  public List<Pair<String, String>> getEdgeTableDstKey(String edgeTable) {
    return edgeTables.get(edgeTable).dstKey;
  }

  @Override
  public boolean isPropertyForVertexTable(String vertexTable, String property) {
    return vertexTables.get(vertexTable).propertyColumns.containsKey(property);
  }

  @Override
  public boolean isPropertyForEdgeTable(String edgeTable, String property) {
    return edgeTables.get(edgeTable).propertyColumns.containsKey(property);
  }

  @Override
  public String getColumnNameForVertexTable(String vertexTable, String property) {
    return vertexTables.get(vertexTable).propertyColumns.get(property);
  }

  @Override
  public String getColumnNameForEdgeTable(String edgeTable, String property) {
    return edgeTables.get(edgeTable).propertyColumns.get(property);
  }

  @Override
  public String getColumnTypeForVertexProperty(String vertexTable, String property) {
    return columnType(vertexTables.get(vertexTable), property);
  }

  @Override
  public String getColumnTypeForEdgeProperty(String edgeTable, String property) {
    return columnType(edgeTables.get(edgeTable), property);
  }

  @Override
  public boolean isVertexTableStringColumn(String vertexTable, String column) {
    return vertexTables.get(vertexTable).stringColumns.contains(column);
  }

  @Override
  public boolean isEdgeTableStringColumn(String edgeTable, String column) {
    return edgeTables.get(edgeTable).stringColumns.contains(column);
  }
}
