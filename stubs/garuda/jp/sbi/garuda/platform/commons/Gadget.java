// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
package jp.sbi.garuda.platform.commons;

public class Gadget {
	private final String id;
	private final String name;

	public Gadget(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Gadget && id.equals(((Gadget) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
