// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
package jp.sbi.garuda.client.backend;

public class BackendAlreadyInitializedException extends Exception {
	public BackendAlreadyInitializedException(String message) {
		super(message);
	}
}
