// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public class ExpAsVar extends QueryVariable {

  private final QueryExpression exp;

  public ExpAsVar(QueryExpression exp, String name, boolean anonymous) {
    super(name, anonymous);
    this.exp = exp;
  }

  public QueryExpression getExp() {
    return exp;
  }

  @Override
  public VariableType getVariableType() {
    return VariableType.EXP_AS_VAR;
  }
}
