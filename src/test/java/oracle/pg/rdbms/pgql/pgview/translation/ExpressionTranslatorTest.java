/*
 * Translates hand-built query models to SQL against the sample graph and checks fragments of the
 * printed text; nothing here runs the SQL. The first test covers SELECT forms such as CASE, CAST,
 * IN, SUBSTR, EXTRACT, renamed functions, vertex ids, schema-qualified calls, null for a property
 * a table lacks, and MAX around a column after GROUP BY. The second covers WHERE forms such as
 * all_different and a CASE without ELSE. All builders come from QueryModel, whose static
 * connection and metadata this class's @BeforeAll sets.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.as;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.hasLabel;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.pattern;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.prop;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.select;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.sql;
import static oracle.pg.rdbms.pgql.pgview.translation.QueryModel.vertex;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Mul;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExtractExpression;
import oracle.pgql.lang.ir.QueryExpression.Function.Cast;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IfElse;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Greater;
import oracle.pgql.lang.ir.QueryExpression.SimpleCase;
import oracle.pgql.lang.ir.QueryExpression.SubstringExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryExpression.WhenThenExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;

class ExpressionTranslatorTest {

  @BeforeAll
  static void openSampleGraph() throws Exception {
    // The database name is specific to this class, and every sql(...) call below translates
    // against the metadata this sets.
    QueryModel.openSampleGraph("expression_translator_test");
  }

  @Test
  void translatesSelectExpressions() {
    QueryVertex p = vertex("p");
    QueryVertex u = vertex("u");
    QueryExpression name = prop(p, "NAME");
    QueryExpression age = prop(p, "AGE");
    // p and u share no edge, so each PERSON table is paired with UNIVERSITIES. c9, id(u), is
    // checked below: the id is the table name, "(", the key and ")". A key holding a comma, a
    // parenthesis or a double quote is wrapped in double quotes, with a backslash before each such
    // character, so Delft gives UNIVERSITIES(Delft) and A,B gives UNIVERSITIES("A\,B").
    String sql = sql(select(pattern(List.of(p, u), List.of(), hasLabel(p, "PERSON"), hasLabel(u, "UNIVERSITY")),
        as(new IfElse(new Greater(age, new ConstInteger(21)), new ConstString("old"), new ConstString("young")), "c1"),
        as(new SimpleCase(name, List.of(new WhenThenExpression(new ConstString("Bob"), new ConstInteger(1))),
            new ConstInteger(0), new IfElse(new Equal(name, new ConstString("Bob")), new ConstInteger(1),
                new ConstInteger(0))), "c2"),
        as(new Cast(age, "TIMESTAMP WITH TIMEZONE"), "c3"),
        as(new InPredicate(name, new InPredicate.InValueList(List.of(new ConstString("Bob"), new ConstString("Eve")))), "c4"),
        as(new SubstringExpression(name, new ConstInteger(1), new ConstInteger(2)), "c5"),
        as(new ExtractExpression(ExtractExpression.ExtractField.YEAR, age), "c6"),
        as(new FunctionCall("ceiling", List.of(age)), "c7"),
        as(new FunctionCall("java_regexp_like", List.of(name, new ConstString("B.*"))), "c8"),
        as(new FunctionCall("id", List.of(new VarRef(u))), "c9"),
        as(new FunctionCall("MYSCHEMA", "MYPKG", "MYFUNC", List.of(age)), "c10")));

    // p1 is the start of a column that the inner block names "p".AGE or "p".NAME and the outer
    // query quotes as an identifier with its inner quotes doubled, giving """p"".AGE"; so p1 +
    // "AGE\"" is that whole identifier.
    String p1 = "\"\"\"p\"\".";
    assertTrue(sql.contains("CASE WHEN (" + p1 + "AGE\" > 21) THEN 'old' ELSE 'young' END AS \"c1\""), sql);
    // Although the SimpleCase also carries an equivalent IfElse, the expected text is the short
    // CASE operand WHEN form, with 0 as the ELSE.
    assertTrue(sql.contains("CASE " + p1 + "NAME\" WHEN 'Bob' THEN 1 ELSE 0 END AS \"c2\""), sql);
    // The TIMEZONE in the model's type name is printed as TIME ZONE.
    assertTrue(sql.contains("CAST(" + p1 + "AGE\" AS TIMESTAMP WITH TIME ZONE) AS \"c3\""), sql);
    assertTrue(sql.contains(p1 + "NAME\" IN ('Bob', 'Eve') AS \"c4\""), sql);
    assertTrue(sql.contains("SUBSTR(" + p1 + "NAME\", 1, 2) AS \"c5\""), sql);
    assertTrue(sql.contains("EXTRACT(YEAR FROM " + p1 + "AGE\") AS \"c6\""), sql);
    // ceiling becomes CEIL, and java_regexp_like becomes a REGEXP_INSTR test for a position above
    // 0.
    assertTrue(sql.contains("CEIL(" + p1 + "AGE\") AS \"c7\""), sql);
    assertTrue(sql.contains("REGEXP_INSTR(" + p1 + "NAME\", 'B.*') > 0 AS \"c8\""), sql);
    // The schema and package parts are quoted identifiers, while the function name stays bare.
    assertTrue(sql.contains("\"MYSCHEMA\".\"MYPKG\".MYFUNC(" + p1 + "AGE\") AS \"c10\""), sql);
    // A string key is quoted and escaped when it holds a comma, a parenthesis or a double quote.
    assertTrue(sql.contains("(('UNIVERSITIES' || '(') || DECODE(REGEXP_INSTR(\"u\".NAME, '(\\,|\\(|\\)|\")'), '0', "
        + "\"u\".NAME, (('\"' || REGEXP_REPLACE(\"u\".NAME, '(\\,|\\(|\\)|\")', '\\\\\\1')) || '\"'))) || ')'"), sql);
    // Teachers have no AGE: that block selects null for it.
    assertTrue(sql.contains("FROM \"PUBLIC\".\"TEACHERS\"") && sql.contains("null AS " + p1 + "AGE\""), sql);

    // SELECT COUNT(u) * p.AGE AS c FROM MATCH (p:PERSON), (u:UNIVERSITY) GROUP BY p: a column after an
    // aggregate is still wrapped in MAX.
    ExpAsVar product = as(new Mul(new AggrCount(false, new VarRef(u)), age), "c");
    // GROUP BY is on the vertex p itself, so AGE is not a grouping column. The expected text wraps
    // it in MAX, while COUNT counts the projected "u" column.
    String grouped = sql(new SelectQuery(new Projection(false, List.of(product)),
        pattern(List.of(p, u), List.of(), hasLabel(p, "PERSON"), hasLabel(u, "UNIVERSITY")),
        new GroupBy(List.of(as(new VarRef(p), "p"))), null, new OrderBy(List.of()), null, null));
    // startsWith fixes this as the first item of the outer SELECT list.
    assertTrue(grouped.startsWith("SELECT (COUNT(\"\"\"u\"\"\") * MAX(" + p1 + "AGE\")) AS \"c\""), grouped);
  }

  @Test
  void translatesWhereExpressions() {
    // SELECT a.NAME AS name FROM MATCH (a:PERSON), (b:PERSON)
    // WHERE all_different(a, b) AND SUBSTRING(a.NAME FROM 2) = 'ob' AND CASE WHEN a.AGE > 21 THEN true END
    QueryVertex a = vertex("a");
    QueryVertex b = vertex("b");
    // Besides the labels, the WHERE constraints are all_different(a, b), a SUBSTRING with no
    // length, and an IfElse whose ELSE is null.
    String sql = sql(select(pattern(List.of(a, b), List.of(), hasLabel(a, "PERSON"), hasLabel(b, "PERSON"),
        new FunctionCall("all_different", List.of(new VarRef(a), new VarRef(b))),
        new Equal(new SubstringExpression(prop(a, "NAME"), new ConstInteger(2), null), new ConstString("ob")),
        new IfElse(new Greater(prop(a, "AGE"), new ConstInteger(21)), new ConstString("Y"), null)),
        as(prop(a, "NAME"), "name")));

    // all_different becomes an inequality between the two ids; this fragment is from the block
    // where a is a STUDENTS row and b is a TEACHERS row.
    assertTrue(sql.contains("(((('STUDENTS' || '(') || \"a\".ID) || ')') <> ((('TEACHERS' || '(') || \"b\".ID) || ')'))"), sql);
    // Without a length, SUBSTR gets only two arguments.
    assertTrue(sql.contains("(SUBSTR(\"a\".NAME, 2) = 'ob')"), sql);
    assertTrue(sql.contains("CASE WHEN (\"a\".AGE > 21) THEN 'Y' END"), sql);
    // In a block where a comes from TEACHERS, which has no AGE, a.AGE is printed as null; null >
    // 21 is unknown in SQL, so that CASE yields null.
    assertTrue(sql.contains("CASE WHEN (null > 21) THEN 'Y' END"), sql);
  }
}
