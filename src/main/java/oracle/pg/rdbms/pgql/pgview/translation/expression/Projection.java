/*
 * Assembles the statement in a fixed clause order: with clause, SELECT, FROM, WHERE, GROUP BY,
 * HAVING, ORDER BY, OFFSET and FETCH. The with clause is placed before SELECT exactly as given, so
 * it must carry its own trailing separator; a null with clause, where, groupBy, orderBy, offset or
 * limit throws NullPointerException. Tables are joined with commas, so any join condition must be
 * written in the where text.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * A complete SELECT statement. Select elements are pairs of SQL text and alias (null for none);
 * an empty where, offset or limit and a null having leave that clause out.
 */
public class Projection extends TableExpression {

  private final boolean distinct;
  private final String withClause;
  private final List<Pair<String, String>> selectElements;
  private final List<TableExpression> tables;
  private final String where;
  private final List<String> groupBy;
  private final String having;
  private final List<String> orderBy;
  private final String offset;
  private final String limit;

  public Projection(boolean distinct, String withClause, List<Pair<String, String>> selectElements,
      List<TableExpression> tables, String where, List<String> groupBy, String having, List<String> orderBy,
      String offset, String limit) {
    this.distinct = distinct;
    this.withClause = withClause;
    this.selectElements = selectElements;
    this.tables = tables;
    this.where = where;
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy;
    this.offset = offset;
    this.limit = limit;
  }

  @Override
  public String prettyPrint() {
    StringBuilder sql = new StringBuilder(withClause).append("SELECT ").append(distinct ? "DISTINCT " : "");
    sql.append(selectElements.stream()
        .map(e -> e.second == null ? e.first : e.first + " AS " + PgqlUtils.escapeAndEnquoteIdentifier(e.second))
        .collect(Collectors.joining(", ")));
    // Vertex, edge and path tables print as they are; a nested query is a derived table.
    sql.append("\nFROM ").append(tables.stream()
        .map(t -> t instanceof TableReference || t instanceof PathProjection ? t.prettyPrint()
            : "(" + t.prettyPrint() + ")")
        .collect(Collectors.joining(", ")));
    if (!where.isEmpty()) {
      sql.append("\nWHERE ").append(where);
    }
    if (!groupBy.isEmpty()) {
      sql.append("\nGROUP BY ").append(String.join(", ", groupBy));
    }
    if (having != null) {
      sql.append("\nHAVING ").append(having);
    }
    if (!orderBy.isEmpty()) {
      sql.append("\nORDER BY ").append(String.join(", ", orderBy));
    }
    // With offset 10 and limit 5 the query ends with OFFSET 10 ROWS and then FETCH NEXT 5 ROWS
    // ONLY, and either clause can appear without the other.
    if (!offset.isEmpty()) {
      sql.append("\nOFFSET ").append(offset).append(" ROWS");
    }
    if (!limit.isEmpty()) {
      sql.append("\nFETCH NEXT ").append(limit).append(" ROWS ONLY");
    }
    return sql.toString();
  }
}
