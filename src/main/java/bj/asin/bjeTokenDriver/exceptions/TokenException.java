/*
 * Checked exception that carries an integer status, compared with the constants declared here (101
 * to 108), alongside its message. getMessage returns this class's own field, so setMessage changes
 * what getMessage reports, while Throwable's stored message keeps the constructor value.
 */
package bj.asin.bjeTokenDriver.exceptions;

public class TokenException extends Exception {
    public final static int KEY_STORE = 101;
    public final static int   KEY_STORE_NOT_FOUND = 102;
    public final static int   PASSWORD_ERROR = 103;
    public final static int GENERAL_SECURITY = 105;
    public final static int   TOKEN_PIN_LOCKED = 108;

    private int status;
    private String message;

    public TokenException(int status, String message) {
        super(message);
        this.status = status;
        this.message = message;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
