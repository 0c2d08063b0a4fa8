package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * The SQL NULL that stands for a property that an element's table lacks. ExpressionTranslator
 * accepts it as the one SCALAR_SUBQUERY that prints as null.
 */
public class NullExpression implements QueryExpression {

  @Override
  public ExpressionType getExpType() {
    return ExpressionType.SCALAR_SUBQUERY;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
  }

  @Override
  public String toString() {
    return "null";
  }
}
