// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public final class PgqlUtils {

  private PgqlUtils() {
  }

  // Bare when it matches [A-Z][A-Z0-9_]*, else in double quotes with " doubled.
  public static String printIdentifier(String identifier) {
    if (identifier.matches("[A-Z][A-Z0-9_]*")) {
      return identifier;
    }
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  public static String printLiteral(String literal) {
    return "'" + literal.replace("'", "''") + "'";
  }

  // The variables of the VarRef and PropertyAccess nodes in exp, in the order they are found.
  public static Set<QueryVariable> getVariables(QueryExpression exp) {
    Set<QueryVariable> variables = new LinkedHashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(VarRef varRef) {
        variables.add(varRef.getVariable());
      }

      @Override
      public void visit(PropertyAccess propAccess) {
        variables.add(propAccess.getVariable());
      }
    });
    return variables;
  }
}
