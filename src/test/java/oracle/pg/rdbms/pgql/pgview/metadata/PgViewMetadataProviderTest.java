/*
 * Checks what PgViewMetadataProvider reports for the sample graph: vertex and edge labels with
 * their properties, lookup by schema-qualified graph name, and an empty result for an unknown
 * graph. Each label is flattened to its name followed by its property names before comparison.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.pgview.example.PgViewExample;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.metadata.GraphSchema;
import oracle.pgql.lang.metadata.Property;

class PgViewMetadataProviderTest {

  @Test
  void givesTheGraphSchemaOfAGraphView() throws Exception {
    try (Connection connection = PgViewExample.openSampleGraph("metadata_provider_test")) {
      PgqlConnection pgqlConnection = new PgqlConnection(connection);
      pgqlConnection.setGraph("CAMPUS");
      PgViewMetadataProvider provider = new PgViewMetadataProvider(pgqlConnection);

      GraphSchema schema = provider.getGraphSchema().orElseThrow();
      // The expected lists are compared with equals, so a change in label order or property order
      // fails the test.
      assertEquals(List.of("PERSON [AGE, NAME]", "UNIVERSITY [NAME]"), schema.getVertexLabels().stream()
          .map(label -> label.getLabel() + " " + names(label.getProperties())).collect(Collectors.toList()));
      assertEquals(List.of("KNOWS [WEIGHT]", "STUDIES_AT [SINCE]", "WORKS_AT []"), schema.getEdgeLabels().stream()
          .map(label -> label.getLabel() + " " + names(label.getProperties())).collect(Collectors.toList()));

      // A null schema name and the PUBLIC schema both find CAMPUS, while any other schema gives
      // empty.
      assertTrue(provider.getGraphSchema(new SchemaQualifiedName(null, "CAMPUS")).isPresent());
      assertTrue(provider.getGraphSchema(new SchemaQualifiedName("PUBLIC", "CAMPUS")).isPresent());
      assertTrue(provider.getGraphSchema(new SchemaQualifiedName("OTHER", "CAMPUS")).isEmpty());
      // The provider was built before this call, so the empty result shows that it reads the
      // connection's current graph on each lookup.
      pgqlConnection.setGraph("NO_SUCH_GRAPH");
      assertTrue(provider.getGraphSchema().isEmpty());
    }
  }

  /**
   * List.toString of these names gives the bracketed text in the expected strings, such as "[AGE,
   * NAME]".
   */
  private static List<String> names(List<Property> properties) {
    return properties.stream().map(Property::getName).collect(Collectors.toList());
  }
}
