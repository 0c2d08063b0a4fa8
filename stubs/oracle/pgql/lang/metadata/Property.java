// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.metadata;

public class Property {

  private final String name;
  private final String type;

  public Property(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }
}
