// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
package jp.sbi.garuda.platform.commons.exception;

public class NetworkException extends Exception {
	public NetworkException(String message) {
		super(message);
	}
}
