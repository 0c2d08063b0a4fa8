// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import java.util.Set;

public class GraphPattern {

  private final Set<QueryVertex> vertices;
  private Set<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;

  public GraphPattern(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints) {
    this.vertices = vertices;
    this.connections = connections;
    this.constraints = constraints;
  }

  public Set<QueryVertex> getVertices() {
    return vertices;
  }

  public Set<VertexPairConnection> getConnections() {
    return connections;
  }

  public void setConnections(Set<VertexPairConnection> connections) {
    this.connections = connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }
}
