/*
 * Immutable response body. Each shorter constructor chains to the four-argument one, and only
 * getters exist, so a JSON serializer writes success, message, status and data.
 */
package bj.asin.bjeTokenDriver.payload;

/**
 * Réponse générique de l'API : succès, message, code de statut et données éventuelles.
 */
public class ApiResponse {
    private Boolean success;
    private String message;
    private int status;
    private Object data;

    public ApiResponse(final Boolean success, final String message) {
        // Status defaults to 200 and data to null.
        this(success, message, 200, null);
    }

    /**
     * The third value is the id of the sign process the message belongs to; it is returned as data.
     */
    public ApiResponse(final Boolean success, final String message, final String data) {
        // Status is again 200; the string is stored as data.
        this(success, message, 200, data);
    }

    public ApiResponse(final Boolean success, final int status) {
        // Message and data are left null, so the body carries only success and the given status.
        this(success, null, status, null);
    }

    public ApiResponse(final Boolean success, final String message, final int status, final Object data) {
        this.success = success;
        this.message = message;
        this.status = status;
        this.data = data;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public int getStatus() {
        return this.status;
    }

    public Object getData() {
        return this.data;
    }
}
