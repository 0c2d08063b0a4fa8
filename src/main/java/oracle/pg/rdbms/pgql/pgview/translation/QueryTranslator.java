/*
 * Translates a PGQL SELECT query into a tree of SQL TableExpression objects. translateQuery first
 * collects the sub-select columns (vertex and edge references, property accesses, id and label
 * calls, aggregations over path variables) from the select, group by, order by, having and where
 * parts, numbering path aggregations in the shared pathAggregations map as it finds them. For each
 * alternative connection set produced by AnyDirectedEdgeExtender, it binds variables to tables,
 * checks properties and builds one Projection per table instantiation; all Projections are
 * combined with Union. wrapForModificators then wraps that union in an outer Projection carrying
 * distinct, group by, having, order by, offset, limit and, for path queries, a WITH clause read
 * from a classpath resource.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.translateForSubSelect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.QueryExpTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.SubSelectTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pg.rdbms.pgql.pgview.translation.TableTranslator.VariableTableBinding;
import oracle.pg.rdbms.pgql.pgview.translation.expression.EmptyProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Projection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.And;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryType;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class QueryTranslator {
  /**
   * Read once, when the class is initialized; it is used only when the pattern contains a variable
   * length path connection.
   */
  private static final String WITH_CLAUSE = getWithClause();

  /**
   * Entry point: the query must be a SELECT. With assertions off, any other query type fails at
   * the cast below with a ClassCastException.
   */
  public static TableExpression translateQuery(GraphQuery graphQuery,
      MetadataConnector metadataConnector) {
    assert (graphQuery.getQueryType() == QueryType.SELECT);
    SelectQuery selectQuery = (SelectQuery) graphQuery;
    List<ExpAsVar> selectElements = selectQuery.getProjection().getElements();
    GraphPattern graphPattern = selectQuery.getGraphPattern();

    // maps every vertex and connection inside a variable length path to that path
    Map<QueryVariable, QueryPath> pathVariables = new HashMap<>();
    // If a vertex lies on two paths, the later path in iteration order overwrites the earlier
    // entry.
    graphPattern.getConnections().stream().filter(conn -> conn.getVariableType() == VariableType.PATH)
        .forEach(conn -> {
          QueryPath path = (QueryPath) conn;
          path.getVertices().forEach(vertex -> pathVariables.put(vertex, path));
          path.getConnections().forEach(connection -> pathVariables.put(connection, path));
        });
    // Filled as a side effect of addSubSelectElements, then read by every translation step below
    // and by wrapForModificators.
    Map<Aggregation, PathAggregateInfo> pathAggregations = new HashMap<>();

    // subSelectElems keeps the columns in first-seen order; subSelectVars holds their escaped
    // names so each expression text is projected once.
    List<ExpAsVar> subSelectElems = new ArrayList<>();
    Set<String> subSelectVars = new HashSet<>();

    // The order of these passes (select, group by, order by, having, where) fixes the numbers
    // given to path aggregations, which count up from 1 in the order first found.
    for (ExpAsVar selectElement : selectElements) {
      addSubSelectElements(selectElement.getExp(), subSelectElems, subSelectVars, pathAggregations, pathVariables,
          true);
    }
    List<ExpAsVar> groupByElements = new ArrayList<>();
    if (selectQuery.getGroupBy() != null) {
      groupByElements = selectQuery.getGroupBy().getElements();
      for (ExpAsVar groupByElem : groupByElements) {
        addSubSelectElements(groupByElem.getExp(), subSelectElems, subSelectVars, pathAggregations, pathVariables,
            true);
      }
    }
    // Unlike group by and having, the order-by clause object is dereferenced without a null check.
    List<OrderByElem> orderByElems = selectQuery.getOrderBy().getElements();
    for (OrderByElem orderByElem : orderByElems) {
      addSubSelectElements(orderByElem.getExp(), subSelectElems, subSelectVars, pathAggregations, pathVariables,
          true);
    }
    QueryExpression havingExp = selectQuery.getHaving();
    if (havingExp != null) {
      addSubSelectElements(havingExp, subSelectElems, subSelectVars, pathAggregations, pathVariables, true);
    }
    // Where constraints pass addProjection as false, so they add no sub-select columns; they only
    // register any path aggregations they contain.
    for (QueryExpression whereConstraint : graphPattern.getConstraints()) {
      addSubSelectElements(whereConstraint, subSelectElems, subSelectVars, pathAggregations, pathVariables, false);
    }
    // Each returned pair is one alternative set of connections together with a map of edges by
    // name.
    List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendedConnections = AnyDirectedEdgeExtender.extendAnyDirectedEdges(
        new Pair<>(new ArrayList<>(graphPattern.getConnections()), new HashMap<>()));
    TableExpression tab = extendedConnections.stream().map(extension -> {
          // With several alternatives, the graph pattern and subSelectElems are rewritten in place
          // for the current one before binding. The stream is sequential and lazy, so this
          // rewrite, the binding and the translation run for one alternative after another during
          // the reduce.
          if (extendedConnections.size() > 1) {
            AnyDirectedEdgeExtender edgeExtender = new AnyDirectedEdgeExtender(extension);
            edgeExtender.replaceExtendedEdges(graphPattern, subSelectElems);
          }
          VariableTableBinding variableTableBinding = TableTranslator.generateVariableTableBinding(graphPattern,
              metadataConnector);
          PropertyChecker propertyChecker = new PropertyChecker(variableTableBinding, metadataConnector);
          // The PropertyChecker visitor walks every sub-select expression and every constraint
          // against the tables bound for this alternative.
          subSelectElems.forEach(subSelectElem -> subSelectElem.getExp().accept(propertyChecker));
          graphPattern.getConstraints().forEach(constraint -> constraint.accept(propertyChecker));
          List<Map<QueryVariable, String>> patternInstantiation = TableTranslator.generateAllPatternInstantiations(
              graphPattern, variableTableBinding, metadataConnector);
          return generateTranslation(patternInstantiation, graphPattern, subSelectElems, metadataConnector,
              pathAggregations);
        }).filter(tableExpression -> !tableExpression.getClass().equals(EmptyProjection.class)).reduce(Union::new)
        .orElse(new EmptyProjection(subSelectElems));
    // The WITH clause flag is true as soon as any top-level connection is a variable length path.
    return wrapForModificators(
        tab, graphPattern.getConnections().stream().anyMatch(conn -> conn.getVariableType() == VariableType.PATH),
        selectElements, selectQuery.getProjection().isDistinct(), groupByElements, orderByElems, havingExp,
        selectQuery.getOffset(), selectQuery.getLimit(), pathAggregations);
  }

  /**
   * Generate a TableExpression which will compute part of the answer for an instantiation of the
   * variables to tables
   */
  static TableExpression generateTranslation(List<Map<QueryVariable, String>> patternInstantiations, GraphPattern graphPattern,
      List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector,
      Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // Uses the whole pattern's vertices, connections and constraints.
    return generateTranslation(patternInstantiations, graphPattern.getVertices(), graphPattern.getConnections(),
        graphPattern.getConstraints(), subSelectElems, metadataConnector, pathAggregations);
  }

  static TableExpression generateTranslation(List<Map<QueryVariable, String>> patternInstantiations, QueryPath queryPath,
      List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector,
      Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // Copies the path's vertices and connections into fresh HashSets, so the path itself is not
    // shared with the caller's sets.
    return generateTranslation(patternInstantiations, new HashSet<>(queryPath.getVertices()),
        new HashSet<>(queryPath.getConnections()), queryPath.getConstraints(), subSelectElems, metadataConnector,
        pathAggregations);
  }

  static TableExpression generateTranslation(Map<QueryVariable, String> patternInstantiation,
      QueryVertex queryVertex, String variableName, Set<QueryExpression> constraints,
      MetadataConnector metadataConnector, Map<Aggregation, PathAggregateInfo> pathAggregations,
      boolean allowAnyProp) {
    // The vertex is the single projected column, named variableName; with no connections there is
    // no join filter, only the given constraints.
    List<ExpAsVar> subSelectElems = Collections.singletonList(new ExpAsVar(new VarRef(queryVertex), variableName, true));
    return generateTranslation(Collections.singletonList(patternInstantiation), Collections.singleton(queryVertex),
        Collections.emptySet(), constraints, subSelectElems, metadataConnector, pathAggregations);
  }

  /**
   * Builds one Projection per instantiation: FROM from getTables, WHERE from the join filter and
   * constraints, and SELECT from the sub-select columns. The Projections are folded into Unions;
   * an empty instantiation list yields an EmptyProjection.
   */
  private static TableExpression generateTranslation(List<Map<QueryVariable, String>> patternInstantiations,
      Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints, List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector,
      Map<Aggregation, PathAggregateInfo> pathAggregations) {
    List<Projection> allProjections = new ArrayList<>();
    for (Map<QueryVariable, String> instantiation : patternInstantiations) {
      List<TableExpression> tables = getTables(vertices, connections, constraints, instantiation,
          metadataConnector, pathAggregations);
      QueryExpression filterWhere = translateWhere(constraints, instantiation, metadataConnector,
          pathAggregations);
      QueryExpression joinWhere = getJoinFilter(connections, instantiation, metadataConnector);
      // Both parts start from a constant true. For example, no connections and one constraint c
      // give And(true, And(true, c')), which normalize reduces to c'.
      QueryExpression where = normalize(new LogicalExpression.And(joinWhere, filterWhere));
      List<Pair<String, String>> solutionBlockSpecificSelectElements = generateSpecificSelectElements(
          subSelectElems, instantiation, metadataConnector, pathAggregations);
      // In returned solutionBlock we set group-by, having, order-by, offset and limit as empty
      // since these things are applied after generating all "union-blocks"
      Projection projection = new Projection(
          false, "", solutionBlockSpecificSelectElements, tables, getWhereString(where, pathAggregations),
          Collections.emptyList(), null, Collections.emptyList(), "", "");
      allProjections.add(projection);
    }
    return allProjections.stream().map(projection -> (TableExpression) projection).reduce(Union::new)
        .orElse(new EmptyProjection(subSelectElems));
  }

  /**
   * For instantiation of the pattern, generate the projection items that corresponds to DB table
   * column names that are relevant for this instantiation of the pattern
   */
  private static List<Pair<String, String>> generateSpecificSelectElements(List<ExpAsVar> selectElements,
      Map<QueryVariable, String> conf, MetadataConnector metadataConnector,
      Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // Each element yields one (expression text, alias) pair, except path vertices, which yield
    // two.
    List<Pair<String, String>> translatedExpressions = new ArrayList<>();
    for (int i = 0; i < selectElements.size(); i++) {
      ExpAsVar expAsVar = selectElements.get(i);
      QueryExpression translatedExpression = translateForSubSelect(expAsVar.getExp(),
          new SubSelectTransOptions(conf, metadataConnector, false, pathAggregations));
      // The casts expect the translated expression to be a left-nested concatenation in which the
      // innermost left operand is the table part and the right operand one level out is the key
      // part.
      if (PathTranslator.isPathVertex(expAsVar)) {
        // path vertices are split into a table column and a key column
        QueryExpression tableExp = ((ConcatExpression) ((ConcatExpression) ((ConcatExpression) translatedExpression).getExp1()).getExp1()).getExp1();
        QueryExpression keyExp = ((ConcatExpression) ((ConcatExpression) translatedExpression).getExp1()).getExp2();
        // For a single DECODE key this keeps only the inner column argument; for a multi-column
        // concatenation it rewrites the parts in place.
        keyExp = escapeForPath(keyExp, false);
        // Drops the path vertex prefix, so both aliases share the rest of the name.
        String alias = expAsVar.getName().substring(PathTranslator.PATH_VERTEX_PREFIX.length());
        translatedExpressions.add(new Pair<>(tableExp.toString(), alias + "_table"));
        translatedExpressions.add(new Pair<>(keyExp.toString(), alias + "_key"));
      } else {
        String alias = null;
        // A star expression gets a null alias, so its pair carries no alias.
        if (!QueryExpression.ExpressionType.STAR.equals(translatedExpression.getExpType())) {
          alias = expAsVar.getName();
        }
        translatedExpressions.add(new Pair<>(translatedExpression.toString(), alias));
      }
    }
    return translatedExpressions;
  }

  /**
   * Strips or rewrites a path vertex key expression. For DECODE(f(x, ...), ...) it returns x, with
   * commas escaped when escapeCommas is set. For a concatenation such as ((a || ',') || b) it
   * recurses into a and b with escaping on, mutating the ConcatExpression nodes in place. Any
   * other expression is returned unchanged.
   */
  private static QueryExpression escapeForPath(QueryExpression keyExp, boolean escapeCommas) {
    if (keyExp.getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) keyExp).getFunctionName().equalsIgnoreCase("DECODE")) {
      FunctionCall fc1 = (FunctionCall) keyExp;
      FunctionCall fc2 = (FunctionCall) fc1.getArgs().get(0);
      keyExp = fc2.getArgs().get(0);
      if (escapeCommas) {
        keyExp = ExpressionTranslator.escapeCommas(keyExp);
      }
    } else if (keyExp.getExpType() == ExpressionType.CONCAT) {
      ConcatExpression ce = (ConcatExpression) keyExp;
      ConcatExpression exp1 = (ConcatExpression) ce.getExp1();
      // Deeper keys nest on the left, so the recursion on exp1's left operand reaches every
      // earlier column: for three columns that operand is itself a CONCAT.
      exp1.setExp1(escapeForPath(exp1.getExp1(), true));
      ce.setExp2(escapeForPath(ce.getExp2(), true));
    }
    return keyExp;
  }

  /**
   * Assumes queryExpression is the result of ConstraintExtractor algorithm, i.e. it consists of
   * essentially of nested AND
   * 
   * @param queryExpression
   */
  private static QueryExpression normalize(QueryExpression queryExpression) {
    // Works bottom-up and drops only true constants: And(true, And(p, true)) becomes p. A false
    // constant or any other expression is kept, and non-AND expressions are returned as they are.
    if (queryExpression.getExpType() == ExpressionType.AND) {
      And andExpression = (And) queryExpression;
      QueryExpression expr1 = normalize(andExpression.getExp1());
      QueryExpression expr2 = normalize(andExpression.getExp2());
      if (expr1.getExpType() == ExpressionType.BOOLEAN) {
        Constant.ConstBoolean constantExpression = (Constant.ConstBoolean) expr1;
        if (constantExpression.getValue()) {
          return expr2;
        }
      }
      if (expr2.getExpType() == ExpressionType.BOOLEAN) {
        Constant.ConstBoolean constantExpression = (Constant.ConstBoolean) expr2;
        if (constantExpression.getValue()) {
          return expr1;
        }
      }
      return new And(expr1, expr2);
    } else {
      return queryExpression;
    }
  }

  private static String getWhereString(QueryExpression whereExpression,
      Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // A true condition gives an empty string, that is no WHERE clause; false gives 1 <> 1, which
    // no row satisfies.
    if (whereExpression.getExpType() == ExpressionType.BOOLEAN) {
      Constant.ConstBoolean boolExpr = (Constant.ConstBoolean) whereExpression;
      if (boolExpr.getValue()) {
        return "";
      } else {
        return "1 <> 1";
      }
    } else {
      return ExpressionTranslator.translateQueryExpression(
          whereExpression, new QueryExpTransOptions(false, false, true, pathAggregations));
    }
  }

  /**
   * Generate conditions for the associations between the variables at ends of connections and the
   * tables bound to connections
   * 
   * @param connections
   * @param conf
   * @param metadataConnector
   * @return a conjunction of conditions listed in description
   */
  private static QueryExpression getJoinFilter(Set<VertexPairConnection> connections, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    // Starts from true and ANDs in one src/dst condition per connection, giving And(And(true, c1),
    // c2); with no connections the result stays true.
    QueryExpression joinFilter = new Constant.ConstBoolean(true);
    for (VertexPairConnection connection : connections) {
      QueryExpression srcFilter;
      QueryExpression dstFilter;
      if (connection.getVariableType() == VariableType.EDGE) {
        QueryEdge edge = (QueryEdge) connection;
        // Undirected edges reaching this point are rejected.
        if(!edge.isDirected()){
          throw new UnsupportedOperationException("Any directed edges are not supported");
        }
        String edgeTable = conf.get(edge);
        // In each key pair, first names the edge table column and second names the matching vertex
        // column.
        List<Pair<String, String>> edgeTableSrcKey = metadataConnector.getEdgeTableSrcKey(edgeTable);
        List<Pair<String, String>> edgeTableDstKey = metadataConnector.getEdgeTableDstKey(edgeTable);
        srcFilter = getEdgeTableKeyJoin(edgeTableSrcKey, edge, edge.getSrc());
        dstFilter = getEdgeTableKeyJoin(edgeTableDstKey, edge, edge.getDst());
      } else if (connection.getVariableType() == VariableType.PATH) {
        QueryPath path = (QueryPath) connection;
        srcFilter = getPathTableVertexFilter(path, path.getSrc(), "src", conf, metadataConnector);
        dstFilter = getPathTableVertexFilter(path, path.getDst(), "dst", conf, metadataConnector);
      } else {
        // Only EDGE and PATH connections can be joined; any other type throws.
        throw new IllegalArgumentException("Unsupported connection type:" + connection.getVariableType());
      }
      QueryExpression connectionFilter = new LogicalExpression.And(srcFilter, dstFilter);
      joinFilter = new LogicalExpression.And(joinFilter, connectionFilter);
    }
    return joinFilter;
  }

  /**
   * Get filter for connecting edge table with one of the vertices it connects
   * 
   * @param edgeTableKey columns describing the keys for a particular role of vertices (src/dst) for
   * the edge in question
   */
  private static QueryExpression getEdgeTableKeyJoin(List<Pair<String, String>> edgeTableKey, QueryEdge edge,
      QueryVertex vertex) {
    // For key pairs [(s1, v1), (s2, v2)] this builds edge.s1 = vertex.v1 AND edge.s2 = vertex.v2.
    // An empty key list leaves join null.
    QueryExpression join = null;
    for (Pair<String, String> keyColumn : edgeTableKey) {
      QueryExpression keyAccess = new PropertyAccess(edge, keyColumn.first);
      QueryExpression vertexKey = new PropertyAccess(vertex, keyColumn.second);
      QueryExpression vertexFilter = new RelationalExpression.Equal(keyAccess, vertexKey);
      if (join == null) {
        join = vertexFilter;
      } else {
        join = new LogicalExpression.And(join, vertexFilter);
      }
    }
    return join;
  }

  /**
   * Generate condition to join variable (bound to edge of variable length path for which the stored
   * table is the path table) with one of the vertices it links to
   */
  private static QueryExpression getPathTableVertexFilter(QueryPath path,
      QueryVertex vertex, String propertyName, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    // Compares the path's src or dst column with a string built from the vertex table name and
    // key. For table T with key columns A and B this is T( || A' || , || B' || ), where A' and B'
    // come from escapePropertyForPath; a single key column is used unescaped.
    QueryExpression keyAccess = new PropertyAccess(path, propertyName);
    String tab = conf.get(vertex);
    QueryExpression vertexKey = null;
    List<String> keyColumns = metadataConnector.getVertexTableKey(tab);
    boolean escapeKeyCol = keyColumns.size() > 1;
    for (String keyCol : keyColumns) {
      final QueryExpression colAccess;
      if (escapeKeyCol) {
        colAccess = ExpressionTranslator.escapePropertyForPath(vertex, keyCol, tab, metadataConnector);
      } else {
        colAccess = new PropertyAccess(vertex, keyCol);
      }
      if (vertexKey == null) {
        vertexKey = colAccess;
      } else {
        vertexKey = new ConcatExpression(
            new ConcatExpression(vertexKey, new Constant.ConstString(",")), colAccess);
      }
    }
    ConcatExpression vertexId = new ConcatExpression(new ConcatExpression(new Constant.ConstString(tab + "("), vertexKey),
        new Constant.ConstString(")"));
    return new RelationalExpression.Equal(keyAccess, vertexId);
  }

  /**
   * Generate the actual query expression for the WHERE clause
   * 
   * @param constraints
   * @param conf
   * @param metadataConnector
   * @return WHERE section of the sql query
   */
  private static QueryExpression translateWhere(Set<QueryExpression> constraints, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector, Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // Label expressions are skipped; every other constraint is translated for this instantiation
    // and ANDed onto true, so an empty set yields true and hence no WHERE string.
    return constraints.stream().filter(queryExpression -> !LabelTranslator.isLabelExpression(queryExpression))
        .map(queryExpression -> translateForSubSelect(queryExpression,
            new SubSelectTransOptions(conf, metadataConnector, true, pathAggregations)))
        .reduce(new Constant.ConstBoolean(true), And::new);
  }

  /**
   * Generate the table names and table aliases for the FROM clause
   * 
   * @param vertices
   * @param connections
   * @param constraints constraints for this part of the solution; that is only relevant for
   * variable length path, we need to know what label the path should have
   * @param variableTableMap
   */
  private static List<TableExpression> getTables(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints, Map<QueryVariable, String> variableTableMap, MetadataConnector metadataConnector, Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // FROM entries come in a fixed order: vertex tables, then edge tables (each aliased by its
    // variable), then one table expression per path built by PathTranslator, which also receives
    // the constraints.
    List<TableExpression> allTables = vertices.stream().map(queryVertex -> new TableReference(
        metadataConnector.getSchemaQualifiedVertexTableName(variableTableMap.get(queryVertex)), queryVertex)).collect(Collectors.toList());
    connections.stream().filter(conn -> conn.getVariableType() == VariableType.EDGE).map(conn -> (QueryEdge) conn)
        .forEach(queryEdge -> allTables.add(new TableReference(
            metadataConnector.getSchemaQualifiedEdgeTableName(variableTableMap.get(queryEdge)), queryEdge)));
    connections.stream().filter(conn -> conn.getVariableType() == VariableType.PATH).map(conn -> (QueryPath) conn)
        .forEach(queryPath -> allTables.add(PathTranslator
            .translatePath(queryPath, variableTableMap, constraints, metadataConnector, pathAggregations)));
    return allTables;
  }

  /**
   * Generate the (sub-)queries/script for all modificators such as ORDER BY, GROUP BY ... as well
   * as main select block, the from block and where block prepared by the previous functions.
   * 
   * @param translation
   * @param selectElements
   * @param isDistinct
   * @param groupByElems
   * @param orderByElems
   * @param havingExp
   * @param offsetExp
   * @param limitExp
   */
  private static TableExpression wrapForModificators(TableExpression translation, boolean addWithClause,
      List<ExpAsVar> selectElements, boolean isDistinct,
      List<ExpAsVar> groupByElems, List<OrderByElem> orderByElems, QueryExpression havingExp,
      QueryExpression offsetExp, QueryExpression limitExp, Map<Aggregation, PathAggregateInfo> pathAggregations) {
    // The outer Projection reads only from the unioned translation and has no WHERE. Select and
    // order-by expressions are translated with the first option set when group-by elements exist;
    // having always sets it.
    String withClause = addWithClause ? WITH_CLAUSE : "";
    List<Pair<String, String>> newSelectElements = selectElements.stream()
        .map(x -> new Pair<>(ExpressionTranslator.translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(groupByElems.size() > 0, false, false, pathAggregations)), x.getName()))
        .collect(Collectors.toList());
    List<TableExpression> tabs = Collections.singletonList(translation);
    List<String> groupBy = groupByElems.stream().map(
        x -> ExpressionTranslator.translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(false, true, false, pathAggregations)))
        .collect(
            Collectors.toList());
    String having = (havingExp == null) ? null
        : ExpressionTranslator.translateQueryExpression(havingExp, new QueryExpTransOptions(true, false, false, pathAggregations));
    List<String> orderBy = orderByElems.stream().map(
        x -> ExpressionTranslator.translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(groupByElems.size() > 0, true, false, pathAggregations)) +
            (x.isAscending() ? "" : " DESC"))
        .collect(
            Collectors.toList());

    // OFFSET and LIMIT accept only an integer literal or a bind variable; any other expression
    // throws, and a missing one becomes an empty string.
    String offset = "";
    if (offsetExp != null) {
      if (offsetExp.getExpType() == ExpressionType.INTEGER
          || offsetExp.getExpType() == ExpressionType.BIND_VARIABLE) {
        offset = ExpressionTranslator.translateQueryExpression(offsetExp,
            new QueryExpTransOptions(false, false, false, pathAggregations));
      } else {
        throw new IllegalArgumentException("Unexpected expression type for OFFSET");
      }
    }
    String limit = "";
    if (limitExp != null) {
      if (limitExp.getExpType() == ExpressionType.INTEGER
          || limitExp.getExpType() == ExpressionType.BIND_VARIABLE) {
        limit = ExpressionTranslator.translateQueryExpression(limitExp,
            new QueryExpTransOptions(false, false, false, pathAggregations));
      } else {
        throw new IllegalArgumentException("Unexpected expression type for LIMIT");
      }
    }
    return new Projection(
        isDistinct, withClause, newSelectElements, tabs, "", groupBy, having, orderBy, offset, limit);
  }

  /**
   * The \A delimiter matches only at the start of input, so next() returns the whole resource. A
   * missing resource makes the Scanner constructor throw and an empty one makes next() throw;
   * either way class initialization fails.
   */
  private static String getWithClause() {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try (Scanner in = new Scanner(classLoader.getResourceAsStream("with_clause.sql")).useDelimiter("\\A")) {
      return in.next();
    }
  }

  /**
   * Get all query expressions that should be included in select clause of subselect queries if the
   * given query expression is encountered anywhere in a query expression used in the query in
   * question
   * 
   * @param exp
   * @param pathAggregations this will be updated with all found path aggregation expressions
   * @param pathVariables
   */
  static List<QueryExpression> getSubSelectElements(QueryExpression exp,
      Map<Aggregation, PathAggregateInfo> pathAggregations, Map<QueryVariable, QueryPath> pathVariables) {
    // The visitor decides what to collect and how far to descend. A property access is added whole
    // and not entered; function calls other than id, label and has_label are entered only through
    // their arguments.
    List<QueryExpression> subSelectElements = new ArrayList<>();

    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(VarRef varRef) {
        QueryVariable variable = varRef.getVariable();
        if (variable.isAnonymous()) {
          return;
        }
        switch (variable.getVariableType()) {
          case VERTEX:
          case EDGE:
            // Only named vertex and edge references become columns; path variables and anonymous
            // variables are skipped.
            subSelectElements.add(varRef);
            break;
          default:
            return;
        }
      }

      @Override
      public void visit(PropertyAccess prop) {
        subSelectElements.add(prop);
      }

      @Override
      public void visit(FunctionCall functionCall) {
        if (functionCall.getFunctionName().equalsIgnoreCase("id")
            || functionCall.getFunctionName().equalsIgnoreCase("label")) {
          subSelectElements.add(functionCall);
        } else if (functionCall.getFunctionName().equalsIgnoreCase("has_label")) {
          // has_label(x, l) contributes label(x) plus whatever its second argument contributes.
          subSelectElements
              .add(new FunctionCall("label", Collections.singletonList(functionCall.getArgs().get(0))));
          subSelectElements.addAll(getSubSelectElements(functionCall.getArgs().get(1), pathAggregations, pathVariables));
        } else {
          functionCall.getArgs().forEach(
              arg -> subSelectElements.addAll(
                  getSubSelectElements(arg, pathAggregations, pathVariables)));
        }

      }

      @Override
      public void visit(Aggregation.AggrCount aggrCount) {
        visit((AbstractAggregation) aggrCount);
      }

      @Override
      public void visit(Aggregation.AggrListagg aggrListagg) {
        visit((AbstractAggregation) aggrListagg);
      }

      @Override
      public void visit(Aggregation.AggrMin aggrMin) {
        visit((AbstractAggregation) aggrMin);
      }

      @Override
      public void visit(Aggregation.AggrMax aggrMax) {
        visit((AbstractAggregation) aggrMax);
      }

      @Override
      public void visit(Aggregation.AggrSum aggrSum) {
        visit((AbstractAggregation) aggrSum);
      }

      @Override
      public void visit(Aggregation.AggrAvg aggrAvg) {
        visit((AbstractAggregation) aggrAvg);
      }

      @Override
      public void visit(Aggregation.AggrArrayAgg aggrArrayagg) {
        visit((AbstractAggregation) aggrArrayagg);
      }

      // An aggregation over a path variable becomes a single sub-select column and is numbered
      // from 1 in the order it is first found. Any other aggregation contributes the elements of its
      // argument instead.
      public void visit(AbstractAggregation agg) {
        QueryPath queryPath = isPathAggregation(agg, pathVariables);
        if (queryPath != null) {
          // The first path aggregation found gets number 1, the next 2. An equal aggregation found
          // again keeps its first number but is still added to the list; duplicates are removed
          // later by name.
          pathAggregations.putIfAbsent(agg, new PathAggregateInfo(queryPath, pathAggregations.size() + 1, null));
          subSelectElements.add(agg);
        } else {
          subSelectElements.addAll(getSubSelectElements(agg.getExp(), pathAggregations, pathVariables));
        }
      }
    });
    return subSelectElements;
  }

  /**
   * Collects the aggregation nodes the visitor reaches; used only to detect an aggregation nested
   * inside another.
   */
  private static List<QueryExpression> getAggregates(QueryExpression exp) {
    List<QueryExpression> aggregates = new ArrayList<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(Aggregation.AggrCount aggrCount) {
        aggregates.add(aggrCount);
      }

      @Override
      public void visit(Aggregation.AggrListagg aggrListagg) {
        aggregates.add(aggrListagg);
      }

      @Override
      public void visit(Aggregation.AggrMin aggrMin) {
        aggregates.add(aggrMin);
      }

      @Override
      public void visit(Aggregation.AggrMax aggrMax) {
        aggregates.add(aggrMax);
      }

      @Override
      public void visit(Aggregation.AggrSum aggrSum) {
        aggregates.add(aggrSum);
      }

      @Override
      public void visit(Aggregation.AggrAvg aggrAvg) {
        aggregates.add(aggrAvg);
      }

      @Override
      public void visit(Aggregation.AggrArrayAgg aggrArrayagg) {
        aggregates.add(aggrArrayagg);
      }
    });
    return aggregates;
  }

  /**
   * For the given aggregation check if it contains an expression that refers to path variable.
   * Returns the path variable if found.
   * 
   * @param aggregation
   * @param pathVariables
   * @return null if no variable length path variable is found
   */
  private static QueryPath isPathAggregation(QueryExpression.Aggregation aggregation,
      Map<QueryVariable, QueryPath> pathVariables) {
    // Returns the path of the first variable, in getVariables order, that lies on a path, and only
    // when the argument holds no nested aggregation. For COUNT(e), with e an edge inside path p,
    // the result is p; for MAX(COUNT(e)) it is null.
    boolean hasAggregates = getAggregates(((Aggregation.AbstractAggregation) aggregation).getExp()).size() > 0;
    for (QueryVariable variable : PgqlUtils.getVariables(aggregation)) {
      if (pathVariables.containsKey(variable) && !hasAggregates) {
        return pathVariables.get(variable);
      }
    }
    return null;
  }

  /**
   * 
   * @param queryExpression Main query expression in which we check for subselect items/aggregation
   * 
   * @param subSelectProj
   * @param subSelectVars
   */
  private static void addSubSelectElements(QueryExpression queryExpression, List<ExpAsVar> subSelectProj, Set<String> subSelectVars, Map<Aggregation, PathAggregateInfo> pathAggregations, Map<QueryVariable, QueryPath> pathVariables, boolean addProjection) {
    // Deduplicates by the escaped text of each expression, so an expression such as n.age that
    // appears in both select and order by is projected once, with its unescaped text as the column
    // name. With addProjection false, the only effect is the pathAggregations update inside
    // getSubSelectElements.
    List<QueryExpression> queryExpressions = getSubSelectElements(queryExpression, pathAggregations, pathVariables);
    for (QueryExpression exp : queryExpressions) {
      if (addProjection) {
        String subSelectVar = exp.toString();
        final String escapedVar = oracle.pg.rdbms.pgql.PgqlUtils.escapeAndEnquoteIdentifier(subSelectVar);
        if (!subSelectVars.contains(escapedVar)) {
          subSelectProj.add(new ExpAsVar(exp, subSelectVar, false));
          subSelectVars.add(escapedVar);
        }
      }
    }
  }
}
