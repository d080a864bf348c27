/*
 * Loads image icons from classpath resources resolved relative to this class's package; the
 * application icon uses a fixed file name.
 */
package org.melrafen.tsdata.converter.resources;

import javax.swing.ImageIcon;

public class Resource {

	private Resource() {
	}

	public static ImageIcon getApplicationIcon() {
		return getImageIcon("image/icon64x64.png");
	}

	public static ImageIcon getImageIcon(String name) {
		return new ImageIcon(Resource.class.getResource(name));
	}

}
