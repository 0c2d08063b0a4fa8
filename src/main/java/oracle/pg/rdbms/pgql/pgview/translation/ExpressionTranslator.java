/*
 * Turns PGQL expression trees into Oracle SQL in two ways: translateQueryExpression renders an
 * expression as SQL text, and translateForSubSelect rebuilds it as new PGQL IR in which variable,
 * property, id and label references are resolved against underlying tables through a
 * variable-to-table map and a MetadataConnector. Both dispatch on the expression type and recurse
 * into operands. Both throw UnsupportedOperationException for types they do not handle.
 * Aggregations listed in a pathAggregations map are handled separately in both passes: the IR pass
 * turns them into exp_path property accesses or keeps them, and the text pass renders them as
 * scalar subqueries over xmltable. The escape helpers build DECODE, REGEXP and REPLACE calls so
 * that string key values can be joined into comma-separated element identifiers without ambiguity.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static java.util.stream.Collectors.toList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pg.rdbms.pgql.pgview.translation.expression.NullExpression;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.ExtractExpression;
import oracle.pgql.lang.ir.QueryExpression.Function.Cast;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IfElse;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryExpression.SimpleCase;
import oracle.pgql.lang.ir.QueryExpression.SubstringExpression;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryExpression.WhenThenExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;

/**
 * Translate expressions either to SQL or SubSelect IR.
 */
class ExpressionTranslator
{

  /**
   * Function names used when building IR function calls, and compared against the lowercased
   * function name when deciding whether a call is emitted verbatim in WHERE mode.
   */
  static final String DECODE = "DECODE";
  static final String MOD = "MOD";
  static final String REGEXP_INSTR = "REGEXP_INSTR";
  static final String REGEXP_REPLACE = "REGEXP_REPLACE";
  static final String REPLACE = "REPLACE";

  /**
   * Flags for the SQL text pass. The same instance is passed down the whole recursion and may be
   * changed temporarily by translateAggregate, so it must not be shared between concurrent
   * translations.
   */
  static class QueryExpTransOptions
  {
    /**
     * When true, property accesses and unqualified id/label calls are wrapped in MAX(...).
     * translateAggregate turns this off while it translates an aggregate's own argument.
     */
    boolean addAggregate;
    /**
     * When true, a reference to an expression-as-variable becomes its quoted alias name instead of
     * the inlined expression.
     */
    boolean useAlias;
    /**
     * When true, property accesses are emitted through their IR toString without quoting or MAX
     * wrapping. Path aggregates then read from the path's exp_path property.
     */
    boolean forWhere;
    /**
     * Keys are aggregations that run over a path. The values supply the path variable, the element
     * number inside the XML, and the data type. Callers must pass a non-null map, because
     * translateAggregate calls containsKey without checking for null.
     */
    Map<Aggregation, PathAggregateInfo> pathAggregations;

    public QueryExpTransOptions(boolean addAggregate, boolean useAlias, boolean forWhere,
        Map<Aggregation, PathAggregateInfo> pathAggregations)
    {
      this.addAggregate = addAggregate;
      this.useAlias = useAlias;
      this.forWhere = forWhere;
      this.pathAggregations = pathAggregations;
    }
  }

  /**
   * Translates a PGQL expression to SQL.
   * @param queryExpression the pgql expression to be translated
   * @param transOptions holds flags related to translating a query expression
   * @return a translation of queryExpression in SQL
   */
  static String translateQueryExpression(QueryExpression queryExpression,
      QueryExpTransOptions transOptions)
  {

    // Each case below either returns SQL text or breaks out to the final throw. SCALAR_SUBQUERY,
    // AGGR_ARRAY_AGG, EXISTS and any type not listed break out and reach that throw.
    QueryExpression.ExpressionType type = queryExpression.getExpType();

    switch (type)
    {
    // Literals rely on the IR's toString to produce SQL-compatible literal syntax.
    case INTEGER:
    case DECIMAL:
    case STRING:
    case BOOLEAN:
    case DATE:
    case TIME:
    case TIMESTAMP:
      return queryExpression.toString();
    // Every "Z" in the printed literal is replaced, so a literal ending in Z (UTC) ends in +00:00
    // instead.
    case TIME_WITH_TIMEZONE:
    case TIMESTAMP_WITH_TIMEZONE:
      return queryExpression.toString().replace("Z", "+00:00");
    case SUB:
      return translateBinaryExpression((BinaryExpression) queryExpression, "-", transOptions);
    case ADD:
      return translateBinaryExpression((BinaryExpression) queryExpression, "+", transOptions);
    case MUL:
      return translateBinaryExpression((BinaryExpression) queryExpression, "*", transOptions);
    case DIV:
      return translateBinaryExpression((BinaryExpression) queryExpression, "/", transOptions);
    // MOD has no infix operator in this SQL dialect, so it becomes a function call. For example, a
    // % 3 becomes MOD(a, 3).
    case MOD:
      BinaryExpression binaryExpression = (BinaryExpression) queryExpression;
      String translatedExp1 =
          translateQueryExpression(binaryExpression.getExp1(), transOptions);
      String translatedExp2 =
          translateQueryExpression(binaryExpression.getExp2(), transOptions);
      return "MOD(" + translatedExp1 + ", " + translatedExp2 + ")";
    // Binary operators are always parenthesised by translateBinaryExpression. Nested logic
    // therefore keeps the tree's grouping regardless of SQL precedence.
    case AND:
      return translateBinaryExpression((BinaryExpression) queryExpression, "AND", transOptions);
    case OR:
      return translateBinaryExpression((BinaryExpression) queryExpression, "OR", transOptions);
    case EQUAL:
      return translateBinaryExpression((BinaryExpression) queryExpression, "=", transOptions);
    case NOT_EQUAL:
      return translateBinaryExpression((BinaryExpression) queryExpression, "<>", transOptions);
    case GREATER:
      return translateBinaryExpression((BinaryExpression) queryExpression, ">", transOptions);
    case GREATER_EQUAL:
      return translateBinaryExpression((BinaryExpression) queryExpression, ">=", transOptions);
    case LESS:
      return translateBinaryExpression((BinaryExpression) queryExpression, "<", transOptions);
    case LESS_EQUAL:
      return translateBinaryExpression((BinaryExpression) queryExpression, "<=", transOptions);
    case CONCAT:
      return translateBinaryExpression((BinaryExpression) queryExpression, "||", transOptions);
    // The operand is wrapped in parentheses so that, for example, -(a - b) does not become -a - b.
    case UMIN:
      UnaryExpression unaryExpression = (UnaryExpression) queryExpression;
      return "-(" + translateQueryExpression(unaryExpression.getExp(), transOptions) + ")";
    case NOT:
      unaryExpression = (UnaryExpression) queryExpression;
      return "NOT(" + translateQueryExpression(unaryExpression.getExp(), transOptions) + ")";
    // Plain aggregates pass an empty separator, so getAggregateTranslation adds no second
    // argument.
    case AGGR_COUNT:
      return translateAggregate((AbstractAggregation) queryExpression, "COUNT", "", transOptions);
    case AGGR_MIN:
      return translateAggregate((AbstractAggregation) queryExpression, "MIN", "", transOptions);
    case AGGR_MAX:
      return translateAggregate((AbstractAggregation) queryExpression, "MAX", "", transOptions);
    case AGGR_SUM:
      return translateAggregate((AbstractAggregation) queryExpression, "SUM", "", transOptions);
    case AGGR_AVG:
      return translateAggregate((AbstractAggregation) queryExpression, "AVG", "", transOptions);
    case AGGR_LISTAGG:
      AggrListagg listagg = (AggrListagg) queryExpression;
      return translateAggregate(listagg, "LISTAGG", listagg.getSeparator(), transOptions);
    // Anonymous variables and vertex or edge variables are emitted as quoted identifiers built
    // from the reference's printed form.
    case VARREF:
      QueryVariable variable = ((QueryExpression.VarRef) queryExpression).getVariable();
      if (variable.isAnonymous())
      {
        return PgqlUtils.escapeAndEnquoteIdentifier(queryExpression.toString());
      }
      switch (variable.getVariableType())
      {
      // With useAlias, the alias defined in the SELECT list is referenced. Otherwise the aliased
      // expression is translated again in place, with the same options.
      case EXP_AS_VAR:
        if (transOptions.useAlias)
        {
          return PgqlUtils.escapeAndEnquoteIdentifier(variable.getName());
        }
        return translateQueryExpression(((ExpAsVar) variable).getExp(), transOptions);
      case VERTEX:
      case EDGE:
        return PgqlUtils.escapeAndEnquoteIdentifier(queryExpression.toString());
      // Only expression-as-variable, vertex and edge references can be projected. Any other
      // variable type is rejected.
      default:
        throw new IllegalArgumentException(
            "Cannot project variable of type " + variable.getVariableType());
      }
    case BIND_VARIABLE:
      BindVariable bv = (BindVariable) queryExpression;
      // Bind variables are replaced by the encoding that BindValueInfo produces, not by their
      // value.
      return BindValueInfo.getBvEncoding(bv);
    case STAR:
      return "*";
    // Only a subquery that prints as "null" is supported; it is emitted as SQL null. Any other
    // scalar subquery falls through to the throw.
    case SCALAR_SUBQUERY:
      if ("null".equals(queryExpression.toString()))
        return "null";
      break;
    case PROP_ACCESS:
      // In WHERE mode, the property access is printed as it stands, without quoting or MAX.
      if (transOptions.forWhere)
        return queryExpression.toString();
      // The printed property access is quoted as a single identifier, so it names a column such as
      // an inner select's "n.name" alias.
      return aggregateIfRequired(
          PgqlUtils.escapeAndEnquoteIdentifier(queryExpression.toString()), transOptions.addAggregate);
    case CAST:
      Cast cast = (Cast) queryExpression;
      translatedExp1 =
          translateQueryExpression(cast.getExp(), transOptions);
      // Adapts the PGQL type spelling to SQL. For example, TIMESTAMP WITH TIMEZONE becomes
      // TIMESTAMP WITH TIME ZONE.
      final String targetTypeName =
          cast.getTargetTypeName().replace("TIMEZONE", "TIME ZONE");
      return "CAST(" + translatedExp1 + " AS " + targetTypeName + ")";
    case FUNCTION_CALL:
      FunctionCall functionCall = (FunctionCall) queryExpression;
      String schemaName = functionCall.getSchemaName();
      String packageName = functionCall.getPackageName();
      // The name is lowercased only for comparing against built-in names. The emitted call keeps
      // the original spelling from getFunctionName.
      final String functionName = functionCall.getFunctionName().toLowerCase();
      // Arguments are translated eagerly for every call, even when a branch below ignores them.
      List<String> translatedArgs = functionCall.getArgs().stream()
          .map(x -> translateQueryExpression(x, transOptions)).collect(toList());
      if (schemaName == null)
      {
        if (packageName == null)
        {
          // id(x) and label(x) refer to a column whose name is the call's printed form. Like
          // property accesses, they get MAX when aggregation is required.
          if (functionName.equals("id"))
          {
            return aggregateIfRequired(
                PgqlUtils.escapeAndEnquoteIdentifier(functionCall.toString()), transOptions.addAggregate);
          }
          if (functionName.equals("label"))
          {
            return aggregateIfRequired(
                PgqlUtils.escapeAndEnquoteIdentifier(functionCall.toString()), transOptions.addAggregate);
          }
          // has_label(x, l) becomes (label-column = translated l), reusing the label branch above
          // through a synthetic label(x) call.
          if (functionName.equals("has_label"))
          {
            translatedExp1 = translateQueryExpression(
                new FunctionCall("label", Collections.singletonList(functionCall.getArgs().get(0))),
                transOptions);
            translatedExp2 = translateQueryExpression(functionCall.getArgs().get(1), transOptions);
            return "(" + translatedExp1 + " = " + translatedExp2 + ")";
          }
          // REGEXP_INSTR returns the 1-based match position, or 0 when there is no match. A
          // positive result therefore means the pattern matched.
          if (functionName.equals("java_regexp_like"))
          {
            return REGEXP_INSTR + "(" + translatedArgs.get(0) + ", " + translatedArgs.get(1) + ") > 0";
          }
          // Compares every pair of arguments. For example, a, b and c give ((a <> b) AND (a <> c)
          // AND (b <> c)), which is n(n-1)/2 comparisons for n arguments.
          if (functionName.equals("all_different"))
          {
            if (translatedArgs.size() < 2)
            {
              // no need to check for all_different if list contains fewer than two entries
              return "1 = 1";
            }
            else
            {
              StringBuilder translatedExp = new StringBuilder("(");
              boolean appendAnd = false;
              for (int i = 0; i < translatedArgs.size() - 1; i++)
              {
                for (int j = i + 1; j < translatedArgs.size(); j++)
                {
                  if (appendAnd)
                  {
                    translatedExp.append(" AND ");
                  }
                  // Set after the first comparison, so " AND " goes only between comparisons,
                  // never before the first one.
                  appendAnd = true;
                  translatedExp.append("(").append(translatedArgs.get(i)).append(" <> ")
                      .append(translatedArgs.get(j)).append(")");
                }
              }
              translatedExp.append(")");
              return translatedExp.toString();
            }
          }
          if (transOptions.forWhere && (
            functionName.equals(MOD)
              || functionName.equals(REGEXP_INSTR)
              || functionName.equals(REGEXP_REPLACE)
              || functionName.equals(DECODE)
              || functionName.equals(REPLACE)
          ))
          {
            return functionCall.toString();
          }
          // PGQL's ceiling maps to the SQL function CEIL, with the arguments unchanged.
          if (functionName.equals("ceiling"))
          {
            return "CEIL(" + String.join(", ", translatedArgs) + ")";
          }
          // Any other unqualified function keeps its original name, quoted through
          // escapeAndEnquoteIdentifier with false as the second argument, and its translated
          // arguments.
          return PgqlUtils.escapeAndEnquoteIdentifier(functionCall.getFunctionName(), false) + "(" + String.join(", ", translatedArgs) + ")";
        }
        // Package-qualified and schema-qualified calls skip all built-in handling and are emitted
        // as dotted, quoted names.
        return PgqlUtils.escapeAndEnquoteIdentifier(functionCall.getPackageName())
                + "." + PgqlUtils.escapeAndEnquoteIdentifier(functionCall.getFunctionName(), false) 
                + "(" + String.join(", ", translatedArgs) + ")";
      }
      return PgqlUtils.escapeAndEnquoteIdentifier(functionCall.getSchemaName()) + "." + PgqlUtils.escapeAndEnquoteIdentifier(functionCall.getPackageName())
              + "." + PgqlUtils.escapeAndEnquoteIdentifier(functionCall.getFunctionName(), false) 
              + "(" + String.join(", ", translatedArgs) + ")";
    case EXTRACT_EXPRESSION:
      ExtractExpression extract = (ExtractExpression) queryExpression;
      translatedExp1 = translateQueryExpression(extract.getExp(), transOptions);
      // The extract field is printed as it stands, for example EXTRACT(YEAR FROM d).
      return "EXTRACT(" + extract.getField() + " FROM " + translatedExp1 + ")";
    case IN_EXPRESSION:
      InPredicate inPredicate = (InPredicate) queryExpression;
      translatedExp1 = translateQueryExpression(inPredicate.getExp(), transOptions);
      translatedExp2 = translateQueryExpression(inPredicate.getInValueList(), transOptions);
      return translatedExp1 + " IN " + translatedExp2;
    // The value list is printed through its own toString, so its elements are not translated.
    case IN_VALUE_LIST:
      return queryExpression.toString();
    case IS_NULL:
      IsNull isNull = (IsNull) queryExpression;
      translatedExp1 = translateQueryExpression(isNull.getExp(), transOptions);
      return translatedExp1 + " IS NULL";
    case IF_ELSE: // CASE WHEN condition THEN thenExp ELSE elseExp END
      IfElse ifElse = (IfElse) queryExpression;
      translatedExp1 = translateQueryExpression(ifElse.getExp1(), transOptions);
      translatedExp2 = translateQueryExpression(ifElse.getExp2(), transOptions);
      // Without an ELSE branch, the CASE yields NULL when the condition is not true.
      String elseExp = "";
      if (ifElse.getExp3() != null)
      {
        String translatedExp3 = translateQueryExpression(ifElse.getExp3(), transOptions);
        elseExp = " ELSE " + translatedExp3;
      }
      return "CASE WHEN " + translatedExp1 + " THEN " + translatedExp2 + elseExp + " END";
    case SIMPLE_CASE:
      SimpleCase simpleCase = (SimpleCase) queryExpression;
      // The simple CASE form keeps the operand once and compares it with each WHEN value in order.
      StringBuilder translatedExp = new StringBuilder("CASE ")
          .append(translateQueryExpression(simpleCase.getCaseOperand(), transOptions));

      for (WhenThenExpression whenThen : simpleCase.getWhenThenExps())
      {
        translatedExp.append(" WHEN ").append(translateQueryExpression(whenThen.getWhen(), transOptions))
            .append(" THEN ").append(translateQueryExpression(whenThen.getThen(), transOptions));
      }

      if (simpleCase.getElseExp() != null)
      {
        translatedExp.append(" ELSE ").append(translateQueryExpression(simpleCase.getElseExp(), transOptions));
      }

      translatedExp.append(" END");
      return translatedExp.toString();
      
    case SUBSTRING:
      SubstringExpression substring = (SubstringExpression) queryExpression;
      translatedExp1 = translateQueryExpression(substring.getExp(), transOptions);
      String translatedExp1Start = translateQueryExpression(substring.getStartPosition(), transOptions);
      // The length argument is optional. Without it, SUBSTR runs to the end of the string.
      String translatedExp1StringLength = "";
      if (substring.getStringLength() != null) {
        translatedExp1StringLength = ", " + translateQueryExpression(substring.getStringLength(), transOptions);
      }
      return "SUBSTR(" + translatedExp1 + ", " + translatedExp1Start + translatedExp1StringLength + ")";
      
    case AGGR_ARRAY_AGG:
    case EXISTS:
    default:
      break;
    }
    throw new UnsupportedOperationException("Expression " + queryExpression + " of type " + type + " is not supported");
  }

  /**
   * Used when the enclosing SELECT aggregates. MAX makes a non-aggregated column legal there and
   * picks one value per group.
   */
  private static String aggregateIfRequired(String expression, boolean addAggregate)
  {
    if (addAggregate)
    {
      return "MAX(" + expression + ")";
    }
    return expression;
  }

  /**
   * Example: operands a and 1 with "+" give (a + 1).
   */
  private static String translateBinaryExpression(BinaryExpression binaryExpression, String operator,
      QueryExpTransOptions transOptions)
  {
    String translatedExp1 = translateQueryExpression(binaryExpression.getExp1(), transOptions);
    String translatedExp2 = translateQueryExpression(binaryExpression.getExp2(), transOptions);
    return "(" + translatedExp1 + " " + operator + " " + translatedExp2 + ")";
  }

  /**
   * Builds an SQL aggregate. For an aggregation over a path, it produces a scalar subquery that
   * unpacks the path's XML list of values. Otherwise it wraps the translated argument in the
   * aggregate function.
   */
  private static String translateAggregate(AbstractAggregation agg, String operator, String separator,
      QueryExpTransOptions transOptions)
  {
    String aggTrans;
    // Path aggregates read the serialized values from the path's exp_path column. In WHERE mode,
    // this is the path variable's exp_path property; otherwise it is a quoted column named after
    // the aggregate's printed form.
    if (transOptions.pathAggregations.containsKey(agg))
    {
      if (transOptions.forWhere)
      {
        aggTrans = new PropertyAccess(transOptions.pathAggregations.get(agg).queryPath, "exp_path").toString();
      }
      else
      {
        aggTrans = PgqlUtils.escapeAndEnquoteIdentifier(agg.toString());
      }
      // xmltable exposes every value as varchar2, so castForMinMax restores a typed value where
      // the aggregate's result depends on the type.
      String exp = castForMinMax("exp", agg, transOptions);
      //NULLs are eliminated automatically from aggregates other than COUNT
      return "(select " + getAggregateTranslation(operator, agg.isDistinct(), exp, separator) + " from xmltable('"
          + "/EXP_PATH/EXPRESSIONS"
          + "' passing xmltype(" + aggTrans + ") columns exp varchar2(4000) path '"
          + "/EXPRESSIONS/EXP" + transOptions.pathAggregations.get(agg).expNumber
          + "'))";
    }
    else
    {
      // Clears addAggregate on the shared options, so that the argument of an aggregate is not
      // wrapped in MAX, and sets it back once the argument is translated.
      boolean addAggregate = transOptions.addAggregate;
      transOptions.addAggregate = false;
      String translatedExp = translateQueryExpression(agg.getExp(), transOptions);
      transOptions.addAggregate = addAggregate;
      // Here the separator is the LISTAGG separator, or an empty string for other aggregates.
      return getAggregateTranslation(operator, agg.isDistinct(), translatedExp, separator);
    }
  }

  /**
   * Wraps the xmltable column name in a CAST when needed. MIN and MAX use the argument's CAST
   * target or the path's recorded data type, SUM and AVG use number, and COUNT and LISTAGG get the
   * string unchanged.
   */
  private static String castForMinMax(String expression, AbstractAggregation agg, QueryExpTransOptions transOptions)
  {
    String dataType;
    switch (agg.getExpType())
    {
    case AGGR_MIN:
    case AGGR_MAX:
      // When the argument is itself a CAST, the same target type is used, so values compare as
      // that type rather than as strings.
      if (agg.getExp().getExpType().equals(ExpressionType.CAST))
      {
        Cast cast = (Cast) agg.getExp();
        dataType = cast.getTargetTypeName();
        return "CAST(" + expression + " as " + dataType + ")";
      }
      else if (agg.getExp().getExpType().equals(ExpressionType.PROP_ACCESS))
      {
        // For a plain property, the type comes from the path aggregation's metadata, through
        // string concatenation of its dataType field.
        dataType = "" + transOptions.pathAggregations.get(agg).dataType;
        return "CAST(" + expression + " as " + dataType + ")";
      }
      else
      {
        // MIN or MAX over any other argument inside a path aggregate cannot be typed, so it is
        // rejected.
        throw new UnsupportedOperationException("Path aggregate MIN/MAX on expressions is not supported");
      }
    case AGGR_SUM:
    case AGGR_AVG:
      // SUM and AVG need numeric input, and the xmltable column is text.
      return "CAST(" + expression + " AS number)";
    default:
      return expression;
    }
  }

  /**
   * Example: operator COUNT with isDistinct true, exp x and an empty separator gives
   * COUNT(DISTINCT x). LISTAGG with exp x and a separator adds the separator literal and WITHIN
   * GROUP (ORDER BY rownum).
   */
  private static String getAggregateTranslation(String operator, boolean isDistinct, String exp, String separator)
  {
    String distinct = isDistinct ? "DISTINCT " : "";
    String separatorTrans = "";
    String withinClause = "";
    if ("LISTAGG".equals(operator))
    {
      // LISTAGG requires an ordering clause. rownum keeps the values in the order the rows are
      // produced.
      withinClause = " WITHIN GROUP (ORDER BY rownum)";
    }
    // An empty separator means no separator argument is added, which is how the non-LISTAGG
    // aggregates are rendered.
    if (separator.length() > 0)
    {
      separatorTrans = ", " + oracle.pgql.lang.ir.PgqlUtils.printLiteral(separator);
    }
    return operator + "(" + distinct + exp + separatorTrans + ")" + withinClause;
  }

  /**
   * Inputs for the IR pass. The map is used to look up each variable's underlying table, which
   * metadataConnector queries for columns, keys and labels.
   */
  static class SubSelectTransOptions
  {
    /**
     * Looked up with get, so a variable that is not in the map yields a null table name, which is
     * passed to the metadata calls.
     */
    Map<QueryVariable, String> conf;
    MetadataConnector metadataConnector;
    boolean forWhere;
    Map<Aggregation, PathAggregateInfo> pathAggregations;

    public SubSelectTransOptions(Map<QueryVariable, String> conf, MetadataConnector metadataConnector,
        boolean forWhere, Map<Aggregation, PathAggregateInfo> pathAggregations)
    {
      this.conf = conf;
      this.metadataConnector = metadataConnector;
      this.forWhere = forWhere;
      this.pathAggregations = pathAggregations;
    }
  }

  /**
   * Returns a new expression tree with the same structure. Vertex and edge references become
   * key-identifier expressions, properties become column accesses or NULL, and id/label calls are
   * resolved from metadata.
   */
  static QueryExpression translateForSubSelect(QueryExpression queryExpression,
      SubSelectTransOptions transOptions)
  {
    // An absent optional operand (ELSE branch, SUBSTRING length) stays absent.
    if (queryExpression == null)
    {
      return null;
    }

    ExpressionType type = queryExpression.getExpType();

    switch (type)
    {
    case INTEGER:
    case DECIMAL:
    case STRING:
    case BOOLEAN:
    case DATE:
    case TIME:
    case TIMESTAMP:
    case TIME_WITH_TIMEZONE:
    case TIMESTAMP_WITH_TIMEZONE:
      // Literals are returned as the same instance, not copied, so the output tree shares these
      // nodes with the input.
      return queryExpression;
    case SUB:
      BinaryExpression binaryExpression = (BinaryExpression) queryExpression;
      QueryExpression translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      QueryExpression translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new ArithmeticExpression.Sub(translatedExp1, translatedExp2);
    case ADD:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new ArithmeticExpression.Add(translatedExp1, translatedExp2);
    case MUL:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new ArithmeticExpression.Mul(translatedExp1, translatedExp2);
    case DIV:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new ArithmeticExpression.Div(translatedExp1, translatedExp2);
    // MOD is rebuilt as a call to a function named MOD, unlike the infix operators, which keep
    // their expression classes.
    case MOD:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);

      List<QueryExpression> args = new ArrayList<>();
      args.add(translatedExp1);
      args.add(translatedExp2);
      return new FunctionCall(MOD, args);
    case AND:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new LogicalExpression.And(translatedExp1, translatedExp2);
    case OR:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new LogicalExpression.Or(translatedExp1, translatedExp2);
    case EQUAL:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new RelationalExpression.Equal(translatedExp1, translatedExp2);
    case NOT_EQUAL:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new RelationalExpression.NotEqual(translatedExp1, translatedExp2);
    case GREATER:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new RelationalExpression.Greater(translatedExp1, translatedExp2);
    case GREATER_EQUAL:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new RelationalExpression.GreaterEqual(translatedExp1, translatedExp2);
    case LESS:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new RelationalExpression.Less(translatedExp1, translatedExp2);
    case LESS_EQUAL:
      binaryExpression = (BinaryExpression) queryExpression;
      translatedExp1 = translateForSubSelect(binaryExpression.getExp1(), transOptions);
      translatedExp2 = translateForSubSelect(binaryExpression.getExp2(), transOptions);
      return new RelationalExpression.LessEqual(translatedExp1, translatedExp2);
    case CONCAT:
      ConcatExpression concat = (ConcatExpression) queryExpression;
      return new ConcatExpression(translateForSubSelect(concat.getExp1(), transOptions),
          translateForSubSelect(concat.getExp2(), transOptions));
    case UMIN:
      UnaryExpression unaryExpression = (UnaryExpression) queryExpression;
      QueryExpression translatedExp = translateForSubSelect(unaryExpression.getExp(), transOptions);
      return new ArithmeticExpression.UMin(translatedExp);
    case NOT:
      unaryExpression = (UnaryExpression) queryExpression;
      translatedExp = translateForSubSelect(unaryExpression.getExp(), transOptions);
      return new LogicalExpression.Not(translatedExp);
    case AGGR_COUNT:
      // Each aggregate passes its own constructor so that the helper can rebuild the same
      // aggregate kind around the translated argument.
      return translateForSubSelect((AbstractAggregation) queryExpression, transOptions,
          Aggregation.AggrCount::new, null);
    case AGGR_MIN:
      return translateForSubSelect((AbstractAggregation) queryExpression, transOptions,
          Aggregation.AggrMin::new, null);
    case AGGR_MAX:
      return translateForSubSelect((AbstractAggregation) queryExpression, transOptions,
          Aggregation.AggrMax::new, null);
    case AGGR_SUM:
      return translateForSubSelect((AbstractAggregation) queryExpression, transOptions,
          Aggregation.AggrSum::new, null);
    case AGGR_AVG:
      return translateForSubSelect((AbstractAggregation) queryExpression, transOptions,
          Aggregation.AggrAvg::new, null);
    case AGGR_LISTAGG:
      AggrListagg agg = (AggrListagg) queryExpression;
      // A null constructor tells the helper to build a LISTAGG with the given separator.
      return translateForSubSelect(agg, transOptions, null,
          agg.getSeparator());
    case VARREF:
      VarRef varRef = (VarRef) queryExpression;
      // A bare vertex or edge reference becomes its key identifier string, the same as id(x).
      return getVarRefAccess(varRef, transOptions);
    case BIND_VARIABLE:
    case STAR:
      // Bind variables and star have nothing to resolve and are shared unchanged.
      return queryExpression;
    case SCALAR_SUBQUERY:
      throw new UnsupportedOperationException("Expression on: " + ExpressionType.SCALAR_SUBQUERY);
    case EXISTS:
      throw new UnsupportedOperationException("Expression on: " + ExpressionType.EXISTS);
    case PROP_ACCESS:
      PropertyAccess propertyAccess = (PropertyAccess) queryExpression;
      QueryVariable variable = propertyAccess.getVariable();
      String propertyName = propertyAccess.getPropertyName();
      boolean isVertexVariable = false;
      boolean isEdgeVariable = false;

      // RESOLVE THIS VARIABLE

      if (variable.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR)
      {
        ExpAsVar expAsVar = (ExpAsVar) variable;
        if (expAsVar.getExp().getExpType() == ExpressionType.VARREF)
        {
          QueryExpression.VarRef varRef2 = (VarRef) expAsVar.getExp();
          if (varRef2.getVariable().getVariableType() == QueryVariable.VariableType.VERTEX)
          {
            isVertexVariable = true;
            variable = varRef2.getVariable();
          }
          else if (varRef2.getVariable().getVariableType() == QueryVariable.VariableType.EDGE)
          {
            isEdgeVariable = true;
            variable = varRef2.getVariable();
          }
        }
      }
      // The table is looked up for the resolved variable, after any alias has been unwrapped.
      String tableName = transOptions.conf.get(variable);

      // RESOLVE THE ACCESS

      if (variable.getVariableType() == QueryVariable.VariableType.VERTEX || isVertexVariable)
      {
        // Method references let the vertex and edge cases share getPropertyAccess, and pick the
        // metadata lookups for their table kind.
        return getPropertyAccess(variable, tableName, propertyName, transOptions.metadataConnector::isPropertyForVertexTable,
            transOptions.metadataConnector::getColumnNameForVertexTable);
      }
      if (variable.getVariableType() == QueryVariable.VariableType.EDGE || isEdgeVariable)
      {
        return getPropertyAccess(variable, tableName, propertyName, transOptions.metadataConnector::isPropertyForEdgeTable,
            transOptions.metadataConnector::getColumnNameForEdgeTable);
      }
      throw new UnsupportedOperationException(
          "Property access on unsupported variable type: " + variable.getVariableType());
    case CAST:
      Cast cast = (Cast) queryExpression;
      // The target type name is kept as it stands; the TIME ZONE respelling happens only in the
      // text pass.
      return new Cast(translateForSubSelect(cast.getExp(), transOptions), cast.getTargetTypeName());
    case FUNCTION_CALL:
      FunctionCall functionCall = (FunctionCall) queryExpression;
      String schemaName = functionCall.getSchemaName();
      String packageName = functionCall.getPackageName();
      final String functionName = functionCall.getFunctionName().toLowerCase();
      List<QueryExpression> translatedArgs = functionCall.getArgs().stream()
          .map(argument -> translateForSubSelect(argument, transOptions)).collect(toList());
      if (schemaName == null)
      {
        if (packageName == null)
        {
          // id(x) resolves to the same key identifier as a bare reference to x.
          if (functionName.equals("id"))
          {
            return translateKeyAccess(functionCall, transOptions);
          }
          if (functionName.equals("label"))
          {
            return translateLabel(functionCall, transOptions.conf, transOptions.metadataConnector);
          }
          // has_label(x, l) becomes an equality between x's table label, a string constant, and
          // the translated l.
          if (functionCall.getFunctionName().equalsIgnoreCase("has_label"))
          {
            QueryExpression labelTranslation = translateLabel(
                new FunctionCall("label", Collections.singletonList(functionCall.getArgs().get(0))),
                transOptions.conf, transOptions.metadataConnector);
            QueryExpression labelStr = translateForSubSelect(functionCall.getArgs().get(1), transOptions);
            return new RelationalExpression.Equal(labelTranslation, labelStr);
          }
          // Other calls keep their name and qualifiers, with translated arguments.
          return new FunctionCall(functionCall.getFunctionName(), translatedArgs);
        }
        return new FunctionCall(functionCall.getPackageName(), functionCall.getFunctionName(), translatedArgs);
      }
      return new FunctionCall(functionCall.getSchemaName(), functionCall.getPackageName(),
          functionCall.getFunctionName(), translatedArgs);
    case EXTRACT_EXPRESSION:
      ExtractExpression extractExpression = (ExtractExpression) queryExpression;
      translatedExp = translateForSubSelect(extractExpression.getExp(), transOptions);
      return new ExtractExpression(extractExpression.getField(), translatedExp);
    case IN_EXPRESSION:
      InPredicate inPredicate = (InPredicate) queryExpression;
      translatedExp = translateForSubSelect(inPredicate.getExp(), transOptions);
      QueryExpression translatedInValueList =
          translateForSubSelect(inPredicate.getInValueList(), transOptions);
      return new InPredicate(translatedExp, translatedInValueList);
    case IN_VALUE_LIST:
      return queryExpression;
    case IS_NULL:
      IsNull isNull = (IsNull) queryExpression;
      translatedExp = translateForSubSelect(isNull.getExp(), transOptions);
      return new IsNull(translatedExp);
    case IF_ELSE:
      IfElse ifElse = (IfElse) queryExpression;
      QueryExpression translatedCondition = translateForSubSelect(ifElse.getExp1(), transOptions);
      QueryExpression translatedTrueBranch = translateForSubSelect(ifElse.getExp2(), transOptions);
      // A missing ELSE branch stays null, because the null check at the top returns null.
      QueryExpression translatedElseBranch = translateForSubSelect(ifElse.getExp3(), transOptions);
      return new IfElse(translatedCondition, translatedTrueBranch, translatedElseBranch);
      
    case SIMPLE_CASE:
      SimpleCase simpleCase = (SimpleCase) queryExpression;
      // Both the CASE form and its IfElse representation are translated, so both forms stay
      // consistent in the new tree.
      return new QueryExpression.SimpleCase(
          translateForSubSelect(simpleCase.getCaseOperand(), transOptions),
          simpleCase.getWhenThenExps().stream()
              .map(exp -> new WhenThenExpression(translateForSubSelect(exp.getWhen(), transOptions), translateForSubSelect(exp.getThen(), transOptions)))
              .collect(toList()),
          translateForSubSelect(simpleCase.getElseExp(), transOptions),
          (QueryExpression.IfElse) translateForSubSelect(simpleCase.getIfElseRepresentation(), transOptions)
      );
    case SUBSTRING:
      SubstringExpression substring = (SubstringExpression) queryExpression;
      return new SubstringExpression(
        translateForSubSelect(substring.getExp(), transOptions),
        translateForSubSelect(substring.getStartPosition(), transOptions),
        translateForSubSelect(substring.getStringLength(), transOptions));
      
    case AGGR_ARRAY_AGG:
      return translateForSubSelect((AbstractAggregation) queryExpression, transOptions,
          Aggregation.AggrArrayAgg::new, null);
    default:
      throw new UnsupportedOperationException("Expression " + queryExpression + " of type " + type + " is not supported");
    }
  }

  /**
   * Rebuilds an aggregate around its translated argument. Path aggregates are not rebuilt: in
   * WHERE mode the node is returned unchanged, so it is still found in pathAggregations later;
   * otherwise it becomes the path's exp_path property.
   */
  private static QueryExpression translateForSubSelect(AbstractAggregation agg, SubSelectTransOptions transOptions,
      BiFunction<Boolean, QueryExpression, AbstractAggregation> constructor, String separator)
  {
    if (transOptions.pathAggregations.containsKey(agg))
    {
      if (transOptions.forWhere)
      {
        return agg;
      }
      else
      {
        return new PropertyAccess(transOptions.pathAggregations.get(agg).queryPath, "exp_path");
      }
    }
    else
    {
      QueryExpression translatedExp = translateForSubSelect(agg.getExp(), transOptions);
      // A null constructor stands for LISTAGG, which needs the separator as well as the distinct
      // flag and argument.
      if (constructor==null)
      {
        return new Aggregation.AggrListagg(agg.isDistinct(), translatedExp, separator);
      }
      return constructor.apply(agg.isDistinct(), translatedExp);
    }
  }

  /**
   * Yields a NULL literal when the table has no such property, or when no column is mapped to it,
   * so a missing property evaluates to NULL instead of failing. Otherwise it yields an access to
   * the resolved column on the same variable.
   */
  private static QueryExpression getPropertyAccess(QueryVariable variable, String tableName, String propertyName, 
      BiFunction<String, String, Boolean> propertyValidator, BiFunction<String, String, String> columnNameResolver)
  {
    if (!propertyValidator.apply(tableName, propertyName))
    {
      return new NullExpression();
    }
    String columnName = columnNameResolver.apply(tableName, propertyName);
    if (columnName == null)
    {
      return new NullExpression();
    }
    else 
    {
      return new PropertyAccess(variable, columnName);
    }
  }

  /**
   * Resolves label(x) at translation time. Each variable maps to one table, so its label is a
   * constant string taken from metadata. Only vertices, edges, and aliases that directly rename
   * one are accepted; anything else throws IllegalArgumentException.
   */
  private static QueryExpression translateLabel(FunctionCall functionCall, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector)
  {
    // These asserts run only when assertions are enabled. Without them, a non-VarRef argument
    // fails at the cast below with ClassCastException.
    assert functionCall.getArgs().size() == 1;
    assert functionCall.getArgs().get(0) instanceof VarRef;
    VarRef varRef = (VarRef) functionCall.getArgs().get(0);
    QueryVariable var = varRef.getVariable();
    if (var.getVariableType() == QueryVariable.VariableType.VERTEX)
    {
      return new ConstString(metadataConnector.getLabelForVertexTable(conf.get(var)));
    }
    if (var.getVariableType() == QueryVariable.VariableType.EDGE)
    {
      return new ConstString(metadataConnector.getLabelForEdgeTable(conf.get(var)));
    }
    if (var.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR)
    {
      ExpAsVar expAsVar = (ExpAsVar) var;
      if (expAsVar.getExp().getExpType() == ExpressionType.VARREF)
      {
        QueryExpression.VarRef vRef = (VarRef) expAsVar.getExp();
        if (vRef.getVariable().getVariableType() == QueryVariable.VariableType.VERTEX)
        {
          QueryVertex vertex = (QueryVertex) vRef.getVariable();
          return new ConstString(metadataConnector.getLabelForVertexTable(conf.get(vertex)));
        }
        else if (vRef.getVariable().getVariableType() == QueryVariable.VariableType.EDGE)
        {
          QueryEdge edge = (QueryEdge) vRef.getVariable();
          return new ConstString(metadataConnector.getLabelForEdgeTable(conf.get(edge)));
        }
      }
    }
    throw new IllegalArgumentException("Invalid var type");
  }

  private static QueryExpression translateKeyAccess(FunctionCall functionCall,
      SubSelectTransOptions transOptions)
  {
    assert functionCall.getArgs().size() == 1;
    assert functionCall.getArgs().get(0) instanceof VarRef;
    VarRef varRef = (VarRef) functionCall.getArgs().get(0);
    return getVarRefAccess(varRef, transOptions);
  }

  /**
   * Builds an identifier string of the form TABLE(key1,key2) from the element's table name and
   * escaped key columns. For example, table PERSONS with key value 7 gives PERSONS(7). An alias is
   * resolved by translating its expression instead.
   */
  private static QueryExpression getVarRefAccess(VarRef varRef,
      SubSelectTransOptions transOptions)
  {
    QueryVariable var = varRef.getVariable();
    String elementTable = transOptions.conf.get(var);
    final List<String> keyColumns;
    switch (var.getVariableType())
    {
    case EXP_AS_VAR:
      ExpAsVar expAsVar = (ExpAsVar) var;
      return translateForSubSelect(expAsVar.getExp(), transOptions);
    case VERTEX:
      keyColumns = transOptions.metadataConnector.getVertexTableKey(elementTable);
      break;
    case EDGE:
      keyColumns = transOptions.metadataConnector.getEdgeTableKey(elementTable);
      break;
    default:
      throw new IllegalArgumentException("Invalid var type:" + var.getVariableType());
    }

    // The first key column starts the list, so the key column list must be non-empty; an empty
    // list throws IndexOutOfBoundsException.
    QueryExpression concatKeys =
        escapeProperty(var, keyColumns.get(0), elementTable, transOptions.metadataConnector);
    for (int i = 1; i < keyColumns.size(); i++)
    {
      // Commas go only between key values. This is why escapeProperty quotes string values that
      // contain commas or parentheses: otherwise they would blur the boundaries.
      concatKeys = new ConcatExpression(concatKeys, new ConstString(","));
      concatKeys = new ConcatExpression(concatKeys,
          escapeProperty(var, keyColumns.get(i), elementTable, transOptions.metadataConnector));
    }

    // The table name and keys are joined through nested concatenations, giving table || '(' ||
    // keys || ')'.
    return new ConcatExpression(
        new ConcatExpression(new ConcatExpression(new ConstString(elementTable),
            new ConstString("(")), concatKeys),
        new ConstString(")"));
  }

  /**
   * For string key columns, builds DECODE(REGEXP_INSTR(prop, regex), '0', prop, '"' || REGEXP_REPLACE(...) || '"'):
   * if the value contains a comma, a parenthesis or a double quote, those characters are escaped with a
   * backslash and the value is enclosed in double quotes; otherwise the value is used as is.
   * Non-string columns are returned unchanged.
   */
  static QueryExpression escapeProperty(QueryVariable var, String columnName, String elementTable,
      MetadataConnector metadataConnector)
  {

    // Vertex or edge key columns that are not string-typed need no escaping; other variable types
    // always get the escaping expression.
    QueryExpression.PropertyAccess prop = new QueryExpression.PropertyAccess(var, columnName);
    if (var.getVariableType()==QueryVariable.VariableType.VERTEX && !metadataConnector.isVertexTableStringColumn(elementTable, columnName))
    {
      return prop;
    }
    else if (var.getVariableType()==QueryVariable.VariableType.EDGE  && !metadataConnector.isEdgeTableStringColumn(elementTable, columnName))
    {
      return prop;
    }

    // The alternation matches one of the characters listed in the Javadoc. The replacement puts a
    // backslash before the captured character through backreference 1.
    ConstString regexExp = new ConstString("(\\,|\\(|\\)|\")");
    ConstString replaceExp = new ConstString("\\\\\\1");
    List<QueryExpression> instrArgs = new ArrayList<QueryExpression>();
    instrArgs.add(prop);
    instrArgs.add(regexExp);
    FunctionCall instr = new FunctionCall(REGEXP_INSTR, instrArgs);

    List<QueryExpression> replaceArgs = new ArrayList<QueryExpression>();
    replaceArgs.add(prop);
    replaceArgs.add(regexExp);
    replaceArgs.add(replaceExp);
    FunctionCall replace = new FunctionCall(REGEXP_REPLACE, replaceArgs);

    ConcatExpression enquote = new ConcatExpression(
        new ConcatExpression(new ConstString("\""), replace), new ConstString("\""));

    List<QueryExpression> decodeArgs = new ArrayList<QueryExpression>();
    decodeArgs.add(instr);
    // DECODE compares the REGEXP_INSTR result with '0' (no match), so values without special
    // characters skip the quoting.
    decodeArgs.add(new ConstString("0"));
    decodeArgs.add(prop);
    decodeArgs.add(enquote);
    return new FunctionCall(DECODE, decodeArgs);
  }
  
  /*
   * For string key columns, escapes commas with a backslash; other columns are returned unchanged.
   */
  static QueryExpression escapePropertyForPath(QueryVariable var, String columnName, String elementTable,
      MetadataConnector metadataConnector)
  {
    // Unlike escapeProperty, only commas are escaped, and the value is not put in quotes.
    QueryExpression.PropertyAccess prop = new QueryExpression.PropertyAccess(var, columnName);
    if (var.getVariableType()==QueryVariable.VariableType.VERTEX && !metadataConnector.isVertexTableStringColumn(elementTable, columnName))
    {
      return prop;
    }
    else if (var.getVariableType()==QueryVariable.VariableType.EDGE  && !metadataConnector.isEdgeTableStringColumn(elementTable, columnName))
    {
      return prop;
    }

    return escapeCommas(prop);
  }

  /**
   * Wraps any expression in REPLACE(exp, ',', '\,'). For example, a,b becomes a\,b.
   */
  static QueryExpression escapeCommas(QueryExpression exp)
  {
    List<QueryExpression> replaceArgs = new ArrayList<QueryExpression>();
    replaceArgs.add(exp);
    replaceArgs.add(new ConstString(","));
    replaceArgs.add(new ConstString("\\,"));
    return new FunctionCall(REPLACE, replaceArgs);
  }
}
