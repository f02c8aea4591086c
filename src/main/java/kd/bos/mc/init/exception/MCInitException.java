/*
 * Unchecked exception for initialization failures that carries an error code with the message;
 * constructors given no code use "0".
 */
package kd.bos.mc.init.exception;

public class MCInitException extends RuntimeException {

    /**
     * Final, so every constructor must set it; the message-only constructors reach it by
     * delegating with the default code.
     */
    private final String errCode;

    private static final String DEFAULT_ERROR_CODE = "0";

    public MCInitException(String msg) {
        this(DEFAULT_ERROR_CODE, msg);
    }

    public MCInitException(String errCode, String msg) {
        super(msg);
        this.errCode = errCode;
    }

    public MCInitException(String msg, Throwable e) {
        this(DEFAULT_ERROR_CODE, msg, e);
    }

    public MCInitException(String errCode, String msg, Throwable e) {
        super(msg, e);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }

}
