package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.ir.QueryExpression.BindVariable;

/**
 * Encodes bind variables in the emitted SQL.
 */
public class BindValueInfo {

  /**
   * A numbered placeholder, so that a value is bound once however often the translation repeats
   * the bind variable.
   */
  public static String getBvEncoding(BindVariable bindVariable) {
    return ":" + bindVariable.getParameterIndex();
  }
}
