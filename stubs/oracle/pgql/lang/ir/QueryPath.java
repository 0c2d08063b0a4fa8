// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.unnest.RowsPerMatch;

public class QueryPath extends VertexPairConnection {

  private final List<QueryVertex> vertices;
  private List<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;
  private final PathFindingGoal pathFindingGoal;
  private final int kValue;
  private final boolean withTies;
  private final RowsPerMatch rowsPerMatch;
  private final long minHops;
  private final long maxHops;

  public QueryPath(String name, boolean anonymous, QueryVertex src, QueryVertex dst, List<QueryVertex> vertices,
      List<VertexPairConnection> connections, Set<QueryExpression> constraints, PathFindingGoal pathFindingGoal,
      int kValue, boolean withTies, RowsPerMatch rowsPerMatch, long minHops, long maxHops) {
    super(name, anonymous, src, dst);
    this.vertices = vertices;
    this.connections = connections;
    this.constraints = constraints;
    this.pathFindingGoal = pathFindingGoal;
    this.kValue = kValue;
    this.withTies = withTies;
    this.rowsPerMatch = rowsPerMatch;
    this.minHops = minHops;
    this.maxHops = maxHops;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.PATH;
  }

  public List<QueryVertex> getVertices() {
    return vertices;
  }

  public List<VertexPairConnection> getConnections() {
    return connections;
  }

  public void setConnections(List<VertexPairConnection> connections) {
    this.connections = connections;
  }

  public Set<QueryExpression> getConstraints() {
    return constraints;
  }

  public PathFindingGoal getPathFindingGoal() {
    return pathFindingGoal;
  }

  public int getKValue() {
    return kValue;
  }

  public boolean getWithTies() {
    return withTies;
  }

  public RowsPerMatch getRowsPerMatch() {
    return rowsPerMatch;
  }

  public long getMinHops() {
    return minHops;
  }

  public long getMaxHops() {
    return maxHops;
  }
}
