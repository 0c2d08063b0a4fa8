// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public abstract class QueryVariable {

  public enum VariableType {
    VERTEX, EDGE, PATH, EXP_AS_VAR
  }

  private final String name;
  private final boolean anonymous;

  protected QueryVariable(String name, boolean anonymous) {
    this.name = name;
    this.anonymous = anonymous;
  }

  public String getName() {
    return name;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  public abstract VariableType getVariableType();

  // equals stays identity; the hash comes from the name so that output order is stable
  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }
}
