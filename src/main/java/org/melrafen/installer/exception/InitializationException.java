/*
 * A checked exception carrying a message and, optionally, the underlying cause of a failed setup.
 */
package org.melrafen.installer.exception;

/**
 * Thrown by SystemProperty when the system cannot be set up, e.g. on an unsupported OS.
 */
public class InitializationException extends Exception{
    public InitializationException(String msg) {
        super(msg);
    }

    public InitializationException(String msg, Throwable cause){
        super(msg,cause);
    }
}
