// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir.unnest;

public class RowsPerMatch {

  private final RowsPerMatchType rowsPerMatchType;

  public RowsPerMatch(RowsPerMatchType rowsPerMatchType) {
    this.rowsPerMatchType = rowsPerMatchType;
  }

  public RowsPerMatchType getRowsPerMatchType() {
    return rowsPerMatchType;
  }
}
