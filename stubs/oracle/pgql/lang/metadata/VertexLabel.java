// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.metadata;

import java.util.List;

public class VertexLabel {

  private final String label;
  private final List<Property> properties;

  public VertexLabel(String label, List<Property> properties) {
    this.label = label;
    this.properties = properties;
  }

  public String getLabel() {
    return label;
  }

  public List<Property> getProperties() {
    return properties;
  }
}
