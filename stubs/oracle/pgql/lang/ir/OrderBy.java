// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import java.util.List;

public class OrderBy {

  private final List<OrderByElem> elements;

  public OrderBy(List<OrderByElem> elements) {
    this.elements = elements;
  }

  public List<OrderByElem> getElements() {
    return elements;
  }
}
