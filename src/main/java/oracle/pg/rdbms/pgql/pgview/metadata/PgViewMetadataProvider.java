/*
 * Builds a PGQL GraphSchema for a graph view from the metadata that PgViewMetadataConnector reads
 * over the connection's JDBC link. Both public lookups first settle on a schema and graph name,
 * using the connection's defaults where needed. They then delegate to the private builder. The
 * builder first checks that the view exists and then reads every vertex and edge label together
 * with that label's property names. A missing view gives null, which the public methods wrap into
 * an empty Optional.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;
import oracle.pgql.lang.metadata.EdgeLabel;
import oracle.pgql.lang.metadata.GraphSchema;
import oracle.pgql.lang.metadata.Property;
import oracle.pgql.lang.metadata.VertexLabel;

/**
 * Provides graph metadata. It is specifically focused on graph views created with the
 * PGViews.
 */
public class PgViewMetadataProvider extends AbstractMetadataProvider {

  /**
   * Supplies the default schema and graph name and the JDBC connection used for every lookup
   * below.
   */
  private final PgqlConnection pgqlConn;

  public PgViewMetadataProvider(PgqlConnection pgqlConn) {
    this.pgqlConn = pgqlConn;
  }

  @Override
  public Optional<GraphSchema> getGraphSchema() {
    return Optional.ofNullable(getGraphSchema(pgqlConn.getSchema(), pgqlConn.getGraph()));
  }

  @Override
  public Optional<GraphSchema> getGraphSchema(SchemaQualifiedName graphName) {
    // An unqualified name falls back to the connection's current schema, so a name whose schema is
    // null resolves the same way as in getGraphSchema().
    String schemaName = graphName.getSchemaName() == null ? pgqlConn.getSchema() : graphName.getSchemaName();
    return Optional.ofNullable(getGraphSchema(schemaName, graphName.getName()));
  }

  private GraphSchema getGraphSchema(String schemaName, String graphName) {

    // The existence check comes before the connector is built, so a missing view costs no label
    // queries and yields null.
    if (PgViewMetadataConnector.existsPgView(pgqlConn.getJdbcConnection(), schemaName, graphName)) {

      PgViewMetadataConnector metadataConnector = new PgViewMetadataConnector(pgqlConn.getJdbcConnection(), schemaName,
          graphName);

      // Each vertex label becomes a VertexLabel with one Property per property name the connector
      // reports for that label.
      List<VertexLabel> vertexLabels = metadataConnector.getAllVertexLabels().stream() // retrieve vertex labels
          .map(x -> new VertexLabel(x, metadataConnector.getVertexPropertiesForLabel(x).stream() // retrieve vertex
                                                                                                 // properties for
                                                                                                 // label
              .map(p -> new Property(p, "UNKNOWN")) // TODO: do not use "UNKNOWN" here
              .collect(Collectors.toList())))
          .collect(Collectors.toList());

      // Edge labels are built the same way, from the edge properties of each label.
      List<EdgeLabel> edgeLabels = metadataConnector.getAllEdgeLabels().stream() // retrieve edge labels
          .map(x -> new EdgeLabel(x, metadataConnector.getEdgePropertiesForLabel(x).stream() // retrieve edge properties
                                                                                             // for label
              .map(p -> new Property(p, "UNKNOWN")) // TODO: do not use "UNKNOWN" here
              .collect(Collectors.toList())))
          .collect(Collectors.toList());

      return new GraphSchema(vertexLabels, edgeLabels);

    }

    return null;

  }

}
