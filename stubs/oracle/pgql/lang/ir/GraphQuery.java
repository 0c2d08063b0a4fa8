// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public abstract class GraphQuery {

  public abstract QueryType getQueryType();
}
