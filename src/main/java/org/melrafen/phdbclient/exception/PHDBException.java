/*
 * A checked exception that carries only a message and has no no-argument constructor.
 */
package org.melrafen.phdbclient.exception;

public class PHDBException extends Exception {
	public PHDBException(String msg){
		super(msg);
	}
	
}
