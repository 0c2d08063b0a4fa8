package oracle.pg.rdbms.pgql;

/**
 * Literal helpers for the SQL that the translator emits.
 */
public class DbmsUtils {

  /**
   * Puts the value in single quotes with every single quote doubled, with an N prefix for a
   * national character set literal.
   */
  public static String escapeAndEnquoteLiteral(String value, boolean nationalCharacterSet) {
    return (nationalCharacterSet ? "N'" : "'") + value.replace("'", "''") + "'";
  }
}
