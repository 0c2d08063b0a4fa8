/*
 * Creates an H2 in-memory database from two classpath scripts and lists the labels and property
 * names of the graph view CAMPUS. It then builds one PGQL select query directly as query objects
 * instead of parsing text, and prints the SQL that the translator produces for it. The one JDBC
 * connection from openSampleGraph serves the PgqlConnection, the metadata provider and the
 * metadata connector, so all of them read the same database. The graph name is set on the
 * PgqlConnection before the schema lookup and before the connector is built. Nothing is executed
 * against the sample data; the SQL is only printed.
 */
package oracle.pg.rdbms.pgql.pgview.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataConnector;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataProvider;
import oracle.pg.rdbms.pgql.pgview.translation.QueryTranslator;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;

/**
 * The host's part: an H2 in-memory database holds the graph view CAMPUS; the example prints its
 * schema and the SQL of one query.
 */
public class PgViewExample {

  /**
   * A new in-memory database with the metadata tables and the sample graph.
   */
  public static Connection openSampleGraph(String databaseName) throws SQLException {
    // Each database name gives a separate H2 in-memory database within the JVM, and H2 keeps it
    // only while a connection to it is open.
    Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + databaseName);
    try (Statement statement = connection.createStatement()) {
      // Both scripts are read from the classpath, so they must be packaged with the program; a
      // failing script throws SQLException out of this method.
      statement.execute("RUNSCRIPT FROM 'classpath:pgview_metadata.sql'");
      statement.execute("RUNSCRIPT FROM 'classpath:oracle/pg/rdbms/pgql/pgview/example/sample_graph.sql'");
    }
    return connection;
  }

  public static void main(String[] args) throws SQLException {
    // Closing the connection at the end of the block also lets H2 drop the in-memory database,
    // because no other connection to it is kept.
    try (Connection connection = openSampleGraph("example")) {
      PgqlConnection pgqlConnection = new PgqlConnection(connection);
      // The graph name stored here is read back by getGraph when the metadata connector is built
      // below.
      pgqlConnection.setGraph("CAMPUS");
      // getGraphSchema returns an Optional, and when it is empty nothing is printed.
      new PgViewMetadataProvider(pgqlConnection).getGraphSchema().ifPresent(schema -> {
        schema.getVertexLabels().forEach(l -> System.out.println("vertex label " + l.getLabel() + " " + names(l.getProperties())));
        schema.getEdgeLabels().forEach(l -> System.out.println("edge label " + l.getLabel() + " " + names(l.getProperties())));
      });

      // SELECT p.NAME AS name, u.NAME AS university
      // FROM MATCH (p:PERSON) -[e]-> (u:UNIVERSITY)
      // ORDER BY name
      QueryVertex p = new QueryVertex("p", false);
      QueryVertex u = new QueryVertex("u", false);
      // The final true makes the edge directed from p to u, the same form that
      // AnyDirectedEdgeExtender builds for directed edges.
      QueryEdge e = new QueryEdge("e", false, p, u, true);
      // The label constraints are has_label calls of the form that LabelTranslator recognises, so
      // p is narrowed to PERSON and u to UNIVERSITY.
      GraphPattern pattern = new GraphPattern(new LinkedHashSet<>(List.of(p, u)), new LinkedHashSet<>(List.of(e)),
          new LinkedHashSet<>(List.of(hasLabel(p, "PERSON"), hasLabel(u, "UNIVERSITY"))));
      ExpAsVar name = new ExpAsVar(new PropertyAccess(p, "NAME"), "name", false);
      ExpAsVar university = new ExpAsVar(new PropertyAccess(u, "NAME"), "university", false);
      // ORDER BY refers to the select element itself through VarRef, so it sorts by the alias
      // name.
      SelectQuery query = new SelectQuery(new Projection(false, List.of(name, university)), pattern, null, null,
          new OrderBy(List.of(new OrderByElem(new VarRef(name), true))), null, null);

      // The connector reads all metadata in its constructor, so it is created after both scripts
      // have run. It uses the JDBC connection's current schema as the graph's schema.
      PgViewMetadataConnector metadataConnector = new PgViewMetadataConnector(connection, pgqlConnection.getSchema(),
          pgqlConnection.getGraph());
      // The translation returns a table expression, and prettyPrint turns it into SQL text.
      System.out.println(QueryTranslator.translateQuery(query, metadataConnector).prettyPrint());
    }
  }

  private static QueryExpression hasLabel(QueryVertex vertex, String label) {
    // The function name, the two arguments and the order of the arguments must match what
    // LabelTranslator.getLabelVariable checks: a variable reference first and a string constant
    // second.
    return new FunctionCall("has_label", List.of(new VarRef(vertex), new ConstString(label)));
  }

  private static List<String> names(List<oracle.pgql.lang.metadata.Property> properties) {
    return properties.stream().map(oracle.pgql.lang.metadata.Property::getName).toList();
  }
}
