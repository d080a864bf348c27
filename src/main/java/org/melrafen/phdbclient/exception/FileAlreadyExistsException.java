/*
 * An IOException subtype, built with or without a message, that callers can catch apart from other
 * I/O errors.
 */
package org.melrafen.phdbclient.exception;

import java.io.IOException;

public class FileAlreadyExistsException extends IOException {

	public FileAlreadyExistsException() {
        super();
	}

	public FileAlreadyExistsException(String msg) {
        super(msg);
	}
}
