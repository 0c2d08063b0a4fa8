package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Expands any-directed edges into directed ones. A pattern variant is a pair of its connections
 * and a map from the name of each replaced edge to its directed replacement.
 */
public class AnyDirectedEdgeExtender {

  private final Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension;

  public AnyDirectedEdgeExtender(Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension) {
    this.extension = extension;
  }

  /**
   * Returns the variant alone when none of its edges is any-directed. Otherwise the first such
   * edge is replaced in place, once by an edge from its source to its destination and once the
   * other way round, and both variants are expanded further.
   */
  static List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendAnyDirectedEdges(
      Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension) {
    List<VertexPairConnection> connections = extension.first;
    for (int i = 0; i < connections.size(); i++) {
      if (connections.get(i).getVariableType() == QueryVariable.VariableType.EDGE
          && !((QueryEdge) connections.get(i)).isDirected()) {
        QueryEdge edge = (QueryEdge) connections.get(i);
        List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extensions = new ArrayList<>();
        extensions.addAll(extendAnyDirectedEdges(
            replace(extension, i, new QueryEdge(edge.getName(), edge.isAnonymous(), edge.getSrc(), edge.getDst(), true))));
        extensions.addAll(extendAnyDirectedEdges(
            replace(extension, i, new QueryEdge(edge.getName(), edge.isAnonymous(), edge.getDst(), edge.getSrc(), true))));
        return extensions;
      }
    }
    List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extensions = new ArrayList<>();
    extensions.add(extension);
    return extensions;
  }

  private static Pair<List<VertexPairConnection>, Map<String, QueryEdge>> replace(
      Pair<List<VertexPairConnection>, Map<String, QueryEdge>> extension, int position, QueryEdge directedEdge) {
    List<VertexPairConnection> connections = new ArrayList<>(extension.first);
    connections.set(position, directedEdge);
    Map<String, QueryEdge> replacedEdges = new HashMap<>(extension.second);
    replacedEdges.put(directedEdge.getName(), directedEdge);
    return new Pair<>(connections, replacedEdges);
  }

  /**
   * Gives the pattern this variant's connections and points the constraints and sub-select
   * elements at its edges.
   */
  void replaceExtendedEdges(GraphPattern graphPattern, List<ExpAsVar> subSelectElems) {
    graphPattern.setConnections(new LinkedHashSet<>(extension.first));
    replaceEdgeReferences(graphPattern.getConstraints(), subSelectElems);
  }

  void replaceExtendedEdges(QueryPath queryPath, List<ExpAsVar> subSelectElems) {
    queryPath.setConnections(new ArrayList<>(extension.first));
    replaceEdgeReferences(queryPath.getConstraints(), subSelectElems);
  }

  private void replaceEdgeReferences(Set<QueryExpression> constraints, List<ExpAsVar> subSelectElems) {
    AbstractQueryExpressionVisitor replacer = new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(VarRef varRef) {
        varRef.setVariable(replacement(varRef.getVariable()));
      }

      @Override
      public void visit(PropertyAccess propertyAccess) {
        propertyAccess.setVariable(replacement(propertyAccess.getVariable()));
      }
    };
    constraints.forEach(constraint -> constraint.accept(replacer));
    subSelectElems.forEach(element -> element.getExp().accept(replacer));
  }

  private QueryVariable replacement(QueryVariable variable) {
    if (variable.getVariableType() == QueryVariable.VariableType.EDGE) {
      return extension.second.getOrDefault(variable.getName(), (QueryEdge) variable);
    }
    return variable;
  }
}
