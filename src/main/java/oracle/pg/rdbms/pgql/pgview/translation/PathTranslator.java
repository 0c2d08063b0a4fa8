/*
 * Turns one PGQL reachability or shortest-path pattern into a PathProjection holding three escaped
 * SQL string literals: a query for the source vertex, one for the destination vertex, and a union
 * of queries for the inner pattern. translatePath rejects unsupported path forms and bind
 * variables, then splits the parent constraints into those that touch only the source and those
 * that touch only the destination. It builds each table instantiation of the pattern through
 * TableTranslator and QueryTranslator. Path aggregates are packed as tagged text into one "exp"
 * column. The SQL types of MIN and MAX property aggregates are written back into the shared
 * PathAggregateInfo entries, so callers read dataType only after translation.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.EmptyProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.PathProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.unnest.RowsPerMatchType;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class PathTranslator {

  /**
   * Source and destination column names start with this prefix, and isPathVertex relies on it to
   * recognise them.
   */
  public static final String PATH_VERTEX_PREFIX = "$_";
  public static final String SRC_PATH_VERTEX = PATH_VERTEX_PREFIX + "src";
  public static final String DST_PATH_VERTEX = PATH_VERTEX_PREFIX + "dst";

  /**
   * Per path aggregate: the path it belongs to, the number used in its EXPn tag, and a SQL type
   * that translatePath may overwrite.
   */
  static class PathAggregateInfo {
    QueryPath queryPath;
    int expNumber;
    String dataType;

    public PathAggregateInfo(QueryPath queryPath, int expNumber, String dataType) {
      this.queryPath = queryPath;
      this.expNumber = expNumber;
      this.dataType = dataType;
    }
  }

  static TableExpression translatePath(QueryPath queryPath,
      Map<QueryVariable, String> variableTableMap, Set<QueryExpression> parentConstraints,
      MetadataConnector metadataConnector,
      Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations) {

    if (queryPath.getPathFindingGoal() != PathFindingGoal.SHORTEST
        && queryPath.getPathFindingGoal() != PathFindingGoal.REACHES) {
      throw new UnsupportedOperationException("Only REACHABILITY and SHORTEST path are supported");
    }

    if (queryPath.getWithTies()) {
      throw new UnsupportedOperationException("ALL paths is not supported");
    }

    if (queryPath.getRowsPerMatch().getRowsPerMatchType() != RowsPerMatchType.ONE_ROW_PER_MATCH) {
      throw new UnsupportedOperationException("Only ONE ROW PER MATCH is supported");
    }

    Set<QueryExpression> srcConstraints = new HashSet<>();
    Set<QueryExpression> dstConstraints = new HashSet<>();

    // A constraint goes to srcConstraints when every variable in it is the source, and to
    // dstConstraints likewise. A constraint with no variables passes allMatch on an empty stream
    // and lands in both sets. One that mixes source and destination lands in neither.
    for (QueryExpression constraint : parentConstraints) {
      Set<QueryVariable> variables = PgqlUtils.getVariables(constraint);
      if (variables.stream().allMatch(variable -> variable.equals(queryPath.getSrc()))) {
        srcConstraints.add(constraint);
      }
      if (variables.stream().allMatch(variable -> variable.equals(queryPath.getDst()))) {
        dstConstraints.add(constraint);
      }
    }

    checkBindVariables(srcConstraints);
    checkBindVariables(dstConstraints);
    checkBindVariables(queryPath.getConstraints());

    // The source vertex is translated on its own with its constraints and projected as $_src. The
    // result is pretty-printed and escaped into a SQL literal so it can be embedded in the path
    // projection.
    String srcTranslation =
        DbmsUtils
            .escapeAndEnquoteLiteral(QueryTranslator
                .generateTranslation(variableTableMap, queryPath.getSrc(), SRC_PATH_VERTEX,
                    srcConstraints, metadataConnector, Collections.emptyMap(), false)
                .prettyPrint(), false);
    String dstTranslation =
        DbmsUtils
            .escapeAndEnquoteLiteral(QueryTranslator
                .generateTranslation(variableTableMap, queryPath.getDst(), DST_PATH_VERTEX,
                    dstConstraints, metadataConnector, Collections.emptyMap(), false)
                .prettyPrint(), false);

    List<ExpAsVar> subSelectElems = new ArrayList<>();
    List<QueryVertex> vertices = queryPath.getVertices();
    // Fewer than two vertices means there is no connection, so there is no distinct first and last
    // vertex to project.
    if (vertices.size() < 2) {
      throw new UnsupportedOperationException("Need at least one connection in path pattern");
    }
    // The first and last path vertices are projected as $_src and $_dst. These columns tie each
    // pattern row to the endpoint queries built above.
    subSelectElems.add(
        new ExpAsVar(new QueryExpression.VarRef(vertices.get(0)), SRC_PATH_VERTEX, true));
    subSelectElems.add(
        new ExpAsVar(new QueryExpression.VarRef(vertices.get(vertices.size() - 1)),
            DST_PATH_VERTEX, true));

    // Each aggregate of this path becomes '<EXPn>' || expression || '</EXPn>', and the pieces are
    // concatenated in the map's iteration order. For example, aggregates numbered 1 and 2 over a
    // and b give <EXP1>a</EXP1><EXP2>b</EXP2>. With no aggregates the result is an empty constant.
    QueryExpression expressions = pathAggregations.keySet().stream()
        .filter(agg -> pathAggregations.get(agg).queryPath.equals(queryPath))
        .map(agg -> (QueryExpression.Aggregation.AbstractAggregation) agg).<QueryExpression> map(agg -> {
          checkBindVariables(agg.getExp());
          String expTag = "EXP" + pathAggregations.get(agg).expNumber;
          return new QueryExpression.ConcatExpression(
              new QueryExpression.ConcatExpression(
                  new QueryExpression.Constant.ConstString("<" + expTag + ">"), agg.getExp()),
              new QueryExpression.Constant.ConstString("</" + expTag + ">"));
        }).reduce(QueryExpression.ConcatExpression::new)
        .orElse(new QueryExpression.Constant.ConstString(""));

    // The concatenation is wrapped in <EXPRESSIONS> tags and projected as column exp, so every
    // instantiation carries the same column.
    QueryExpression pathExpressions =
        new QueryExpression.ConcatExpression(
            new QueryExpression.ConcatExpression(
                new QueryExpression.Constant.ConstString("<EXPRESSIONS>"), expressions),
            new QueryExpression.Constant.ConstString("</EXPRESSIONS>"));
    subSelectElems.add(new ExpAsVar(pathExpressions, "exp", true));

    // Each element returned by the extender is translated separately below, and the non-empty
    // results are combined with Union.
    List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendedConnections =
        AnyDirectedEdgeExtender.extendAnyDirectedEdges(
            new Pair<>(new ArrayList<>(queryPath.getConnections()), new HashMap<>()));
    TableExpression tab =
        extendedConnections.stream()
            .map(pair -> {
              // Edges are rewritten only when the extender returned more than one element; a
              // single element is translated as the path stands.
              if (extendedConnections.size() > 1) {
                AnyDirectedEdgeExtender edgeReplacer = new AnyDirectedEdgeExtender(pair);
                edgeReplacer.replaceExtendedEdges(queryPath, subSelectElems);
              }

            // get table instantiations as for regular patterns
            TableTranslator.VariableTableBinding variableTableBinding =
                TableTranslator.generateVariableTableBinding(queryPath, metadataConnector);
            // This gives one variable-to-table map per consistent table choice for the path's
            // vertices and edges.
            List<Map<QueryVariable, String>> patternInstantiation =
                TableTranslator.generateAllPatternInstantiations(queryPath, variableTableBinding,
                    metadataConnector);

            // get data type of path aggregates
            pathAggregations.keySet().stream()
                .filter(agg -> pathAggregations.get(agg).queryPath.equals(queryPath))
                .map(agg -> (QueryExpression.Aggregation.AbstractAggregation) agg)
                .forEach(agg -> {
                  // Only MAX and MIN over a direct property access get a type from metadata. The
                  // first instantiation that yields a non-null column type wins: if instantiation
                  // 0 yields null and instantiation 1 yields NUMBER, NUMBER is used.
                  if ((agg.getExpType() == QueryExpression.ExpressionType.AGGR_MAX
                      || agg.getExpType() == QueryExpression.ExpressionType.AGGR_MIN) &&
                      agg.getExp().getExpType()
                          .equals(QueryExpression.ExpressionType.PROP_ACCESS)) {
                    QueryExpression.PropertyAccess pa =
                        (QueryExpression.PropertyAccess) agg.getExp();
                    String dataType = null;
                    for (int i = 0; i < patternInstantiation.size() && dataType == null; i++) {
                      String tableName = patternInstantiation.get(i).get(pa.getVariable());
                      switch (pa.getVariable().getVariableType()) {
                        case VERTEX:
                        dataType =
                                metadataConnector.getColumnTypeForVertexProperty(tableName,
                                    pa.getPropertyName());
                          break;
                        case EDGE:
                        dataType =
                              metadataConnector.getColumnTypeForEdgeProperty(tableName,
                              pa.getPropertyName());
                          break;
                      default:
                        break;
                      }
                    }
                    // If no instantiation supplies a type, or the variable is neither vertex nor
                    // edge, the type falls back to varchar2(4000). Other aggregate kinds keep
                    // their existing dataType.
                    if (dataType == null) {
                      dataType = "varchar2(4000)";
                    }
                    // This writes into the shared info object, so the caller's map sees the type
                    // once translation returns.
                    pathAggregations.get(agg).dataType = dataType;
                  }
                });

            // Instantiations that translate to EmptyProjection are dropped. If all of them are
            // dropped, an EmptyProjection over subSelectElems is returned, so the pattern still
            // exposes the expected columns.
            return QueryTranslator.generateTranslation(patternInstantiation, queryPath,
                subSelectElems, metadataConnector, Collections.emptyMap());
          })
        .filter(tableExpression -> !tableExpression.getClass().equals(EmptyProjection.class))
        .reduce(Union::new).orElse(new EmptyProjection(subSelectElems));

    String patternTranslation =
        DbmsUtils
            .escapeAndEnquoteLiteral(tab.prettyPrint(), false);

    // The k value and the minimum and maximum hop counts pass through unchanged.
    return new PathProjection(queryPath, srcTranslation, dstTranslation, patternTranslation,
        queryPath.getKValue(), queryPath.getMinHops(), queryPath.getMaxHops());
  }

  /**
   * True for $_src, $_dst and any other projected name that uses the prefix.
   */
  static boolean isPathVertex(ExpAsVar expAsVar) {
    return expAsVar.getName().startsWith(PATH_VERTEX_PREFIX);
  }

  static void checkBindVariables(Set<QueryExpression> queryExpressions) {
    queryExpressions.forEach(PathTranslator::checkBindVariables);
  }

  /**
   * A visitor collects every BindVariable node in the expression tree; a single occurrence
   * anywhere is enough to throw.
   */
  static void checkBindVariables(QueryExpression queryExpression) {

    List<QueryExpression> bindVariables = new ArrayList<>();

    queryExpression.accept(new AbstractQueryExpressionVisitor() {
      public void visit(QueryExpression.BindVariable bv) {
        bindVariables.add(bv);
      }
    });

    if (bindVariables.size() > 0) {
      throw new UnsupportedOperationException("Use of bind variables for path queries is not supported");
    }
  }

}
