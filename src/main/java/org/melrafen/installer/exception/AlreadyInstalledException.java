/*
 * Checked exception for an existing installation; its constructors pass a message, a cause or both
 * to Exception.
 */
package org.melrafen.installer.exception;

public class AlreadyInstalledException extends Exception{

    public AlreadyInstalledException(String msg) {
        super(msg);
    }

    public AlreadyInstalledException(Throwable cause){
        super(cause);
    }

    public AlreadyInstalledException(String msg, Throwable cause){
        super(msg,cause);
    }
}
