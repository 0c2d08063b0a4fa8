/*
 * Translates queries over the sample CAMPUS graph, checks the SQL text, then runs it on H2 and
 * compares the rows, sorting them when the query fixes no order. The cases cover key joins with
 * element functions, DISTINCT, GROUP BY, HAVING, ORDER BY, OFFSET and LIMIT, bind variables as row
 * counts, labels that map to several tables or to none, an undirected edge, and properties that no
 * table of a variable has.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.as;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.hasLabel;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.pattern;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.prop;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.run;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.select;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.sql;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.vertex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Greater;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;

class QueryTranslatorTest {

  @BeforeAll
  static void openSampleGraph() throws Exception {
    // Sets QueryModel's connection and metadata for this class's own database.
    QueryModel.openSampleGraph("query_translator_test");
  }

  @Test
  void translatesPatternWithKeyJoinsFilterAndElementFunctions() throws Exception {
    // SELECT p.NAME AS name, id(p) AS pid, label(u) AS ulabel, e.SINCE AS since
    // FROM MATCH (p:PERSON) -[e:STUDIES_AT]-> (u) WHERE p.AGE > 21
    QueryVertex p = vertex("p");
    QueryVertex u = vertex("u");
    QueryEdge e = new QueryEdge("e", false, p, u, true);
    // Only p and e carry labels; u is left open, so its table comes from where STUDIES_AT ends.
    String sql = sql(select(
        pattern(List.of(p, u), List.of(e), hasLabel(p, "PERSON"), hasLabel(e, "STUDIES_AT"),
            new Greater(prop(p, "AGE"), new ConstInteger(21))),
        as(prop(p, "NAME"), "name"), as(new FunctionCall("id", List.of(new VarRef(p))), "pid"),
        as(new FunctionCall("label", List.of(new VarRef(u))), "ulabel"), as(prop(e, "SINCE"), "since")));

    assertTrue(sql.startsWith("SELECT "), sql);
    // FROM lists the vertex tables first, then the edge table. The edge's STUDENT_ID and
    // UNIVERSITY columns join to the students' ID and the universities' NAME, and the user filter
    // is ANDed after those joins.
    assertTrue(sql.contains("FROM \"PUBLIC\".\"STUDENTS\" \"p\", \"PUBLIC\".\"UNIVERSITIES\" \"u\", "
        + "\"PUBLIC\".\"STUDIES_AT\" \"e\"\nWHERE (((\"e\".STUDENT_ID = \"p\".ID) AND (\"e\".UNIVERSITY = \"u\".NAME))"
        + " AND (\"p\".AGE > 21))"), sql);
    // The SINCE property is read from column START_YEAR and named "e".SINCE, quoted with its inner
    // quotes doubled.
    assertTrue(sql.contains("\"e\".START_YEAR AS \"\"\"e\"\".SINCE\""), sql);
    // Only Bob and Carol pass AGE > 21. Their ids are built as table(key), such as STUDENTS(2),
    // and label(u) gives UNIVERSITY.
    assertEquals(List.of(List.of("Bob", "STUDENTS(2)", "UNIVERSITY", "2018"),
        List.of("Carol", "STUDENTS(3)", "UNIVERSITY", "2020")), sorted(run(sql)));
  }

  @Test
  void appliesDistinctGroupByHavingOrderByOffsetAndLimit() throws Exception {
    QueryVertex p = vertex("p");
    QueryVertex u = vertex("u");
    QueryEdge e = new QueryEdge("e", false, p, u, true);
    // SELECT DISTINCT u.NAME AS uni FROM MATCH (p) -[e]-> (u:UNIVERSITY)
    SelectQuery distinct = new SelectQuery(new Projection(true, List.of(as(prop(u, "NAME"), "uni"))),
        pattern(List.of(p, u), List.of(e), hasLabel(u, "UNIVERSITY")), null, null, new OrderBy(List.of()), null, null);
    assertEquals(List.of(List.of("Delft"), List.of("Zurich")), sorted(run(sql(distinct))));

    // SELECT uni, COUNT(p.NAME) AS cnt FROM MATCH (p) -[e]-> (u:UNIVERSITY) GROUP BY u.NAME AS uni
    // HAVING COUNT(p.NAME) > 1 ORDER BY cnt DESC LIMIT 1 OFFSET 0
    ExpAsVar uni = as(prop(u, "NAME"), "uni");
    ExpAsVar count = as(new AggrCount(false, prop(p, "NAME")), "cnt");
    QueryExpression having = new Greater(new AggrCount(false, prop(p, "NAME")), new ConstInteger(1));
    OrderBy orderBy = new OrderBy(List.of(new OrderByElem(new VarRef(count), false)));
    String sql = sql(new SelectQuery(new Projection(false, List.of(as(new VarRef(uni), "uni"), count)),
        pattern(List.of(p, u), List.of(e), hasLabel(u, "UNIVERSITY")), new GroupBy(List.of(uni)), having, orderBy,
        new ConstInteger(1), new ConstInteger(0)));
    // GROUP BY and HAVING refer to the inner column names, ORDER BY refers to the output alias
    // "cnt", and OFFSET is printed before FETCH.
    assertTrue(sql.endsWith("GROUP BY \"\"\"u\"\".NAME\"\nHAVING (COUNT(\"\"\"p\"\".NAME\") > 1)\nORDER BY \"cnt\" DESC"
        + "\nOFFSET 0 ROWS\nFETCH NEXT 1 ROWS ONLY"), sql);
    // From the four matches checked further down, Delft has Alice, Carol and Dave, and Zurich has
    // only Bob, so HAVING keeps Delft with 3; a single row needs no sorting.
    assertEquals(List.of(List.of("Delft", "3")), run(sql));

    // A bind variable is a numbered placeholder; any other expression is refused.
    SelectQuery bound = new SelectQuery(new Projection(false, List.of(uni)), pattern(List.of(u), List.of()), null,
        null, new OrderBy(List.of()), new BindVariable(2), new BindVariable(1));
    assertTrue(sql(bound).endsWith("OFFSET :1 ROWS\nFETCH NEXT :2 ROWS ONLY"), sql(bound));
    // A string constant as the limit is refused with IllegalArgumentException.
    SelectQuery stringLimit = new SelectQuery(new Projection(false, List.of(uni)), pattern(List.of(u), List.of()),
        null, null, new OrderBy(List.of()), new ConstString("1"), null);
    assertThrows(IllegalArgumentException.class, () -> sql(stringLimit));
  }

  @Test
  void unionsTheInstantiationsOfALabelWithSeveralTables() throws Exception {
    // SELECT p.NAME AS name, u.NAME AS uni FROM MATCH (p:PERSON) -[e]-> (u:UNIVERSITY)
    QueryVertex p = vertex("p");
    QueryVertex u = vertex("u");
    QueryEdge e = new QueryEdge("e", false, p, u, true);
    // PERSON maps to STUDENTS and TEACHERS, so p alone yields two blocks joined by UNION ALL.
    String sql = sql(select(pattern(List.of(p, u), List.of(e), hasLabel(p, "PERSON"), hasLabel(u, "UNIVERSITY")),
        as(prop(p, "NAME"), "name"), as(prop(u, "NAME"), "uni")));

    // With e unlabeled, each block keeps only the edge table that links its two vertex tables:
    // WORKS_AT for teachers and STUDIES_AT for students. KNOWS, which does not end at
    // UNIVERSITIES, is left out.
    assertTrue(sql.contains("\"PUBLIC\".\"TEACHERS\" \"p\", \"PUBLIC\".\"UNIVERSITIES\" \"u\", \"PUBLIC\".\"WORKS_AT\" \"e\""), sql);
    assertTrue(sql.contains("\"PUBLIC\".\"STUDENTS\" \"p\", \"PUBLIC\".\"UNIVERSITIES\" \"u\", \"PUBLIC\".\"STUDIES_AT\" \"e\""), sql);
    assertTrue(sql.contains("\nUNION ALL\n") && !sql.contains("KNOWS"), sql);
    assertEquals(List.of(List.of("Alice", "Delft"), List.of("Bob", "Zurich"), List.of("Carol", "Delft"),
        List.of("Dave", "Delft")), sorted(run(sql)));

    // SELECT x.NAME AS name FROM MATCH (x:UNIVERSITY|ROBOT)
    QueryVertex x = vertex("x");
    // ROBOT has no table, so the disjunction reduces to the single UNIVERSITIES block; with no
    // join or filter left, there is no WHERE.
    String either = sql(select(pattern(List.of(x), List.of(), new Or(hasLabel(x, "UNIVERSITY"), hasLabel(x, "ROBOT"))),
        as(prop(x, "NAME"), "name")));
    assertTrue(!either.contains("STUDENTS") && !either.contains("WHERE"), either);
    assertEquals(List.of(List.of("Delft"), List.of("Zurich")), sorted(run(either)));

    // SELECT id(r) AS rid FROM MATCH (r:ROBOT)
    QueryVertex r = vertex("r");
    // With no table for ROBOT, the translation still yields a valid query with the expected
    // columns: one DISTINCT null row from SYS.DUAL, removed by WHERE 1 <> 1.
    String empty = sql(select(pattern(List.of(r), List.of(), hasLabel(r, "ROBOT")),
        as(new FunctionCall("id", List.of(new VarRef(r))), "rid")));
    // The inner column is named after the expression text id("r"), quoted with doubled quotes, and
    // the outer SELECT renames it rid.
    assertEquals("SELECT \"id(\"\"r\"\")\" AS \"rid\"\nFROM (SELECT DISTINCT null AS \"id(\"\"r\"\")\" FROM SYS.DUAL WHERE 1 <> 1)", empty);
    assertEquals(List.of(), run(empty));

    // SELECT p.NAME AS name FROM MATCH (p:PERSON) -[k:KNOWS]-> (u:UNIVERSITY): no KNOWS table ends there.
    QueryEdge k = new QueryEdge("k", false, p, u, true);
    // No KNOWS table joins a PERSON table to UNIVERSITIES, so the query returns no rows instead of
    // failing.
    assertEquals(List.of(), run(sql(select(pattern(List.of(p, u), List.of(k), hasLabel(p, "PERSON"),
        hasLabel(k, "KNOWS"), hasLabel(u, "UNIVERSITY")), as(prop(p, "NAME"), "name")))));
    // ... , (v:UNIVERSITY): v alone has one table, the others none.
    QueryVertex v = vertex("v");
    // v alone would match UNIVERSITIES, but the empty combination for p, k and u still leaves no
    // rows.
    assertEquals(List.of(), run(sql(select(pattern(List.of(p, u, v), List.of(k), hasLabel(p, "PERSON"),
        hasLabel(k, "KNOWS"), hasLabel(u, "UNIVERSITY"), hasLabel(v, "UNIVERSITY")), as(prop(p, "NAME"), "name")))));
  }

  @Test
  void translatesAnyDirectedEdgeInBothOrientations() throws Exception {
    // SELECT a.NAME AS a, b.NAME AS b FROM MATCH (a:PERSON) -[e:KNOWS]- (b:PERSON) WHERE e.WEIGHT > 6
    QueryVertex a = vertex("a");
    QueryVertex b = vertex("b");
    // false makes e undirected, so it may be followed either way.
    QueryEdge e = new QueryEdge("e", false, a, b, false);
    String sql = sql(select(pattern(List.of(a, b), List.of(e), hasLabel(a, "PERSON"), hasLabel(b, "PERSON"),
        hasLabel(e, "KNOWS"), new Greater(prop(e, "WEIGHT"), new ConstInteger(6))),
        as(prop(a, "NAME"), "a"), as(prop(b, "NAME"), "b")));

    // Each orientation gets its own join: SRC to a and DST to b, then SRC to b and DST to a.
    assertTrue(sql.contains("((\"e\".SRC = \"a\".ID) AND (\"e\".DST = \"b\".ID))"), sql);
    assertTrue(sql.contains("((\"e\".SRC = \"b\".ID) AND (\"e\".DST = \"a\".ID))"), sql);
    // Only two KNOWS edges have WEIGHT above 6, one between Alice and Carol and one between Bob
    // and Carol. Each is matched once per orientation, which gives four rows.
    assertEquals(List.of(List.of("Alice", "Carol"), List.of("Bob", "Carol"), List.of("Carol", "Alice"),
        List.of("Carol", "Bob")), sorted(run(sql)));
  }

  @Test
  void refusesPropertyThatNoTableOfTheVariableHas() {
    QueryVertex p = vertex("p");
    // SELECT p.SALARY AS salary FROM MATCH (p:PERSON)
    IllegalArgumentException inSelect = assertThrows(IllegalArgumentException.class,
        () -> sql(select(pattern(List.of(p), List.of(), hasLabel(p, "PERSON")), as(prop(p, "SALARY"), "salary"))));
    // No PERSON table has SALARY, so translation fails. A property that only some tables lack,
    // such as AGE for TEACHERS, is printed as null instead.
    assertEquals("Property \"p\".SALARY does not exist", inSelect.getMessage());
    // SELECT p.NAME AS name FROM MATCH (p:UNIVERSITY) WHERE p.AGE > 1
    IllegalArgumentException inWhere = assertThrows(IllegalArgumentException.class,
        () -> sql(select(pattern(List.of(p), List.of(), hasLabel(p, "UNIVERSITY"),
            new Greater(prop(p, "AGE"), new ConstInteger(1))), as(prop(p, "NAME"), "name"))));
    // The same check applies in WHERE, since UNIVERSITY's only table has no AGE.
    assertEquals("Property \"p\".AGE does not exist", inWhere.getMessage());
  }

  /**
   * Sorts in place by each row's comma-joined text and returns the same list, so the comparison
   * does not depend on the order the database returns.
   */
  private static List<List<String>> sorted(List<List<String>> rows) {
    rows.sort((x, y) -> String.join(",", x).compareTo(String.join(",", y)));
    return rows;
  }
}
