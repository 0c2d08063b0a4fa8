/*
 * Prints the quoted schema and table name, joined by a dot, followed by the variable name as
 * alias. The schema part is left out when it is null.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * A vertex or edge table in a FROM clause, aliased by its variable's name.
 */
public class TableReference extends TableExpression {

  private final SchemaQualifiedName tableName;

  private final QueryVariable variable;

  public TableReference(SchemaQualifiedName tableName, QueryVariable variable) {
    this.tableName = tableName;
    this.variable = variable;
  }

  @Override
  public String prettyPrint() {
    String schema = tableName.getSchemaName() == null ? ""
        : PgqlUtils.escapeAndEnquoteIdentifier(tableName.getSchemaName()) + ".";
    return schema + PgqlUtils.escapeAndEnquoteIdentifier(tableName.getName()) + " "
        + oracle.pgql.lang.ir.PgqlUtils.printIdentifier(variable.getName());
  }
}
