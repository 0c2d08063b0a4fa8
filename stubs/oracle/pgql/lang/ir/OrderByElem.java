// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public class OrderByElem {

  private final QueryExpression exp;
  private final boolean ascending;

  public OrderByElem(QueryExpression exp, boolean ascending) {
    this.exp = exp;
    this.ascending = ascending;
  }

  public QueryExpression getExp() {
    return exp;
  }

  public boolean isAscending() {
    return ascending;
  }
}
