// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.metadata;

import java.util.Optional;

import oracle.pgql.lang.ir.SchemaQualifiedName;

public abstract class AbstractMetadataProvider {

  public abstract Optional<GraphSchema> getGraphSchema();

  public abstract Optional<GraphSchema> getGraphSchema(SchemaQualifiedName graphName);
}
