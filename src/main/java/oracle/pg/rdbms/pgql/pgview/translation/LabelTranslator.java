/*
 * For each vertex and connection of a graph pattern or path, computes the set of labels it may
 * have. The set starts as every label the metadata connector lists for that kind and is then
 * intersected with the labels of each label expression among the constraints. The pattern and path
 * entry points differ only in where they take vertices, connections and constraints from. The
 * recognition rule in getLabelVariable is shared with isLabelExpression, so constraints it accepts
 * are exactly the ones that narrow labels.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Binds each query variable to the labels that it can have. A label expression is has_label(x,
 * 'L') on a variable, or an OR of label expressions on the same variable.
 */
public class LabelTranslator {

  static Map<QueryVariable, Set<String>> generateVariableLabelMap(GraphPattern graphPattern,
      MetadataConnector metadataConnector) {
    return generateVariableLabelMap(graphPattern.getVertices(), graphPattern.getConnections(),
        graphPattern.getConstraints(), metadataConnector);
  }

  static Map<QueryVariable, Set<String>> generateVariableLabelMap(QueryPath queryPath,
      MetadataConnector metadataConnector) {
    return generateVariableLabelMap(queryPath.getVertices(), queryPath.getConnections(),
        queryPath.getConstraints(), metadataConnector);
  }

  /**
   * A vertex or edge gets all labels of its kind, narrowed by each of its label expressions; a
   * path gets no labels.
   */
  private static Map<QueryVariable, Set<String>> generateVariableLabelMap(Iterable<QueryVertex> vertices,
      Iterable<VertexPairConnection> connections, Set<QueryExpression> constraints,
      MetadataConnector metadataConnector) {
    Map<QueryVariable, Set<String>> variableLabelMap = new HashMap<>();
    // Each variable gets a fresh set, so retainAll does not change the connector's sets or another
    // variable's set.
    vertices.forEach(vertex -> variableLabelMap.put(vertex, new HashSet<>(metadataConnector.getAllVertexLabels())));
    // A connection that is not an edge, such as a path, starts with an empty set and stays empty.
    connections.forEach(connection -> variableLabelMap.put(connection,
        connection.getVariableType() == QueryVariable.VariableType.EDGE
            ? new HashSet<>(metadataConnector.getAllEdgeLabels())
            : new HashSet<>()));
    for (QueryExpression constraint : constraints) {
      QueryVariable variable = getLabelVariable(constraint);
      // Label expressions on variables that are not in this pattern or path are skipped.
      if (variable != null && variableLabelMap.containsKey(variable)) {
        Set<String> labels = new HashSet<>();
        collectLabels(constraint, labels);
        // Several label expressions on one variable intersect: has_label(x,'A') OR
        // has_label(x,'B') leaves {A, B}, and a further has_label(x,'B') leaves {B}. A label that
        // the metadata does not know leaves an empty set.
        variableLabelMap.get(variable).retainAll(labels);
      }
    }
    return variableLabelMap;
  }

  static boolean isLabelExpression(QueryExpression exp) {
    return getLabelVariable(exp) != null;
  }

  /**
   * The variable of a label expression, or null when the expression is none.
   */
  private static QueryVariable getLabelVariable(QueryExpression exp) {
    if (exp.getExpType() == ExpressionType.OR) {
      Or or = (Or) exp;
      QueryVariable variable = getLabelVariable(or.getExp1());
      // Both sides must name the very same variable object, so has_label(a,'A') OR
      // has_label(b,'B') is not a label expression.
      return variable != null && variable == getLabelVariable(or.getExp2()) ? variable : null;
    }
    if (exp.getExpType() == ExpressionType.FUNCTION_CALL) {
      FunctionCall functionCall = (FunctionCall) exp;
      List<QueryExpression> args = functionCall.getArgs();
      // Only an unqualified has_label, matched case-insensitively, with exactly a variable
      // reference and a string constant as arguments qualifies.
      if (functionCall.getSchemaName() == null && functionCall.getPackageName() == null
          && functionCall.getFunctionName().equalsIgnoreCase("has_label") && args.size() == 2
          && args.get(0).getExpType() == ExpressionType.VARREF && args.get(1).getExpType() == ExpressionType.STRING) {
        return ((VarRef) args.get(0)).getVariable();
      }
    }
    return null;
  }

  private static void collectLabels(QueryExpression labelExpression, Set<String> labels) {
    if (labelExpression.getExpType() == ExpressionType.OR) {
      collectLabels(((Or) labelExpression).getExp1(), labels);
      collectLabels(((Or) labelExpression).getExp2(), labels);
    } else {
      // These casts hold because collectLabels is only called on expressions that getLabelVariable
      // accepted.
      labels.add(((ConstString) ((FunctionCall) labelExpression).getArgs().get(1)).getValue());
    }
  }
}
