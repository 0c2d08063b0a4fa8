// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public class SchemaQualifiedName {

  private final String schemaName;
  private final String name;

  // schemaName may be null
  public SchemaQualifiedName(String schemaName, String name) {
    this.schemaName = schemaName;
    this.name = name;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getName() {
    return name;
  }
}
