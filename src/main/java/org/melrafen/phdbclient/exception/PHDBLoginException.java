/*
 * A LoginException that also carries a numeric error code, with a default message for each known
 * code.
 */
package org.melrafen.phdbclient.exception;

import javax.security.auth.login.LoginException;

public class PHDBLoginException extends LoginException {

    public static final int INVALID_USERNAME_OR_PASSWORD = 1;

    public static final int USERNAME_IS_EMPTY = 2;

    /**
     * Indexed by error code: index 0 is the success text, and codes 1 and 2 match the two
     * constants above.
     */
    public static final String[] MESSAGE = {
        "Success.", "Invalid Username or Password.", "Username is empty."
    };

    private final int mErrorCode;

    public PHDBLoginException(int errCode, String msg) {
        super(msg);
        mErrorCode = errCode;
    }

    /**
     * errCode indexes MESSAGE directly, so it must be 0, 1 or 2; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public PHDBLoginException(int errCode) {
        super(MESSAGE[errCode]);
        mErrorCode = errCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
