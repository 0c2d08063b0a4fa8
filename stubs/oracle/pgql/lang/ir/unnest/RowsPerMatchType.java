// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir.unnest;

public enum RowsPerMatchType {
  ONE_ROW_PER_MATCH, ONE_ROW_PER_VERTEX, ONE_ROW_PER_STEP
}
