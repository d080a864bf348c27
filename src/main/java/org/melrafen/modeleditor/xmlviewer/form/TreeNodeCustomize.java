package org.melrafen.modeleditor.xmlviewer.form;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node to be used as a model-data for the JTree object.
 */
public class TreeNodeCustomize extends DefaultMutableTreeNode {

	/**
	 * Constructor
	 *
	 * @param userObject
	 */
	public TreeNodeCustomize(final Object userObject) {
		super(userObject);
		// The name is copied once from userObject.toString(), so a null userObject throws
		// NullPointerException. setName does not change the user object, which
		// DefaultMutableTreeNode.toString() still displays.
		this.name = userObject.toString();
	}

	/**
	 * Attribute to hold the XPath object.
	 */
	private String XPath;

	/**
	 * holds Node element of XML tree
	 */
	private String name;

	/**
	 * holds attribute values of XML elements
	 */
	private String content = "";

	/**
	 * holds attribute of XML elements
	 */
	private String attributes = "";
	/**
	 * holds attribute with its name
	 */
	private String attributesWithName = "";
	/**
	 * holds attributes name of XML elements
	 */
	private String attributesName = "";

	/**
	 * The attribute and content strings start empty rather than null. XPath stays null until
	 * setXPath is called.
	 */
	public String getAttributesName() {
		return attributesName;
	}
	public void setAttributesName(final String attributesName) {
		this.attributesName = attributesName;
	}

	public String getAttributes() {
		return attributes;
	}
	public void setAttributes(final String attributes) {
		this.attributes = attributes;
	}

	public String getAttributesWithName() {
		return attributesWithName;
	}
	public void setAttributesWithName(final String attributesWithName) {
		this.attributesWithName = attributesWithName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(final String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public String getXPath() {
		return XPath;
	}
	public void setXPath(final String XPath) {
		this.XPath = XPath;
	}
}
