// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public class QueryEdge extends VertexPairConnection {

  private final boolean directed;

  public QueryEdge(String name, boolean anonymous, QueryVertex src, QueryVertex dst, boolean directed) {
    super(name, anonymous, src, dst);
    this.directed = directed;
  }

  public boolean isDirected() {
    return directed;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EDGE;
  }
}
