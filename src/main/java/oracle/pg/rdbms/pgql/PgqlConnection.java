package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A JDBC connection with the graph that queries run against.
 */
public class PgqlConnection {

  private final Connection connection;

  private String graph;

  public PgqlConnection(Connection connection) {
    this.connection = connection;
  }

  public Connection getJdbcConnection() {
    return connection;
  }

  /**
   * The JDBC connection's current schema.
   */
  public String getSchema() {
    try {
      return connection.getSchema();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public String getGraph() {
    return graph;
  }

  public void setGraph(String graph) {
    this.graph = graph;
  }
}
