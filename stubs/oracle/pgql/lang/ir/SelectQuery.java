// Stand-in for the query-model library: only the members this project calls.
package oracle.pgql.lang.ir;

public class SelectQuery extends GraphQuery {

  private final Projection projection;
  private final GraphPattern graphPattern;
  private final GroupBy groupBy;
  private final QueryExpression having;
  private final OrderBy orderBy;
  private final QueryExpression limit;
  private final QueryExpression offset;

  // groupBy, having, limit and offset may be null; orderBy is never null
  public SelectQuery(Projection projection, GraphPattern graphPattern, GroupBy groupBy, QueryExpression having,
      OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    this.projection = projection;
    this.graphPattern = graphPattern;
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy;
    this.limit = limit;
    this.offset = offset;
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.SELECT;
  }

  public Projection getProjection() {
    return projection;
  }

  public GraphPattern getGraphPattern() {
    return graphPattern;
  }

  public GroupBy getGroupBy() {
    return groupBy;
  }

  public QueryExpression getHaving() {
    return having;
  }

  public OrderBy getOrderBy() {
    return orderBy;
  }

  public QueryExpression getLimit() {
    return limit;
  }

  public QueryExpression getOffset() {
    return offset;
  }
}
