/*
 * Translates one path query shape, built by pathQuery with a chosen goal, and checks the SQL. A
 * WITH clause declares shortest_path_function. Each pair of start and end tables gets a block that
 * calls this function, passing the start, end and connection queries as string literals, and then
 * joins the path's src and dst back to the vertices. Aggregates over the path's edge are carried
 * as numbered XML tags and folded with xmltable. A CHEAPEST goal and bind variables are refused.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.as;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.hasLabel;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.pattern;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.prop;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.select;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.sql;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.vertex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.unnest.RowsPerMatch;
import oracle.pgql.lang.ir.unnest.RowsPerMatchType;

class PathTranslatorTest {

  @BeforeAll
  static void openSampleGraph() throws Exception {
    // As in the other translation tests, this sets QueryModel's shared connection and metadata
    // under a database name specific to this class.
    QueryModel.openSampleGraph("path_translator_test");
  }

  /**
   * SELECT a.NAME AS a, b.NAME AS b, SUM(e.WEIGHT) AS total, MIN(e.WEIGHT) AS lightest
   * FROM MATCH goal (a:PERSON) -/(x)-[e:KNOWS]->(y)/->{1,3} (b:PERSON)
   */
  private static SelectQuery pathQuery(PathFindingGoal goal) {
    QueryVertex a = vertex("a");
    QueryVertex b = vertex("b");
    QueryVertex x = vertex("x");
    QueryVertex y = vertex("y");
    // The final true makes the edge directed from x to y; the undirected case elsewhere passes
    // false.
    QueryEdge e = new QueryEdge("e", false, x, y, true);
    // As the checks below show, the arguments give a path p from a to b, with inner vertices x and
    // y, edge e, KNOWS on e, the goal, k = 1, one row per match, and between 1 and 3 hops.
    QueryPath path = new QueryPath("p", false, a, b, List.of(x, y), List.of(e),
        new LinkedHashSet<>(List.of(hasLabel(e, "KNOWS"))), goal, 1, false,
        new RowsPerMatch(RowsPerMatchType.ONE_ROW_PER_MATCH), 1, 3);
    // Only a and b are pattern vertices; x, y and e exist only inside the path.
    return select(pattern(List.of(a, b), List.of(path), hasLabel(a, "PERSON"), hasLabel(b, "PERSON")),
        as(prop(a, "NAME"), "a"), as(prop(b, "NAME"), "b"), as(new AggrSum(false, prop(e, "WEIGHT")), "total"),
        as(new AggrMin(false, prop(e, "WEIGHT")), "lightest"));
  }

  @Test
  void translatesShortestPathWithPathAggregates() {
    String sql = sql(pathQuery(PathFindingGoal.SHORTEST));

    assertTrue(sql.startsWith("WITH\n") && sql.contains("FUNCTION shortest_path_function("), sql);
    // The inner queries are SQL text inside string literals, so their single quotes are doubled,
    // as in ''STUDENTS''. This fragment is the block with STUDENTS at both ends.
    assertTrue(sql.contains("passing shortest_path_function( \n     start_nodes_translation => 'SELECT "
        + "''STUDENTS'' AS \"src_table\", \"a\".ID AS \"src_key\"\nFROM \"PUBLIC\".\"STUDENTS\" \"a\"', \n"
        + "     end_nodes_translation => 'SELECT ''STUDENTS'' AS \"dst_table\", \"b\".ID AS \"dst_key\"\n"
        + "FROM \"PUBLIC\".\"STUDENTS\" \"b\"', \n     path_connections_translation => 'SELECT ''STUDENTS'' AS "
        + "\"src_table\", \"x\".ID AS \"src_key\", ''STUDENTS'' AS \"dst_table\", \"y\".ID AS \"dst_key\", "), sql);
    // Each path aggregate's argument is wrapped in a numbered tag, so its values can be recovered
    // for each path.
    assertTrue(sql.contains("''<EXP1>'' || \"e\".WEIGHT) || ''</EXP1>''"), sql);
    assertTrue(sql.contains("''<EXP2>'' || \"e\".WEIGHT) || ''</EXP2>''"), sql);
    // The connection query joins the edge table to both vertex tables through SRC and DST.
    assertTrue(sql.contains("FROM \"PUBLIC\".\"STUDENTS\" \"x\", \"PUBLIC\".\"STUDENTS\" \"y\", \"PUBLIC\".\"KNOWS\" \"e\""
        + "\nWHERE ((\"e\".SRC = \"x\".ID) AND (\"e\".DST = \"y\".ID))'"), sql);
    assertTrue(sql.contains("     k => 1,\n     min_hops => 1,\n     max_hops => 3) "), sql);
    // Path ends come back as table(key) strings and are matched to a and b by building the same
    // string, such as STUDENTS(2) for ID 2.
    assertTrue(sql.contains("WHERE ((\"p\".\"src\" = (('STUDENTS(' || \"a\".ID) || ')')) AND (\"p\".\"dst\" = "
        + "(('STUDENTS(' || \"b\".ID) || ')')))"), sql);
    // Each path aggregate is computed by a scalar subquery over the XML column named after the
    // aggregate's text. SUM casts each value to number, while the next check shows MIN casting to
    // INTEGER.
    assertTrue(sql.contains("(select SUM(CAST(exp AS number)) from xmltable('/EXP_PATH/EXPRESSIONS' passing "
        + "xmltype(\"SUM(\"\"e\"\".WEIGHT)\") columns exp varchar2(4000) path '/EXPRESSIONS/EXP"), sql);
    assertTrue(sql.contains("(select MIN(CAST(exp as INTEGER)) from xmltable("), sql);
    // Two tables for each end: four path blocks.
    assertEquals(4, sql.split("passing shortest_path_function").length - 1, sql);

    // ... ORDER BY SUM(e.WEIGHT), MIN(e.WEIGHT): an aggregation met again keeps its number.
    SelectQuery query = pathQuery(PathFindingGoal.SHORTEST);
    List<ExpAsVar> elements = query.getProjection().getElements();
    // The ORDER BY reuses the same SUM expression object as the projection, while MIN now occurs
    // only in ORDER BY; both tags must still appear.
    SelectQuery ordered = new SelectQuery(new Projection(false, elements.subList(0, 3)), query.getGraphPattern(), null,
        null, new OrderBy(List.of(new OrderByElem(elements.get(2).getExp(), true),
            new OrderByElem(elements.get(3).getExp(), true))), null, null);
    String orderedSql = sql(ordered);
    assertTrue(orderedSql.contains("''<EXP1>''") && orderedSql.contains("''<EXP2>''"), orderedSql);
  }

  @Test
  void refusesUnsupportedGoalAndBindVariables() {
    // CHEAPEST fails during translation with the message checked below, so no SQL is returned.
    UnsupportedOperationException cheapest = assertThrows(UnsupportedOperationException.class,
        () -> sql(pathQuery(PathFindingGoal.CHEAPEST)));
    assertEquals("Only REACHABILITY and SHORTEST path are supported", cheapest.getMessage());
    // ... WHERE a.NAME = ?
    SelectQuery query = pathQuery(PathFindingGoal.REACHES);
    // The pattern's vertices are a LinkedHashSet built from List.of(a, b), so the first one is a.
    QueryVertex a = query.getGraphPattern().getVertices().iterator().next();
    // This edits the pattern after it was built, relying on getConstraints returning the pattern's
    // own mutable LinkedHashSet from QueryModel.pattern.
    query.getGraphPattern().getConstraints().add(new Equal(prop(a, "NAME"), new BindVariable(1)));
    // The goal here is REACHES, so the refusal of bind variables is not limited to SHORTEST.
    UnsupportedOperationException bindVariable = assertThrows(UnsupportedOperationException.class, () -> sql(query));
    assertEquals("Use of bind variables for path queries is not supported", bindVariable.getMessage());
  }
}
