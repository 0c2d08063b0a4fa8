// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import java.util.List;

public class GroupBy {

  private final List<ExpAsVar> elements;

  public GroupBy(List<ExpAsVar> elements) {
    this.elements = elements;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }
}
