/*
 * Renders an Oracle SQL subquery that calls shortest_path_function with already translated start,
 * end and connection SQL. It then unpacks the returned XML rows through xmltable into src, dst and
 * exp_path text columns under the given alias. The constructor only stores values; prettyPrint
 * does all the assembly.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;

public class PathProjection extends TableExpression {

    private final QueryVariable alias;
    private final String srcTranslation;
    private final String dstTranslation;
    private final String patternTranslation;
    private final int kValue;
    /**
     * A minHops of 0 or a maxHops of -1 leaves that argument out of the call.
     */
    private final long minHops;
    private final long maxHops;

    public PathProjection(final QueryVariable alias, final String srcTranslation, final String dstTranslation, final String patternTranslation, final int kValue, final long minHops, final long maxHops) {
        this.alias = alias;
        this.srcTranslation = srcTranslation;
        this.dstTranslation = dstTranslation;
        this.patternTranslation = patternTranslation;
        this.kValue = kValue;
        this.minHops = minHops;
        this.maxHops = maxHops;
    }

    @Override
    public String prettyPrint() {
        return "\n(SELECT \"src\", \"dst\", \"exp_path\" \n FROM xmltable( '/ROWSET/ROW' \n" +
            "   passing shortest_path_function( \n" +
            "     start_nodes_translation => " + srcTranslation + ", \n" +
            "     end_nodes_translation => " + dstTranslation + ", \n" +
            "     path_connections_translation => " + patternTranslation + ", \n" +
            "     k => " + kValue +
            (minHops != 0 ? ",\n     min_hops => " + minHops : "") +
            (maxHops != -1 ? ",\n     max_hops => " + maxHops : "") +
            ") \n   columns \n" +
            "    \"src\"         varchar2(4000) path '/ROW/SRC', \n" +
            "    \"dst\"         varchar2(4000) path '/ROW/DST', \n" +
            "    \"exp_path\"    varchar2(4000) path '/ROW/EXP_PATH') ) " + PgqlUtils.printIdentifier(alias.getName());
    }

}
