// Stand-in for the platform's kd.bos.ksql.exception.SqlTranslateException.
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {

    public SqlTranslateException(String message) {
        super(message);
    }
}
