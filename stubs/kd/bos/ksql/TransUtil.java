// Stand-in for the platform's kd.bos.ksql.TransUtil. The module writes plain SQL plus the
// {ts'yyyy-MM-dd HH:mm:ss'} timestamp literal; that literal becomes TIMESTAMP 'yyyy-MM-dd HH:mm:ss',
// which MySQL/MariaDB (dbType 6) and PostgreSQL (5) both accept, and the rest passes through.
package kd.bos.ksql;

import java.util.regex.Pattern;

import kd.bos.ksql.exception.SqlTranslateException;

public class TransUtil {

    private static final Pattern TS_LITERAL = Pattern.compile("\\{ts\\s*('[^']*')\\s*}");

    public static String translate(String sql, int dbType) throws SqlTranslateException {
        return TS_LITERAL.matcher(sql).replaceAll("TIMESTAMP $1");
    }
}
