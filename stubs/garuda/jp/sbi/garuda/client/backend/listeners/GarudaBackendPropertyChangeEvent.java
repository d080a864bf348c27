// Stand-in for the Garuda host platform (no registry serves it): see README, stubs/garuda.
package jp.sbi.garuda.client.backend.listeners;

import java.beans.PropertyChangeEvent;

public class GarudaBackendPropertyChangeEvent extends PropertyChangeEvent {
	private final Object firstProperty;
	private final Object secondProperty;

	public GarudaBackendPropertyChangeEvent(Object source, String propertyName, Object firstProperty, Object secondProperty) {
		super(source, propertyName, null, firstProperty);
		this.firstProperty = firstProperty;
		this.secondProperty = secondProperty;
	}

	public Object getFirstProperty() {
		return firstProperty;
	}

	public Object getSecondProperty() {
		return secondProperty;
	}
}
