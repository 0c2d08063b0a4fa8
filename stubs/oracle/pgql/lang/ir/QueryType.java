// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public enum QueryType {
  SELECT
}
