package oracle.pg.rdbms.pgql;

/**
 * Identifier helpers for the SQL that the translator emits.
 */
public class PgqlUtils {

  public static String escapeAndEnquoteIdentifier(String identifier) {
    return escapeAndEnquoteIdentifier(identifier, true);
  }

  /**
   * Doubles every double quote; with enquote, the result is put in double quotes as well.
   */
  public static String escapeAndEnquoteIdentifier(String identifier, boolean enquote) {
    String escaped = identifier.replace("\"", "\"\"");
    return enquote ? "\"" + escaped + "\"" : escaped;
  }
}
