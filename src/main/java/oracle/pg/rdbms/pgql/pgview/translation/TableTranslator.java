/*
 * Works out which tables each pattern variable can come from and lists every consistent choice as
 * one variable-to-table map, each corresponding to one SQL query. Labels are first turned into
 * candidate table sets held in a VariableTableBinding. generateAllPatternInstantiations then
 * prunes edge tables whose source or destination table is not a candidate of their endpoint, and
 * vertex tables that do not fit their adjacent edges, until neither step changes anything. It then
 * splits on a variable with several candidates and recurses on each copy. A binding in which every
 * variable has one table is flattened into a result, and a variable left with no candidate ends
 * its branch with no result.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

public class TableTranslator {

  static VariableTableBinding generateVariableTableBinding(GraphPattern graphPattern,
      MetadataConnector metadataConnector) {
    Map<QueryVariable, Set<String>> variableLabelMap =
        LabelTranslator.generateVariableLabelMap(graphPattern, metadataConnector);
    return generateVariableTableBinding(variableLabelMap, metadataConnector);
  }


  static VariableTableBinding generateVariableTableBinding(QueryPath queryPath, MetadataConnector metadataConnector) {
    Map<QueryVariable, Set<String>> variableLabelMap = LabelTranslator.generateVariableLabelMap(queryPath, metadataConnector);
    return generateVariableTableBinding(variableLabelMap, metadataConnector);
  }

  /**
   * A vertex or edge variable gets the union of the tables of all its labels, so two labels
   * mapping to the same table give that table once. Variable types other than vertex, edge or path
   * throw.
   */
  private static VariableTableBinding generateVariableTableBinding(Map<QueryVariable, Set<String>> variableLabelMap,
      MetadataConnector metadataConnector) {

    Map<QueryVertex, Set<String>> vertexTableMap = new HashMap<>();
    Map<QueryEdge, Set<String>> edgeTableMap = new HashMap<>();
    Map<QueryPath, String> pathTableMap = new HashMap<>();

    for (QueryVariable var : variableLabelMap.keySet()) {
      Set<String> labels = variableLabelMap.get(var);

      switch (var.getVariableType()) {
        case VERTEX:
          Set<String> vertexTables = new HashSet<>();
          for (String label : labels) {
            vertexTables.addAll(metadataConnector.getVertexTablesForLabel(label));
          }
          vertexTableMap.put((QueryVertex) var, vertexTables);
          break;
        case EDGE:
          Set<String> edgeTables = new HashSet<>();
          for (String label : labels) {
            edgeTables.addAll(metadataConnector.getEdgeTablesForLabel(label));
          }
          edgeTableMap.put((QueryEdge) var, edgeTables);
          break;
        // Paths get no candidate set; enumeration counts them as exactly one fixed choice.
        case PATH:
          pathTableMap.put((QueryPath) var, "");
          break;
      default:
          throw new UnsupportedOperationException("Label for a var that is not vertex nor edge");
      }
    }

    return new VariableTableBinding(vertexTableMap, edgeTableMap, pathTableMap);
  }

  /*
   * Returns all table instantiations for the given graph pattern. If a variable is instantiated for
   * more than one table, multiple instantiations of the pattern are returned. Every instantiation
   * corresponds with one SQL query.
   */
  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(GraphPattern graphPattern,
      VariableTableBinding variableTableBinding, MetadataConnector metadataConnector) {
    return generateAllPatternInstantiations(graphPattern.getVertices(),
        graphPattern.getConnections(), variableTableBinding, metadataConnector);
  }

  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(QueryPath queryPath,
      VariableTableBinding variableTableBinding, MetadataConnector metadataConnector) {
    // The path's vertices and connections are copied into sets, which drops repeated entries
    // before pruning.
    return generateAllPatternInstantiations(new HashSet(queryPath.getVertices()),
        new HashSet(queryPath.getConnections()), variableTableBinding, metadataConnector);
  }

  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
      VariableTableBinding variableTableBinding, MetadataConnector metadataConnector) {
    Map<QueryVariable, Integer> possibilitiesPerVar = new HashMap<>();

    // Pruning replaces entries in variableTableBinding's own maps, so the counts taken below
    // reflect the pruned candidates.
    sanitizeWhileMakesSense(variableTableBinding, vertices, connections, metadataConnector);

    variableTableBinding.vertexTableMap.forEach((vertexVar, tables) -> possibilitiesPerVar.put(vertexVar, tables.size()));
    variableTableBinding.edgeTableMap.forEach((edgeVar, tables) -> possibilitiesPerVar.put(edgeVar, tables.size()));
    variableTableBinding.pathTableMap.forEach((pathVar, table) -> possibilitiesPerVar.put(pathVar, 1));

    // Sorting by candidate count puts any variable with zero candidates first and puts
    // single-table variables before those with several.
    List<QueryVariable> vars = new ArrayList<>(possibilitiesPerVar.keySet());
    vars.sort(Comparator.comparing(possibilitiesPerVar::get));

    // A pattern with no variables gives no instantiation at all, not one empty instantiation.
    if (vars.size() == 0) {
      return Collections.emptyList();
    }

    // Because the list is sorted, a count of 1 at both ends means every variable has exactly one
    // table, so the binding is flattened into the only instantiation.
    if (possibilitiesPerVar.get(vars.get(0)) == 1 && possibilitiesPerVar.get(vars.get(vars.size()-1)) == 1) {
      return Collections.singletonList(variableTableBinding.flatten());
    }

    // The scan runs in ascending count order. A zero count ends this branch with no results. The
    // first count above one is split: for example, an edge with tables E1 and E2 yields two
    // bindings, each pruned and enumerated recursively, and the two result lists are concatenated.
    Iterator<QueryVariable> firstToSplit = vars.iterator();
    while (firstToSplit.hasNext()) {
      QueryVariable splitAt = firstToSplit.next();
      int numOfPossibleDecisions = possibilitiesPerVar.get(splitAt);
      if (numOfPossibleDecisions == 0) {
        return Collections.emptyList();
      } else if (numOfPossibleDecisions > 1) {
        return variableTableBinding.splitAt(splitAt).stream()
            .flatMap(binding -> generateAllPatternInstantiations(vertices, connections, binding, metadataConnector).stream())
            .collect(Collectors.toList());
      }
    }

    throw new IllegalStateException("Not splittable, but also not every one is singleton");
  }

  private static void sanitizeWhileMakesSense(VariableTableBinding variableTableBinding,
      Set<QueryVertex> vertices, Set<VertexPairConnection> connections, MetadataConnector metadataConnector) {
    // The loop stops once a whole round changes nothing. Because || short-circuits, vertex pruning
    // runs only in rounds where edge pruning removed nothing. Each effective round strictly
    // shrinks a finite candidate set, so the loop ends.
    boolean hasEffect = true;
    while (hasEffect) {
      hasEffect = sanitizeEdgeTables(variableTableBinding, connections, metadataConnector)
          || sanitizeVertexTables(variableTableBinding, vertices, connections, metadataConnector);
    }
  }

  /*
   * Removes from the variable-table mapping those tables which are not compatible with their
   * variables' table instantiations at the other side of the edge. It iterates over all edges and
   * adjusts the ITs in O(n) (n = #variables). For each individual edge the algorithm is linear in
   * the number of table possibilities for each individual edge.
   */
  private static boolean sanitizeEdgeTables(VariableTableBinding variableTableBinding, Set<VertexPairConnection> connections,
      MetadataConnector metadataConnector) {
    boolean hasEffect = false;

    // Only EDGE connections are pruned here; other connection types are left as they are.
    for (VertexPairConnection vertexPairConnection : connections) {
      QueryVertex src = vertexPairConnection.getSrc();
      QueryVertex dest = vertexPairConnection.getDst();

      Set<String> possibleSrcTables = variableTableBinding.vertexTableMap.get(src); // O(1)
      Set<String> possibleDestTables = variableTableBinding.vertexTableMap.get(dest);
      if (vertexPairConnection.getVariableType() == QueryVariable.VariableType.EDGE) {
      QueryEdge queryEdge = (QueryEdge) vertexPairConnection;
        // An edge table is kept only if its source table is a candidate of src and its destination
        // table is a candidate of dest. For example, with src candidates {A}, an edge table
        // running from B to A is removed.
        Set<String> possibleEdgeTables = variableTableBinding.edgeTableMap.get(queryEdge); // O(1) get set with pointer
        // O(n) stream over set, filter O(1), copy removal O(1) => O(n)
        Set<String> updatedPossibleEdgeTables =
            possibleEdgeTables.stream()
                .filter(edgeTable -> possibleSrcTables.contains(metadataConnector.getSrcTable(edgeTable)))
                .filter(edgeTable -> possibleDestTables.contains(metadataConnector.getDstTable(edgeTable)))
                .collect(Collectors.toSet());
        // An effect is reported only when the set actually shrank; an unchanged size means nothing
        // was removed.
        if (possibleEdgeTables.size() > updatedPossibleEdgeTables.size()) {
          hasEffect = true;
        }
        // The entry is replaced with a new set rather than mutated, so sets shared with bindings
        // copied by splitAt stay intact.
        variableTableBinding.edgeTableMap.put(queryEdge, updatedPossibleEdgeTables);
    }
    }
    return hasEffect;
  }

  /*
   * Keeps for each vertex only those tables that are source or destination tables of all its
   * adjacent edges' possible tables.
   */
  private static boolean sanitizeVertexTables( VariableTableBinding variableTableBinding, Set<QueryVertex> vertices,
                                           Set<VertexPairConnection> connections, MetadataConnector metadataConnector) {
    boolean hasEffect = false;
    // For each vertex, sourceOf holds one set per outgoing edge: the source tables of that edge's
    // candidates. destOf holds the same for destination tables of incoming edges. Endpoints are
    // compared by reference, and equal sets merge without changing the allMatch results below.
    for (QueryVertex vertex : vertices) {
      Set<Set<String>> sourceOf = connections.stream().filter(vc -> vc.getVariableType() == QueryVariable.VariableType.EDGE).map(vc -> (QueryEdge) vc)
          .filter(edge -> edge.getSrc() == vertex) // O ( IT size)
              .map(variableTableBinding.edgeTableMap::get)
              .map(set -> set.stream().map(metadataConnector::getSrcTable).collect(Collectors.toSet())) // O(n)
              .collect(Collectors.toSet());
      Set<Set<String>> destOf = connections.stream()
            .filter(vc -> vc.getVariableType() == QueryVariable.VariableType.EDGE).map(vc -> (QueryEdge) vc)
            .filter(edge -> edge.getDst() == vertex)
          .map(variableTableBinding.edgeTableMap::get)
            .map(set -> set.stream().map(metadataConnector::getDstTable).collect(Collectors.toSet())) // O(n)
          .collect(Collectors.toSet());
      Set<String> possibleVertexTables = variableTableBinding.vertexTableMap.get(vertex);
       // A vertex table survives only if it appears in every such set. With no adjacent edges,
       // both allMatch calls are true and all candidates stay. For example, candidates {A, B} with
       // one outgoing edge whose candidates all start at A leave only {A}.
       Set<String> actuallyPossibleVertexTables = possibleVertexTables.stream()
          .filter(vertexTable -> sourceOf.stream().allMatch(set -> set.contains(vertexTable)) // O(s) where s == #edges with this variable as source
                              && destOf.stream().allMatch(set -> set.contains(vertexTable))) // O(d), s + d <= |E|
          .collect(Collectors.toSet());
      if (possibleVertexTables.size() > actuallyPossibleVertexTables.size()) { // O(1)
        hasEffect = true;
      }
      variableTableBinding.vertexTableMap.put(vertex, actuallyPossibleVertexTables); // HashMap, no collisions O(1)
    }
    return hasEffect;
  }


  /**
   * Holds candidate tables per vertex and edge variable and a table name per path variable.
   * Pruning replaces entries in these maps in place.
   */
  static class VariableTableBinding {

    final Map<QueryVertex, Set<String>> vertexTableMap;

    final Map<QueryEdge, Set<String>> edgeTableMap;

    final Map<QueryPath, String> pathTableMap;

    private VariableTableBinding(
        Map<QueryVertex, Set<String>> vertexTableMap,
        Map<QueryEdge, Set<String>> edgeTableMap,
        Map<QueryPath, String> pathTableMap
    ) {
      this.vertexTableMap = vertexTableMap;
      this.edgeTableMap = edgeTableMap;
      this.pathTableMap = pathTableMap;
    }

    /**
     * Every vertex and edge must have exactly one table, otherwise IllegalStateException is
     * thrown. Path variables are copied with whatever name they were bound to.
     */
    public Map<QueryVariable, String> flatten() {
      Map<QueryVariable, String> entityTables = new HashMap<>();
      for (QueryVertex vertex : vertexTableMap.keySet()) {
        Set<String> vertexTableNames = vertexTableMap.get(vertex);
        if (vertexTableNames.size() != 1) {
          throw new IllegalStateException();
        }
        entityTables.put(vertex, vertexTableNames.iterator().next());
      }

      for (QueryEdge edge : edgeTableMap.keySet()) {
        Set<String> edgeTableNames = edgeTableMap.get(edge);
        if (edgeTableNames.size() != 1) {
          throw new IllegalStateException();
        }
        entityTables.put(edge, edgeTableNames.iterator().next());
      }

      for (QueryPath path : pathTableMap.keySet()) {
        entityTables.put(path, pathTableMap.get(path));
      }

      return entityTables;
    }

    /*
     * Returns one binding per possible table of the given variable, in which that variable is
     * bound to just that table.
     */
    List<VariableTableBinding> splitAt(QueryVariable var) {
      // Anything that is not a vertex is treated as an edge. Path variables never reach this
      // method, because they always count as one candidate and are never split.
      if (var.getVariableType() == QueryVariable.VariableType.VERTEX) {
        final QueryVertex vertex = (QueryVertex) var;

        final Set<String> allOptions = vertexTableMap.get(vertex); // O(1)

        return allOptions.stream().map(
            chosenTable -> {
              // Each option gets fresh copies of all three maps, so later pruning in one branch
              // leaves its siblings untouched. The inner sets are shared, but pruning only ever
              // replaces them.
              final Map<QueryVertex, Set<String>> newVertexTableMaps = new HashMap<>(vertexTableMap);
              newVertexTableMaps.put(vertex, Collections.singleton(chosenTable));
              final Map<QueryEdge, Set<String>> newEdgeTableMaps = new HashMap<>(edgeTableMap);
              final Map<QueryPath, String> newPathTableMaps = new HashMap<>(pathTableMap);
              return new VariableTableBinding(newVertexTableMaps, newEdgeTableMaps,
                  newPathTableMaps);
            }
        ).collect(Collectors.toList());
      } else {
        final QueryEdge edge = (QueryEdge) var;

        final Set<String> allOptions = edgeTableMap.get(edge);

        return allOptions.stream().map(
            chosenTable -> {
              final Map<QueryVertex, Set<String>> newVertexTableMaps = new HashMap<>(vertexTableMap);
              final Map<QueryEdge, Set<String>> newEdgeTableMaps = new HashMap<>(edgeTableMap);
              newEdgeTableMaps.put(edge, Collections.singleton(chosenTable));
              final Map<QueryPath, String> newPathTableMaps = new HashMap<>(pathTableMap);
              return new VariableTableBinding(newVertexTableMaps, newEdgeTableMaps,
                  newPathTableMaps);
            }
        ).collect(Collectors.toList());
      }
    }

    /**
     * True when the binding contains at least one path variable.
     */
    public boolean hasPathTable() {
      return pathTableMap.size() > 0;
    }
  }

}
