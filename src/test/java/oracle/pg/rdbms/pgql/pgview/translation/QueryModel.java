/*
 * Static fixture shared by the translation tests. openSampleGraph must run first, as each test
 * class does in @BeforeAll, because sql reads the static metadata and run reads the static
 * connection. Both point at the same database, so SQL produced by sql can be passed straight to
 * run. The remaining methods are short builders whose defaults keep the test queries compact.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import oracle.pg.rdbms.pgql.pgview.example.PgViewExample;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataConnector;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Test helper: builds query models and translates them against the sample graph in H2.
 */
class QueryModel {

  /**
   * Set by openSampleGraph and read by run; each later call replaces it with the newer database's
   * connection.
   */
  static Connection connection;

  static PgViewMetadataConnector metadata;

  static void openSampleGraph(String databaseName) throws SQLException {
    connection = PgViewExample.openSampleGraph(databaseName);
    // Metadata for graph CAMPUS in schema PUBLIC, read through the same connection.
    metadata = new PgViewMetadataConnector(connection, "PUBLIC", "CAMPUS");
  }

  static String sql(SelectQuery query) {
    // The tests compare this pretty-printed text, including its line breaks.
    return QueryTranslator.translateQuery(query, metadata).prettyPrint();
  }

  /** The rows of the SQL as run on H2, each row's values as text. */
  static List<List<String>> run(String sql) throws SQLException {
    List<List<String>> rows = new ArrayList<>();
    try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
      while (resultSet.next()) {
        List<String> row = new ArrayList<>();
        // JDBC columns start at 1; getString returns each value as text, or null for SQL NULL.
        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
          row.add(resultSet.getString(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  static QueryVertex vertex(String name) {
    return new QueryVertex(name, false);
  }

  static QueryExpression hasLabel(QueryVariable variable, String label) {
    // A label is written as a has_label(variable, 'LABEL') call, the constraint form the
    // translator reads to choose tables.
    return new FunctionCall("has_label", List.of(new VarRef(variable), new ConstString(label)));
  }

  static PropertyAccess prop(QueryVariable variable, String property) {
    return new PropertyAccess(variable, property);
  }

  static ExpAsVar as(QueryExpression exp, String name) {
    return new ExpAsVar(exp, name, false);
  }

  static GraphPattern pattern(List<QueryVertex> vertices, List<VertexPairConnection> connections,
      QueryExpression... constraints) {
    // LinkedHashSet keeps the given order, drops duplicates and gives sets that tests can still
    // add to.
    return new GraphPattern(new LinkedHashSet<>(vertices), new LinkedHashSet<>(connections),
        new LinkedHashSet<>(Arrays.asList(constraints)));
  }

  static SelectQuery select(GraphPattern pattern, ExpAsVar... elements) {
    // Defaults are no DISTINCT, no GROUP BY or HAVING, an empty ORDER BY, and no limit or offset.
    return new SelectQuery(new Projection(false, List.of(elements)), pattern, null, null, new OrderBy(List.of()), null,
        null);
  }
}
