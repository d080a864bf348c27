/*
 * Checked exception whose constructors hand a message, a cause or both to Exception;
 * DownloadFilePane reports it as a fatal error.
 */
package org.melrafen.installer.exception;

public class SupportException extends Exception{
    public SupportException(String msg) {
        super(msg);
    }

    public SupportException(Throwable cause){
        super(cause);
    }

    public SupportException(String msg, Throwable cause){
        super(msg,cause);
    }
}
