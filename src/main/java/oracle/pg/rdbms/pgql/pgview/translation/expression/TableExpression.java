package oracle.pg.rdbms.pgql.pgview.translation.expression;

/**
 * A table in the translated query: it prints itself as SQL.
 */
public abstract class TableExpression {

  public abstract String prettyPrint();
}
