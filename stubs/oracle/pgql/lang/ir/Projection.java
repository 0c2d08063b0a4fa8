// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import java.util.List;

public class Projection {

  private final boolean distinct;
  private final List<ExpAsVar> elements;

  public Projection(boolean distinct, List<ExpAsVar> elements) {
    this.distinct = distinct;
    this.elements = elements;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }
}
