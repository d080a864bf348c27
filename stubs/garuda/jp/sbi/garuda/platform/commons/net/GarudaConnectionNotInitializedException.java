// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
package jp.sbi.garuda.platform.commons.net;

public class GarudaConnectionNotInitializedException extends Exception {
	public GarudaConnectionNotInitializedException(String message) {
		super(message);
	}
}
