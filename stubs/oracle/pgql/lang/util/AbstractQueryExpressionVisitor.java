// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.util;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Add;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Div;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Mul;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Sub;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.UMin;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstBoolean;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExtractExpression;
import oracle.pgql.lang.ir.QueryExpression.Function.Cast;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IfElse;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.InPredicate.InValueList;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.And;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Not;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Greater;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.GreaterEqual;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Less;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.LessEqual;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.NotEqual;
import oracle.pgql.lang.ir.QueryExpression.SimpleCase;
import oracle.pgql.lang.ir.QueryExpression.SubstringExpression;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryExpression.WhenThenExpression;

// Each expression's accept calls visit(this), so the most specific overload runs. By default every
// visit walks into the operands; subclasses override the visits they care about.
public abstract class AbstractQueryExpressionVisitor {

  private void walk(QueryExpression exp) {
    if (exp != null) {
      exp.accept(this);
    }
  }

  // base classes

  public void visit(Constant<?> constant) {
  }

  public void visit(UnaryExpression exp) {
    walk(exp.getExp());
  }

  public void visit(BinaryExpression exp) {
    walk(exp.getExp1());
    walk(exp.getExp2());
  }

  public void visit(AbstractAggregation aggregation) {
    walk(aggregation.getExp());
  }

  // leaves

  public void visit(ConstInteger constant) {
    visit((Constant<?>) constant);
  }

  public void visit(ConstString constant) {
    visit((Constant<?>) constant);
  }

  public void visit(ConstBoolean constant) {
    visit((Constant<?>) constant);
  }

  public void visit(VarRef varRef) {
  }

  public void visit(PropertyAccess propAccess) {
  }

  public void visit(BindVariable bindVariable) {
  }

  // operators

  public void visit(Sub exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Add exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Mul exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Div exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(UMin exp) {
    visit((UnaryExpression) exp);
  }

  public void visit(And exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Or exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Not exp) {
    visit((UnaryExpression) exp);
  }

  public void visit(Equal exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(NotEqual exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Greater exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(GreaterEqual exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(Less exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(LessEqual exp) {
    visit((BinaryExpression) exp);
  }

  public void visit(ConcatExpression exp) {
    visit((BinaryExpression) exp);
  }

  // functions and other expressions

  public void visit(Cast cast) {
    walk(cast.getExp());
  }

  public void visit(FunctionCall functionCall) {
    functionCall.getArgs().forEach(this::walk);
  }

  public void visit(ExtractExpression extract) {
    walk(extract.getExp());
  }

  public void visit(InPredicate inPredicate) {
    walk(inPredicate.getExp());
    walk(inPredicate.getInValueList());
  }

  public void visit(InValueList inValueList) {
    inValueList.getValues().forEach(this::walk);
  }

  public void visit(IsNull isNull) {
    walk(isNull.getExp());
  }

  public void visit(IfElse ifElse) {
    walk(ifElse.getExp1());
    walk(ifElse.getExp2());
    walk(ifElse.getExp3());
  }

  public void visit(SimpleCase simpleCase) {
    walk(simpleCase.getCaseOperand());
    for (WhenThenExpression whenThen : simpleCase.getWhenThenExps()) {
      walk(whenThen.getWhen());
      walk(whenThen.getThen());
    }
    walk(simpleCase.getElseExp());
  }

  public void visit(SubstringExpression substring) {
    walk(substring.getExp());
    walk(substring.getStartPosition());
    walk(substring.getStringLength());
  }

  // aggregations

  public void visit(AggrCount aggregation) {
    visit((AbstractAggregation) aggregation);
  }

  public void visit(AggrMin aggregation) {
    visit((AbstractAggregation) aggregation);
  }

  public void visit(AggrMax aggregation) {
    visit((AbstractAggregation) aggregation);
  }

  public void visit(AggrSum aggregation) {
    visit((AbstractAggregation) aggregation);
  }

  public void visit(AggrAvg aggregation) {
    visit((AbstractAggregation) aggregation);
  }

  public void visit(AggrArrayAgg aggregation) {
    visit((AbstractAggregation) aggregation);
  }

  public void visit(AggrListagg aggregation) {
    visit((AbstractAggregation) aggregation);
  }
}
