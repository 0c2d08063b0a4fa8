package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.HashSet;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Given a set of bindings of variables to vertex/edge tables and given a Metadata connector,
 * checks for all property accesses whether properties are defined on the tables bound to the
 * variables and throws an exception if not.<br/>
 * <br/>
 * Note that all PropertyChecker instances should only live in a limited scope (for example within
 * the scope of one function call).
 * All instances within that scope must use the *same* metadata connector instance to perform their check.
 * If any metadata connector has been modified in between (for example, by adding properties to some table)
 * then all PropertyChecker *MUST* be instantiated again such that they can check queries using this updated
 * metadata. In other words, ensuring metadata consistency and uniformity of all metadata connector instances
 * during the lifetime of a PropertyChecker instance is the responsibility of the code using it.
 */
class PropertyChecker extends AbstractQueryExpressionVisitor
{

  private final TableTranslator.VariableTableBinding variableTables;

  private final MetadataConnector metadataConnector;

  /*
   * Each property access already checked, is put into this set so that the same property is not checked multiple times
   */
  private final Set<QueryExpression.PropertyAccess> verifiedProperties;

  public PropertyChecker(TableTranslator.VariableTableBinding variableTables, MetadataConnector metadataConnector)
  {
    this.variableTables = variableTables;
    this.metadataConnector = metadataConnector;
    this.verifiedProperties = new HashSet<>();
  }

  @Override
  public void visit(QueryExpression.PropertyAccess propAccess)
  {
    // Equal property accesses are looked up in the metadata only once per instance.
    if (!verifiedProperties.contains(propAccess))
    {
      QueryVariable variable = propAccess.getVariable();
      if (variable.getVariableType() == QueryVariable.VariableType.VERTEX)
      {
        // The cast relies on the VERTEX variable type check above.
        QueryVertex vertex = (QueryVertex) variable;
        // Vertices without an entry in the map are not checked, yet still get recorded as verified
        // below.
        if (variableTables.vertexTableMap.containsKey(vertex))
        {
          // Passes if at least one table bound to the variable defines the property. An empty
          // table list also throws, because noneMatch is true on an empty stream.
          if (variableTables.vertexTableMap.get(vertex).stream()
              .noneMatch(tableName -> metadataConnector.isPropertyForVertexTable(tableName, propAccess.getPropertyName())))
          {
            throw new IllegalArgumentException("Property " + propAccess + " does not exist");
          }
        }
      }
      else if (variable.getVariableType() == QueryVariable.VariableType.EDGE)
      {
        QueryEdge edge = (QueryEdge) variable;
        if (variableTables.edgeTableMap.containsKey(edge))
        {
          if (variableTables.edgeTableMap.get(edge).stream()
              .noneMatch(tableName -> metadataConnector.isPropertyForEdgeTable(tableName, propAccess.getPropertyName())))
          {
            throw new IllegalArgumentException("Property " + propAccess + " does not exist");
          }
        }
      }

      // Only reached without an exception. This includes variables that are neither vertex nor
      // edge, and unbound ones.
      verifiedProperties.add(propAccess);
    }
  }

}
