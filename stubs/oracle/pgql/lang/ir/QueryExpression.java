// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

import static oracle.pgql.lang.ir.PgqlUtils.printIdentifier;
import static oracle.pgql.lang.ir.PgqlUtils.printLiteral;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

// toString() of every expression prints it in query syntax.
public interface QueryExpression {

  enum ExpressionType {
    INTEGER, DECIMAL, STRING, BOOLEAN, DATE, TIME, TIMESTAMP, TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE,
    SUB, ADD, MUL, DIV, MOD, UMIN, AND, OR, NOT,
    EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, CONCAT,
    AGGR_COUNT, AGGR_MIN, AGGR_MAX, AGGR_SUM, AGGR_AVG, AGGR_ARRAY_AGG, AGGR_LISTAGG,
    VARREF, BIND_VARIABLE, STAR, SCALAR_SUBQUERY, EXISTS, PROP_ACCESS, CAST, FUNCTION_CALL,
    EXTRACT_EXPRESSION, IN_EXPRESSION, IN_VALUE_LIST, IS_NULL, IF_ELSE, SIMPLE_CASE, SUBSTRING
  }

  ExpressionType getExpType();

  void accept(AbstractQueryExpressionVisitor visitor);

  private static String join(List<QueryExpression> exps) {
    return exps.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }

  // ---- constants ----

  abstract class Constant<T> implements QueryExpression {
    private final ExpressionType type;
    private final T value;

    protected Constant(ExpressionType type, T value) {
      this.type = type;
      this.value = value;
    }

    public T getValue() {
      return value;
    }

    @Override
    public ExpressionType getExpType() {
      return type;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    public static class ConstInteger extends Constant<Long> {
      public ConstInteger(long value) {
        super(ExpressionType.INTEGER, value);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    public static class ConstString extends Constant<String> {
      public ConstString(String value) {
        super(ExpressionType.STRING, value);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

      @Override
      public String toString() {
        return printLiteral(getValue());
      }
    }

    public static class ConstBoolean extends Constant<Boolean> {
      public ConstBoolean(boolean value) {
        super(ExpressionType.BOOLEAN, value);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }
  }

  // ---- variables and bind variables ----

  class VarRef implements QueryExpression {
    private QueryVariable variable;

    public VarRef(QueryVariable variable) {
      this.variable = variable;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    public void setVariable(QueryVariable variable) {
      this.variable = variable;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.VARREF;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return printIdentifier(variable.getName());
    }
  }

  class PropertyAccess implements QueryExpression {
    private QueryVariable variable;
    private final String propertyName;

    public PropertyAccess(QueryVariable variable, String propertyName) {
      this.variable = variable;
      this.propertyName = propertyName;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    public void setVariable(QueryVariable variable) {
      this.variable = variable;
    }

    public String getPropertyName() {
      return propertyName;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.PROP_ACCESS;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof PropertyAccess)) {
        return false;
      }
      PropertyAccess other = (PropertyAccess) o;
      return Objects.equals(variable, other.variable) && Objects.equals(propertyName, other.propertyName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(variable, propertyName);
    }

    @Override
    public String toString() {
      return printIdentifier(variable.getName()) + "." + printIdentifier(propertyName);
    }
  }

  class BindVariable implements QueryExpression {
    private final int parameterIndex;

    // 1-based position of the bind variable in the query
    public BindVariable(int parameterIndex) {
      this.parameterIndex = parameterIndex;
    }

    public int getParameterIndex() {
      return parameterIndex;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.BIND_VARIABLE;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return "?";
    }
  }

  // ---- unary and binary operators ----

  abstract class UnaryExpression implements QueryExpression {
    private final ExpressionType type;
    private final String operator;
    private final QueryExpression exp;

    protected UnaryExpression(ExpressionType type, String operator, QueryExpression exp) {
      this.type = type;
      this.operator = operator;
      this.exp = exp;
    }

    public QueryExpression getExp() {
      return exp;
    }

    @Override
    public ExpressionType getExpType() {
      return type;
    }

    @Override
    public String toString() {
      return operator + exp;
    }
  }

  abstract class BinaryExpression implements QueryExpression {
    private final ExpressionType type;
    private final String operator;
    private QueryExpression exp1;
    private QueryExpression exp2;

    protected BinaryExpression(ExpressionType type, String operator, QueryExpression exp1, QueryExpression exp2) {
      this.type = type;
      this.operator = operator;
      this.exp1 = exp1;
      this.exp2 = exp2;
    }

    public QueryExpression getExp1() {
      return exp1;
    }

    public QueryExpression getExp2() {
      return exp2;
    }

    public void setExp1(QueryExpression exp1) {
      this.exp1 = exp1;
    }

    public void setExp2(QueryExpression exp2) {
      this.exp2 = exp2;
    }

    @Override
    public ExpressionType getExpType() {
      return type;
    }

    @Override
    public String toString() {
      return "(" + exp1 + " " + operator + " " + exp2 + ")";
    }
  }

  /**
   * Unlike the library, which also has a Mod class for the % operator in this group, this stub
   * defines no class for it, though MOD is listed in ExpressionType.
   */
  interface ArithmeticExpression {

    class Sub extends BinaryExpression {
      public Sub(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.SUB, "-", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Add extends BinaryExpression {
      public Add(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.ADD, "+", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Mul extends BinaryExpression {
      public Mul(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.MUL, "*", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Div extends BinaryExpression {
      public Div(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.DIV, "/", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class UMin extends UnaryExpression {
      public UMin(QueryExpression exp) {
        super(ExpressionType.UMIN, "-", exp);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }
  }

  interface LogicalExpression {

    class And extends BinaryExpression {
      public And(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.AND, "AND", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Or extends BinaryExpression {
      public Or(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.OR, "OR", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Not extends UnaryExpression {
      public Not(QueryExpression exp) {
        super(ExpressionType.NOT, "NOT ", exp);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }
  }

  interface RelationalExpression {

    class Equal extends BinaryExpression {
      public Equal(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.EQUAL, "=", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class NotEqual extends BinaryExpression {
      public NotEqual(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.NOT_EQUAL, "<>", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Greater extends BinaryExpression {
      public Greater(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.GREATER, ">", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class GreaterEqual extends BinaryExpression {
      public GreaterEqual(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.GREATER_EQUAL, ">=", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class Less extends BinaryExpression {
      public Less(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.LESS, "<", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class LessEqual extends BinaryExpression {
      public LessEqual(QueryExpression exp1, QueryExpression exp2) {
        super(ExpressionType.LESS_EQUAL, "<=", exp1, exp2);
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }
  }

  class ConcatExpression extends BinaryExpression {
    public ConcatExpression(QueryExpression exp1, QueryExpression exp2) {
      super(ExpressionType.CONCAT, "||", exp1, exp2);
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
  }

  // ---- functions ----

  interface Function {

    class Cast implements QueryExpression {
      private final QueryExpression exp;
      private final String targetTypeName;

      public Cast(QueryExpression exp, String targetTypeName) {
        this.exp = exp;
        this.targetTypeName = targetTypeName;
      }

      public QueryExpression getExp() {
        return exp;
      }

      public String getTargetTypeName() {
        return targetTypeName;
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.CAST;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

      @Override
      public String toString() {
        return "CAST(" + exp + " AS " + targetTypeName + ")";
      }
    }
  }

  class FunctionCall implements QueryExpression {
    private final String schemaName;
    private final String packageName;
    private final String functionName;
    private final List<QueryExpression> args;

    public FunctionCall(String functionName, List<QueryExpression> args) {
      this(null, null, functionName, args);
    }

    public FunctionCall(String packageName, String functionName, List<QueryExpression> args) {
      this(null, packageName, functionName, args);
    }

    public FunctionCall(String schemaName, String packageName, String functionName, List<QueryExpression> args) {
      this.schemaName = schemaName;
      this.packageName = packageName;
      this.functionName = functionName;
      this.args = args;
    }

    public String getSchemaName() {
      return schemaName;
    }

    public String getPackageName() {
      return packageName;
    }

    public String getFunctionName() {
      return functionName;
    }

    public List<QueryExpression> getArgs() {
      return args;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.FUNCTION_CALL;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return (schemaName == null ? "" : schemaName + ".") + (packageName == null ? "" : packageName + ".")
          + functionName + "(" + join(args) + ")";
    }
  }

  class ExtractExpression implements QueryExpression {

    public enum ExtractField {
      YEAR, MONTH, DAY, HOUR, MINUTE, SECOND
    }

    private final ExtractField field;
    private final QueryExpression exp;

    public ExtractExpression(ExtractField field, QueryExpression exp) {
      this.field = field;
      this.exp = exp;
    }

    public ExtractField getField() {
      return field;
    }

    public QueryExpression getExp() {
      return exp;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.EXTRACT_EXPRESSION;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return "EXTRACT(" + field + " FROM " + exp + ")";
    }
  }

  class InPredicate implements QueryExpression {
    private final QueryExpression exp;
    private final QueryExpression inValueList;

    public InPredicate(QueryExpression exp, QueryExpression inValueList) {
      this.exp = exp;
      this.inValueList = inValueList;
    }

    public QueryExpression getExp() {
      return exp;
    }

    public QueryExpression getInValueList() {
      return inValueList;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.IN_EXPRESSION;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return exp + " IN " + inValueList;
    }

    public static class InValueList implements QueryExpression {
      private final List<QueryExpression> values;

      public InValueList(List<QueryExpression> values) {
        this.values = values;
      }

      public List<QueryExpression> getValues() {
        return values;
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.IN_VALUE_LIST;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

      @Override
      public String toString() {
        return "(" + join(values) + ")";
      }
    }
  }

  class IsNull implements QueryExpression {
    private final QueryExpression exp;

    public IsNull(QueryExpression exp) {
      this.exp = exp;
    }

    public QueryExpression getExp() {
      return exp;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.IS_NULL;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return exp + " IS NULL";
    }
  }

  // ---- CASE ----

  class IfElse implements QueryExpression {
    private final QueryExpression exp1;
    private final QueryExpression exp2;
    private final QueryExpression exp3;

    // exp3 (the ELSE branch) may be null
    public IfElse(QueryExpression exp1, QueryExpression exp2, QueryExpression exp3) {
      this.exp1 = exp1;
      this.exp2 = exp2;
      this.exp3 = exp3;
    }

    public QueryExpression getExp1() {
      return exp1;
    }

    public QueryExpression getExp2() {
      return exp2;
    }

    public QueryExpression getExp3() {
      return exp3;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.IF_ELSE;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return "CASE WHEN " + exp1 + " THEN " + exp2 + (exp3 == null ? "" : " ELSE " + exp3) + " END";
    }
  }

  // A holder for one WHEN ... THEN ... branch, not an expression.
  class WhenThenExpression {
    private final QueryExpression when;
    private final QueryExpression then;

    public WhenThenExpression(QueryExpression when, QueryExpression then) {
      this.when = when;
      this.then = then;
    }

    public QueryExpression getWhen() {
      return when;
    }

    public QueryExpression getThen() {
      return then;
    }

    @Override
    public String toString() {
      return "WHEN " + when + " THEN " + then;
    }
  }

  class SimpleCase implements QueryExpression {
    private final QueryExpression caseOperand;
    private final List<WhenThenExpression> whenThenExps;
    private final QueryExpression elseExp;
    private final IfElse ifElseRepresentation;

    // elseExp may be null
    public SimpleCase(QueryExpression caseOperand, List<WhenThenExpression> whenThenExps, QueryExpression elseExp,
        IfElse ifElseRepresentation) {
      this.caseOperand = caseOperand;
      this.whenThenExps = whenThenExps;
      this.elseExp = elseExp;
      this.ifElseRepresentation = ifElseRepresentation;
    }

    public QueryExpression getCaseOperand() {
      return caseOperand;
    }

    public List<WhenThenExpression> getWhenThenExps() {
      return whenThenExps;
    }

    public QueryExpression getElseExp() {
      return elseExp;
    }

    public IfElse getIfElseRepresentation() {
      return ifElseRepresentation;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.SIMPLE_CASE;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("CASE ").append(caseOperand);
      whenThenExps.forEach(whenThen -> sb.append(' ').append(whenThen));
      if (elseExp != null) {
        sb.append(" ELSE ").append(elseExp);
      }
      return sb.append(" END").toString();
    }
  }

  class SubstringExpression implements QueryExpression {
    private final QueryExpression exp;
    private final QueryExpression startPosition;
    private final QueryExpression stringLength;

    // stringLength may be null
    public SubstringExpression(QueryExpression exp, QueryExpression startPosition, QueryExpression stringLength) {
      this.exp = exp;
      this.startPosition = startPosition;
      this.stringLength = stringLength;
    }

    public QueryExpression getExp() {
      return exp;
    }

    public QueryExpression getStartPosition() {
      return startPosition;
    }

    public QueryExpression getStringLength() {
      return stringLength;
    }

    @Override
    public ExpressionType getExpType() {
      return ExpressionType.SUBSTRING;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

    @Override
    public String toString() {
      return "SUBSTRING(" + exp + " FROM " + startPosition + (stringLength == null ? "" : " FOR " + stringLength)
          + ")";
    }
  }

  // ---- aggregations (equals/hashCode stay identity: callers key maps by the instance) ----

  interface Aggregation extends QueryExpression {

    abstract class AbstractAggregation implements Aggregation {
      private final boolean distinct;
      private final QueryExpression exp;

      protected AbstractAggregation(boolean distinct, QueryExpression exp) {
        this.distinct = distinct;
        this.exp = exp;
      }

      public boolean isDistinct() {
        return distinct;
      }

      public QueryExpression getExp() {
        return exp;
      }

      // e.g. COUNT(DISTINCT x); the name is the type's name without AGGR_
      @Override
      public String toString() {
        return getExpType().name().substring("AGGR_".length()) + "(" + (distinct ? "DISTINCT " : "") + exp + ")";
      }
    }

    class AggrCount extends AbstractAggregation {
      public AggrCount(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_COUNT;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class AggrMin extends AbstractAggregation {
      public AggrMin(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_MIN;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class AggrMax extends AbstractAggregation {
      public AggrMax(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_MAX;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class AggrSum extends AbstractAggregation {
      public AggrSum(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_SUM;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class AggrAvg extends AbstractAggregation {
      public AggrAvg(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_AVG;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class AggrArrayAgg extends AbstractAggregation {
      public AggrArrayAgg(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_ARRAY_AGG;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }
    }

    class AggrListagg extends AbstractAggregation {
      private final String separator;

      public AggrListagg(boolean distinct, QueryExpression exp, String separator) {
        super(distinct, exp);
        this.separator = separator;
      }

      public String getSeparator() {
        return separator;
      }

      @Override
      public ExpressionType getExpType() {
        return ExpressionType.AGGR_LISTAGG;
      }

      @Override
      public void accept(AbstractQueryExpressionVisitor visitor) { visitor.visit(this); }

      // LISTAGG(x, ';'); the separator is left out when empty
      @Override
      public String toString() {
        return "LISTAGG(" + (isDistinct() ? "DISTINCT " : "") + getExp()
            + (separator == null || separator.isEmpty() ? "" : ", " + printLiteral(separator)) + ")";
      }
    }
  }
}
