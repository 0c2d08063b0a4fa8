// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public abstract class VertexPairConnection extends QueryVariable {

  private final QueryVertex src;
  private final QueryVertex dst;

  protected VertexPairConnection(String name, boolean anonymous, QueryVertex src, QueryVertex dst) {
    super(name, anonymous);
    this.src = src;
    this.dst = dst;
  }

  public QueryVertex getSrc() {
    return src;
  }

  public QueryVertex getDst() {
    return dst;
  }
}
