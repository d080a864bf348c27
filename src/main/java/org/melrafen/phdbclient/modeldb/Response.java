/*
 * Holds an HTTP status code and the server's message. hasError() is true for any status outside
 * 200–299, such as 404, or for the exact message "error"; "Error" does not match because equals is
 * case-sensitive.
 */
package org.melrafen.phdbclient.modeldb;

public class Response {
    public static final String KEY_MESSAGE = "message";

    private final int mStatusCode;
    private final String mMessage;

    public Response(int statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean hasServerError() {
        return !(200 <= getStatusCode() && getStatusCode() < 300);
    }

    public boolean hasResponseError() {
        return "error".equals(getMessage());
    }

    public boolean hasError() {
        return hasServerError() || hasResponseError();
    }
}
