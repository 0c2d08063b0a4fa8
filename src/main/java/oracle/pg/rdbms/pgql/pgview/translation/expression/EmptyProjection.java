/*
 * Builds an Oracle SQL query with no rows whose column names and count still match a PGQL select
 * list, for use as a table expression.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.ExpAsVar;

/**
 * Yields no row, with one null column per select element, each named after that element.
 */
public class EmptyProjection extends TableExpression {

    private final String projectionHeader;

    public EmptyProjection(List<ExpAsVar> selectElements) {
        this.projectionHeader = getEmptyProjectionHeader(selectElements);
    }

    /**
     * Each name is escaped and quoted by PgqlUtils before use, so elements a and b give two null
     * columns joined by one comma.
     */
    private String getEmptyProjectionHeader(List<ExpAsVar> selectElements) {
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < selectElements.size(); i++) {
            ExpAsVar selectable = selectElements.get(i);
            header.append("null AS ").append(PgqlUtils.escapeAndEnquoteIdentifier(selectable.getName()));

            if (i != (selectElements.size() - 1)) {
                header.append(", ");
            }
        }
        return header.toString();
    }

    @Override
    public String prettyPrint() {
        // The condition 1 <> 1 is false for the single SYS.DUAL row, so no row comes back while
        // the column list still fixes the result shape.
        return "SELECT DISTINCT " + projectionHeader + " FROM SYS.DUAL WHERE 1 <> 1";
    }
}
