/*
 * Parses an XML file or string with dom4j and, in one recursive walk, builds a Swing tree of
 * TreeNodeCustomize nodes while writing an indented text listing into xmlStr. Each node carries a
 * positional XPath, its attribute strings and the text collected from its subtree. open must run
 * first, because every other public method reads xmlDocument. Later calls build filtered JTree
 * models by namespace URI or by XPath result, turn an XPath query into the tree's positional form,
 * and re-render one subtree into a copy of the listing at a caret position. Indent depth,
 * insertion point and several scratch values are fields shared by all the recursive walks.
 */
package org.melrafen.modeleditor.xmlviewer.form;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.melrafen.modeleditor.logger.Log;
import org.xml.sax.SAXException;

public class XmlViewer {
	private String xmlText;
	private String fileName;
	private String filePath;
	private Document xmlDocument;
	private DefaultTreeModel treeModel;
	/**
	 * Namespaces with a non-empty prefix seen while writing start tags; after the walk each is
	 * declared on the root's start tag, and its URI is copied to nameSpaceUriList in set iteration
	 * order.
	 */
	private Set<Namespace> nameSpaceSet = new HashSet<Namespace>();
	private List<String> nameSpaceUriList = new ArrayList<String>();
	/**
	 * Indent depth in two-space steps: a parent's loop raises it before each child and the child's
	 * end tag lowers it, so each child's rendering leaves it as it was before that raise.
	 */
	private int spaceNum = 0;
	/**
	 * Full listing built by init, where elements with child elements start with "- <" and leaves
	 * start with "  <".
	 */
	private StringBuffer xmlStr = new StringBuffer();
	/**
	 * Working copy of a caller-supplied listing into which addElementContent inserts a subtree.
	 */
	private StringBuffer tmpXmlStr = new StringBuffer();
	/**
	 * Characters inserted into tmpXmlStr by the last addElementContent call, less that call's num
	 * argument.
	 */
	private int tmpXmlStrAddNum = 0;
	/**
	 * Insertion point in tmpXmlStr; each addDocs(String, int) writes here and then moves past its
	 * text, so the pieces land in order.
	 */
	private int tmpPos = 0;

	public List<String> getNameSpaceUriList() {
		return nameSpaceUriList;
	}

	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getXmlText() {
		return xmlText;
	}

	/**
	 * Returns the listing with its "- <" markers, unlike getXmlText.
	 */
	public String getText() {
		return xmlStr.toString();
	}

	public String getTmpText() {
		return tmpXmlStr.toString();
	}

	public int getTmpXmlStrAddNum() {
		return tmpXmlStrAddNum;
	}

	/**
	 * Needs xmlDocument. The root path is "/", then "prefix:" only when the prefix is non-empty,
	 * then the name, e.g. "/p:r". addElement then renders the whole document and hangs the child
	 * nodes under the root.
	 */
	private void init() {
		/* Tree Model */
		// Root
		Element rootElement = xmlDocument.getRootElement();
		TreeNodeCustomize rootNode = new TreeNodeCustomize(rootElement.getName());
		// XPath
		StringBuffer XPath = new StringBuffer();
		XPath.append("/");
		if (!rootElement.getNamespace().getPrefix().equals("")) {
			XPath.append(rootElement.getNamespace().getPrefix());
			XPath.append(":");
		}
		XPath.append(rootElement.getName());
		rootNode.setXPath(XPath.toString());
		// attributes
		this.attributes = new StringBuffer();
		this.attributesWithName = new StringBuffer();
		this.attributesName = new StringBuffer();
		// Three forms of the attribute list, each item with a leading space: an attribute id="7"
		// gives ' "7"', ' id="7"' and ' id'.
		Iterator i = rootElement.attributeIterator();
		while (i.hasNext()) {
			this.attribute = (Attribute) i.next();
			this.attributes.append(" \"" + attribute.getValue() + "\"");
			this.attributesWithName.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
			this.attributesName.append(" " + attribute.getName());

		}
		rootNode.setAttributes(this.attributes.toString());
		rootNode.setAttributesWithName(this.attributesWithName.toString());
		rootNode.setAttributesName(this.attributesName.toString());

		// Tree Model
		addElement(rootElement, rootNode, XPath);
		// Must follow addElement, which fills nameSpaceSet and writes the text that the
		// declarations are inserted into.
		addNameSpaceDoc();
		this.treeModel = new DefaultTreeModel(rootNode);
	}

	private void addNameSpaceDoc() {
		Iterator<Namespace> nameSpaceIt = nameSpaceSet.iterator();
		while (nameSpaceIt.hasNext()) {
			Namespace namespace = nameSpaceIt.next();
			this.nameSpaceUriList.add(namespace.getURI());
			// Each piece goes before the current first '>' in xmlStr, so the five inserts build '
			// xmlns:p="u"' in order; for prefix p and URI u, "- <p:r>" becomes "- <p:r
			// xmlns:p="u">".
			addNSDocs(" xmlns", xmlStr.indexOf(">"));
			addNSDocs(":", xmlStr.indexOf(">"));
			addNSDocs(namespace.getPrefix(), xmlStr.indexOf(">"));
			addNSDocs("=", xmlStr.indexOf(">"));
			addNSDocs("\"" + namespace.getURI() + "\"", xmlStr.indexOf(">"));
		}
	}

	/* Init */
	private Element childElement = null;
	/**
	 * Scratch fields shared by all recursion levels: each walk sets childElement, childXPath, con
	 * and the attribute buffers for one child and reads them before its next recursive call
	 * overwrites them, so after a recursive call returns they hold another element's values.
	 */
	private StringBuffer childXPath = null;
	private StringBuffer attributes = null;
	private StringBuffer attributesWithName = null;
	private StringBuffer attributesName = null;
	private String con = null; // content of a child node

	/**
	 * Return: node's content
	 */
	@SuppressWarnings("unchecked")
	private String addElement(Element element, TreeNodeCustomize node, StringBuffer XPath) {
		// 无子节点
		if (!element.elementIterator().hasNext()) {
			// A leaf is one line: indent, "  <", start tag, string value, end tag. The node gets
			// its text in brackets only when the text is non-empty, and the text is returned for
			// the parent to collect.
			addSpace();
			addDocs("  <");
			addElementHead(element);
			addDocs(element.getStringValue());
			addDocs("</");
			addElementEnd(element);
			if (element.getText() != null && !element.getText().equals("")) {
				node.setContent("[" + element.getText() + "]");
			}
			return element.getText();
		}

		// A parent writes its start tag with a "- <" marker and a newline, then writes each child
		// one indent level deeper.
		addSpace();
		addDocs("- <");
		addElementHead(element);
		addDocs("\n");
		StringBuffer contents = new StringBuffer(); // set in node and return value
		Map<String, Integer> indexMap = new HashMap<String, Integer>();

		Iterator i = element.elementIterator(); // 遍历所有子节点
		while (i.hasNext()) {
			// Raised here and lowered by the child's end tag in addElementEnd, so the child is
			// indented one step deeper than this element.
			spaceNum++;
			childElement = (Element) i.next();

			TreeNodeCustomize childNode = new TreeNodeCustomize(childElement.getName());
			// XPath
			if (!indexMap.containsKey(childElement.getQualifiedName())) {
				// Siblings are counted per qualified name, and a position is added only from the
				// second same-named sibling on. Children a, b, a give /r/a, /r/b, /r/a[2].
				indexMap.put(childElement.getQualifiedName(), 1);
			} else {
				int num = indexMap.get(childElement.getQualifiedName());
				indexMap.remove(childElement.getQualifiedName());
				indexMap.put(childElement.getQualifiedName(), num + 1);
			}
			childXPath = new StringBuffer();
			// The child's path extends the parent's full path, so "/r/a[2]" plus child b gives
			// "/r/a[2]/b".
			childXPath.append(XPath);
			childXPath.append("/");
			if (!childElement.getNamespace().getPrefix().equals("")) {
				childXPath.append(childElement.getNamespace().getPrefix());
				childXPath.append(":");
			}
			childXPath.append(childElement.getName());
			Integer elementNameIndex = (Integer) indexMap.get(childElement.getQualifiedName());
			if (elementNameIndex != 1) {
				childXPath.append("[");
				childXPath.append(elementNameIndex);
				childXPath.append("]");
			}
			childNode.setXPath(childXPath.toString());
			// attributes
			this.attributes = new StringBuffer();
			this.attributesWithName = new StringBuffer();
			this.attributesName = new StringBuffer();
			Iterator j = childElement.attributeIterator();
			while (j.hasNext()) {
				this.attribute = (Attribute) j.next();
				this.attributes.append(" \"" + attribute.getValue() + "\"");
				this.attributesWithName.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
				this.attributesName.append(" " + attribute.getName());
			}
			childNode.setAttributes(this.attributes.toString());
			childNode.setAttributesWithName(this.attributesWithName.toString());
			childNode.setAttributesName(this.attributesName.toString());
			// add
			con = addElement(childElement, childNode, childXPath);
			// con holds the child's own text, or its descendants' texts joined by spaces; the
			// recursive call has already filled childNode's subtree.
			if (con != null && !con.equals("")) {
				contents.append(" " + con);
			}

			node.add(childNode); // add child node
		}

		// Drops the leading space left by the first append: <r><a>1</a><b><c>2</c></b></r> gives b
		// "[2]" and r "[1 2]", and r returns "1 2".
		if (contents.length() != 0) {
			contents.deleteCharAt(0);
			node.setContent("[" + contents.toString() + "]");
		}

		// Closing line of a parent; addElementEnd lowers spaceNum once more to balance the raise
		// made by this element's parent, so the root, never raised, leaves spaceNum at -1, which
		// addSpace treats as no indent.
		addSpace();
		addDocs("  </");
		addElementEnd(element);

		return contents.toString();
	}

	/**
	 * Writes prefix:name, the attributes and '>', and records a prefixed namespace so that it is
	 * declared on the root afterwards; unprefixed namespaces are not recorded.
	 */
	private void addElementHead(Element element) {
		ns = element.getNamespace();
		if (!ns.getPrefix().equals("")) {
			this.nameSpaceSet.add(ns);
			addDocs(ns.getPrefix());
			addDocs(":");
		}
		addDocs(element.getName());
		addAttribute(element);
		addDocs(">");
	}

	private Namespace ns = null;

	/**
	 * Writes the end tag, '>' and a newline, and lowers spaceNum by one for each element closed.
	 */
	private void addElementEnd(Element element) {
		ns = element.getNamespace();
		if (!ns.getPrefix().equals("")) {
			addDocs(ns.getPrefix());
			addDocs(":");
		}
		addDocs(element.getName());
		addDocs(">");
		addDocs("\n");
		spaceNum--;
	}

	private Attribute attribute = null;

	@SuppressWarnings("unchecked")
	private void addAttribute(Element element) {
		Iterator i = element.attributeIterator();
		while (i.hasNext()) {
			this.attribute = (Attribute) i.next();
			addDocs(" " + attribute.getName());
			addDocs("=");
			addDocs("\"" + attribute.getValue() + "\"");
		}
	}

	/**
	 * Two spaces per level; a spaceNum of zero or less writes nothing.
	 */
	private void addSpace() {
		for (int i = spaceNum; i > 0; i--) {
			addDocs("  ");
		}
	}

	/**
	 * Appends to xmlStr; the two-argument overload below writes to tmpXmlStr instead.
	 */
	private void addDocs(String str) {
		xmlStr.append(str);
	}

	/**
	 * Inserts into xmlStr at pos without updating any counter.
	 */
	private void addNSDocs(String str, int pos) {
		xmlStr.insert(pos, str);
	}

	/* Xml */
	private void addDocs(String str, int pos) {
		// pos is not read: the text goes at tmpPos, which then moves past it, and the added length
		// is counted.
		tmpXmlStr.insert(tmpPos, str);
		tmpXmlStrAddNum += str.length();
		tmpPos += str.length();
	}

	private void addNSTmpDocs(String str, int pos) {
		// Unlike addDocs, this leaves tmpPos unchanged; only the count grows.
		tmpXmlStr.insert(pos, str);
		tmpXmlStrAddNum += str.length();
	}

	// reader that does not resolve external entities
	private SAXReader newSafeReader() {
		// Both features are set in one try, so if the parser rejects the first one the second is
		// not attempted; the exception is ignored and the reader is returned either way.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
		return reader;
	}

	/**
	 * Reads the file, records its name and absolute path, builds the tree and listing, then makes
	 * xmlText from the listing with the "- <" and "+ <" markers turned into "  <" so that only
	 * indentation remains; replaceAll takes a regex, but "- <" has no special characters, so it
	 * matches literally.
	 */
	public void open(File xmlFile) throws DocumentException, BadLocationException {
		// get document
		SAXReader reader = newSafeReader();
		this.xmlDocument = reader.read(xmlFile);
		this.fileName = xmlFile.getName();
		this.filePath = xmlFile.getAbsolutePath();
		// init
		init();

		this.xmlText = xmlStr.toString();
		// " - <rootElement>"
		if (this.xmlText.indexOf("- <") >= 0) {
			this.xmlText = this.xmlText.replaceAll("- <", "  <");
		}
		// " + <rootElement>"
		if (this.xmlText.indexOf("+ <") >= 0) {
			this.xmlText = this.xmlText.replace("+ <", "  <");
		}

	}

	/**
	 * Same steps as open(File) for text held in memory; fileName becomes "no_name" and filePath
	 * becomes empty.
	 */
	public void open(String xmlStr) throws DocumentException, BadLocationException {
		// get document
		this.xmlDocument = newSafeReader().read(new StringReader(xmlStr));
		this.fileName = "no_name";
		this.filePath = "";
		// init
		init();

		// this. is needed because the parameter xmlStr hides the listing field.
		this.xmlText = this.xmlStr.toString();
		// " - <rootElement>"
		if (this.xmlText.indexOf("- <") >= 0) {
			this.xmlText = this.xmlText.replaceAll("- <", "  <");
		}
		// " + <rootElement>"
		if (this.xmlText.indexOf("+ <") >= 0) {
			this.xmlText = this.xmlText.replace("+ <", "  <");
		}

	}

	/* Tree Model */
	// get Tree without attribute
	public JTree getPlainTree(JTree tree) {
		// Installs a tree of element names only, with no XPaths, attributes or content, on the
		// given JTree and returns that same JTree.
		Element rootElement = xmlDocument.getRootElement();
		DefaultTreeModel model = new DefaultTreeModel(buildTree(rootElement));
		tree.setModel(model);
		tree.setRootVisible(true);

		return tree;
	}

	@SuppressWarnings("unchecked")
	public DefaultMutableTreeNode buildTree(Element e) {
		// Recurses over child elements in document order; attributes and text are left out.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(e.getName());
		for (Element child : (List<Element>) e.elements()) {
			node.add(buildTree(child));
		}
		return node;
	}

	/**
	 * Either shows init's full treeModel, or builds a new tree that keeps only elements whose
	 * namespace URI equals uri; "Without NameSpaces" maps to the empty URI, matching elements that
	 * have no namespace URI.
	 */
	public JTree getTreeByNameSpace(JTree jTree, String uri) {
		if (uri.equals("All NameSpaces")) {
			jTree.setModel(treeModel);
			jTree.setRootVisible(true);
			return jTree;
		}
		if (uri.equals("Without NameSpaces")) {
			uri = "";
		}

		// The root node is always built so kept nodes have a parent; it is shown only if the root
		// itself matches, otherwise its kept descendants appear as top-level rows.
		Element rootElement = xmlDocument.getRootElement();
		TreeNodeCustomize rootNode = new TreeNodeCustomize(rootElement.getName());
		// XPath
		StringBuffer XPath = new StringBuffer();
		XPath.append("/");
		if (!rootElement.getNamespace().getPrefix().equals("")) {
			XPath.append(rootElement.getNamespace().getPrefix());
			XPath.append(":");
		}
		XPath.append(rootElement.getName());
		rootNode.setXPath(XPath.toString());
		// attributes
		this.attributes = new StringBuffer();
		this.attributesWithName = new StringBuffer();
		this.attributesName = new StringBuffer();
		Iterator i = rootElement.attributeIterator();
		while (i.hasNext()) {
			this.attribute = (Attribute) i.next();
			this.attributes.append(" \"" + attribute.getValue() + "\"");
			this.attributesWithName.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
			this.attributesName.append(" " + attribute.getName());
		}
		rootNode.setAttributes(this.attributes.toString());
		rootNode.setAttributesWithName(this.attributesWithName.toString());
		rootNode.setAttributesName(this.attributesName.toString());
		// add child
		addChildElementToTreeWithNamespace(rootElement, rootNode, uri, XPath);
		DefaultTreeModel filterTreeModel = new DefaultTreeModel(rootNode);
		jTree.setModel(filterTreeModel);
		if (rootElement.getNamespace().getURI().equals(uri)) {
			jTree.setRootVisible(true);
		} else {
			jTree.setRootVisible(false);
		}
		return jTree;
	}

	/**
	 * Returns text as addElement does but writes no listing. A matching child gets its own node
	 * under node, while a non-matching child is passed node itself, so its matching descendants
	 * are lifted to the nearest kept ancestor: filtering for a's URI in r>b>a puts a directly
	 * under r. XPaths still follow the full document path.
	 */
	private String addChildElementToTreeWithNamespace(Element element, TreeNodeCustomize node, String uri, StringBuffer XPath) {
		// add child
		if (!element.elementIterator().hasNext()) {
			String contents = element.getText();
			if (contents != null && !contents.equals("")) {
				node.setContent("[" + contents.toString() + "]");
			}
			return contents;
		}
		StringBuffer contents = new StringBuffer();
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		Iterator i = element.elementIterator();
		// loop childElements
		while (i.hasNext()) {
			childElement = (Element) i.next();

			TreeNodeCustomize childNode = new TreeNodeCustomize(childElement.getName());
			// XPath
			if (!indexMap.containsKey(childElement.getQualifiedName())) {
				indexMap.put(childElement.getQualifiedName(), 1);
			} else {
				Integer num = indexMap.get(childElement.getQualifiedName());
				indexMap.remove(childElement.getQualifiedName());
				indexMap.put(childElement.getQualifiedName(), num + 1);
			}
			childXPath = new StringBuffer();
			childXPath.append(XPath);
			childXPath.append("/");
			if (!childElement.getNamespace().getPrefix().equals("")) {
				childXPath.append(childElement.getNamespace().getPrefix());
				childXPath.append(":");
			}
			childXPath.append(childElement.getName());
			Integer elementNameIndex = (Integer) indexMap.get(childElement.getQualifiedName());
			if (elementNameIndex != 1) {
				childXPath.append("[");
				childXPath.append(elementNameIndex);
				childXPath.append("]");
			}
			childNode.setXPath(childXPath.toString());
			// attributes
			this.attributes = new StringBuffer();
			this.attributesWithName = new StringBuffer();
			this.attributesName = new StringBuffer();
			Iterator j = childElement.attributeIterator();
			while (j.hasNext()) {
				this.attribute = (Attribute) j.next();
				this.attributes.append(" \"" + attribute.getValue() + "\"");
				this.attributesWithName.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
				this.attributesName.append(" " + attribute.getName());
			}
			childNode.setAttributes(this.attributes.toString());
			childNode.setAttributesWithName(this.attributesWithName.toString());
			childNode.setAttributesName(this.attributesName.toString());

			// Tree Model
			if (childElement.getNamespace().getURI().equals(uri)) {
				con = addChildElementToTreeWithNamespace(childElement, childNode, uri, childXPath);
				node.add(childNode);
			} else {
				con = addChildElementToTreeWithNamespace(childElement, node, uri, childXPath);
			}

			// Text is collected from every descendant, kept or not, and the setContent below
			// replaces any content a skipped child wrote into the shared node.
			if (con != null && !con.equals("")) {
				contents.append(" " + con);
			}
		}
		if (contents.length() != 0) {
			contents.deleteCharAt(0);
			node.setContent("[" + contents.toString() + "]");
		}
		return contents.toString();
	}

	/**
	 * Keeps only elements in the query result, lifting each to its nearest kept ancestor as the
	 * namespace filter does; an XPath that dom4j cannot evaluate is logged and the JTree is
	 * returned unchanged.
	 */
	public JTree getTreeByXPath(JTree jTree, String XPathStr) {
		// Root
		Element rootElement = xmlDocument.getRootElement();
		TreeNodeCustomize rootNode = new TreeNodeCustomize(rootElement.getName());
		// XPath
		List list = null;
		try {
			// The result may also hold attribute or text nodes; only elements are looked up in it
			// below.
			list = xmlDocument.selectNodes(XPathStr);
		} catch (Exception e) {
			Log.d(getClass().getName(), "XPathStr:" + XPathStr);
			Log.e(getClass().getName(), e.getMessage());
			return jTree;
		}

		StringBuffer XPath = new StringBuffer();
		XPath.append("/");
		if (!rootElement.getNamespace().getPrefix().equals("")) {
			XPath.append(rootElement.getNamespace().getPrefix());
			XPath.append(":");
		}
		XPath.append(rootElement.getName());
		rootNode.setXPath(XPath.toString());
		// attributes
		this.attributes = new StringBuffer();
		this.attributesWithName = new StringBuffer();
		this.attributesName = new StringBuffer();
		Iterator i = rootElement.attributeIterator();
		while (i.hasNext()) {
			this.attribute = (Attribute) i.next();
			this.attributes.append(" \"" + attribute.getValue() + "\"");
			this.attributesWithName.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
			this.attributesName.append(" " + attribute.getName());
		}
		rootNode.setAttributes(this.attributes.toString());
		rootNode.setAttributesWithName(this.attributesWithName.toString());
		rootNode.setAttributesName(this.attributesName.toString());

		// add child
		addChildElementToTreeWithXPath(rootElement, rootNode, list, XPath);
		DefaultTreeModel filterTreeModel = new DefaultTreeModel(rootNode);
		jTree.setModel(filterTreeModel);
		if (list.contains(rootElement)) {
			jTree.setRootVisible(true);
		} else {
			jTree.setRootVisible(false);
		}

		return jTree;
	}

	/**
	 * Same walk as addChildElementToTreeWithNamespace with membership in list as the test;
	 * List.contains scans the list, so each element costs time linear in the result size.
	 */
	private String addChildElementToTreeWithXPath(Element element, TreeNodeCustomize node, List list, StringBuffer XPath) {
		// add child
		if (!element.elementIterator().hasNext()) {
			String contents = element.getText();
			if (contents != null && !contents.equals("")) {
				node.setContent("[" + contents.toString() + "]");
			}
			return contents;
		}
		StringBuffer contents = new StringBuffer();
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		Iterator i = element.elementIterator();
		// loop childElements
		while (i.hasNext()) {
			childElement = (Element) i.next();

			TreeNodeCustomize childNode = new TreeNodeCustomize(childElement.getName());
			// XPath
			if (!indexMap.containsKey(childElement.getQualifiedName())) {
				indexMap.put(childElement.getQualifiedName(), 1);
			} else {
				Integer num = indexMap.get(childElement.getQualifiedName());
				indexMap.remove(childElement.getQualifiedName());
				indexMap.put(childElement.getQualifiedName(), num + 1);
			}
			childXPath = new StringBuffer();
			childXPath.append(XPath);
			childXPath.append("/");
			if (!childElement.getNamespace().getPrefix().equals("")) {
				childXPath.append(childElement.getNamespace().getPrefix());
				childXPath.append(":");
			}
			childXPath.append(childElement.getName());
			Integer elementNameIndex = (Integer) indexMap.get(childElement.getQualifiedName());
			if (elementNameIndex != 1) {
				childXPath.append("[");
				childXPath.append(elementNameIndex);
				childXPath.append("]");
			}
			childNode.setXPath(childXPath.toString());
			// attributes
			this.attributes = new StringBuffer();
			this.attributesWithName = new StringBuffer();
			this.attributesName = new StringBuffer();
			Iterator j = childElement.attributeIterator();
			while (j.hasNext()) {
				this.attribute = (Attribute) j.next();
				this.attributes.append(" \"" + attribute.getValue() + "\"");
				this.attributesWithName.append(" " + attribute.getName() + "=\"" + attribute.getValue() + "\"");
				this.attributesName.append(" " + attribute.getName());
			}
			childNode.setAttributes(this.attributes.toString());
			childNode.setAttributesWithName(this.attributesWithName.toString());
			childNode.setAttributesName(this.attributesName.toString());

			// Tree Model
			if (list.contains(childElement)) {
				con = addChildElementToTreeWithXPath(childElement, childNode, list, childXPath);
				node.add(childNode);
			} else {
				con = addChildElementToTreeWithXPath(childElement, node, list, childXPath);
			}

			if (con != null && !con.equals("")) {
				contents.append(" " + con);
			}
		}
		if (contents.length() != 0) {
			contents.deleteCharAt(0);
			node.setContent("[" + contents.toString() + "]");
		}
		return contents.toString();
	}

	/**
	 * Turns an XPath into the positional form the tree nodes carry, for the first node it selects:
	 * "(//b)[2]" on <r><a/><b/><b/></r> gives "/r/b[2]". An invalid expression, or a selected node
	 * that is not an Element (the cast throws inside the try), is logged and gives "".
	 */
	public String getNormalXPath(String XPathStr) {
		Element element = null;
		try {
			element = (Element) xmlDocument.selectSingleNode(XPathStr);
		} catch (Exception e) {
			Log.d(getClass().getName(), "XPathStr:" + XPathStr);
			Log.e(getClass().getName(), e.getMessage());
			return "";
		}

		// Root
		Element rootElement = xmlDocument.getRootElement();
		TreeNodeCustomize rootNode = new TreeNodeCustomize(rootElement.getName());

		StringBuffer XPath = new StringBuffer();
		XPath.append("/");
		// The root needs no search: its path is "/", the optional "prefix:" and its name.
		if (rootElement.equals(element)) {
			if (!rootElement.getNamespace().getPrefix().equals("")) {
				XPath.append(rootElement.getNamespace().getPrefix());
				XPath.append(":");
			}
			return XPath + rootElement.getName();
		} else {
			if (!rootElement.getNamespace().getPrefix().equals("")) {
				XPath.append(rootElement.getNamespace().getPrefix());
				XPath.append(":");
			}
			XPath.append(rootElement.getName());
		}
		rootNode.setXPath(XPath.toString());

		// If the query selected nothing, element is null, no child equals it, and the search
		// returns "".
		return getChildXPathWithXPath(rootElement, XPath, element);
	}

	/**
	 * Depth-first search in document order for targetElement, building each child path as init
	 * does; returns the first match's path, or "" when this subtree does not hold the target,
	 * which tells the caller to keep searching the remaining siblings.
	 */
	@SuppressWarnings("unchecked")
	private String getChildXPathWithXPath(Element element, StringBuffer XPath, Element targetElement) {

		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		Iterator i = element.elementIterator();
		// loop childElements
		while (i.hasNext()) {
			childElement = (Element) i.next();

			// XPath
			if (!indexMap.containsKey(childElement.getQualifiedName())) {
				indexMap.put(childElement.getQualifiedName(), 1);
			} else {
				Integer num = indexMap.get(childElement.getQualifiedName());
				indexMap.remove(childElement.getQualifiedName());
				indexMap.put(childElement.getQualifiedName(), num + 1);
			}
			childXPath = new StringBuffer();
			childXPath.append(XPath);
			childXPath.append("/");
			if (!childElement.getNamespace().getPrefix().equals("")) {
				childXPath.append(childElement.getNamespace().getPrefix());
				childXPath.append(":");
			}
			childXPath.append(childElement.getName());
			Integer elementNameIndex = (Integer) indexMap.get(childElement.getQualifiedName());
			if (elementNameIndex != 1) {
				childXPath.append("[");
				childXPath.append(elementNameIndex);
				childXPath.append("]");
			}

			if (childElement.equals(targetElement)) {
				return childXPath.toString();
			} else {
				String str = getChildXPathWithXPath(childElement, childXPath, targetElement);
				if (!str.equals("")) {
					return str;
				}
			}
		}
		return "";
	}

	/**
	 * Set content: inserts the element selected by XPathStr into xmlText at
	 * pos; elements selected by XPathSet are shown collapsed.
	 */
	@SuppressWarnings("unchecked")
	public void addElementContent(int pos, String XPathStr, Set<String> XPathSet, int spaceNum, String xmlText, int num) {
		// Starts from a fresh copy of the caller's text and resets the counters so that only this
		// call's inserts are counted; spaceNum becomes the caller's indent for the subtree's first
		// line.
		this.tmpXmlStr = new StringBuffer(xmlText);
		this.tmpXmlStrAddNum = 0;
		this.spaceNum = spaceNum;
		this.tmpPos = pos;
		// single XPath
		Element element = null;
		try {
			// Only InvalidXPathException is caught; in that case the copy stays as given and both
			// counters stay zero.
			element = (Element) xmlDocument.selectSingleNode(XPathStr);
		} catch (InvalidXPathException e) {
			Log.d(getClass().getName(), "XPathStr:" + XPathStr);
			Log.e(getClass().getName(), e.getMessage());
			return;
		}

		// XPaths
		Set<Element> elementSet = new HashSet<Element>();
		Iterator<String> it = XPathSet.iterator();
		while (it.hasNext()) {
			String XPath = it.next();
			try {
				// A path that selects nothing adds null, which matches no child; an invalid path
				// is skipped.
				Element e = (Element) xmlDocument.selectSingleNode(XPath);
				elementSet.add(e);
			} catch (InvalidXPathException e) {
			}
		}
		addChildElementContent(element, elementSet);
		Element rootElement = xmlDocument.getRootElement();
		// For the root, namespace declarations go before the first '>' in tmpXmlStr, as
		// addNameSpaceDoc does for xmlStr.
		if (element.equals(rootElement)) {
			addNameSpaceTmpDoc();
		}
		// Reports net growth: with 120 characters inserted and num 80, getTmpXmlStrAddNum returns
		// 40.
		this.tmpXmlStrAddNum -= num;
	}

	private void addNameSpaceTmpDoc() {
		Iterator<Namespace> nameSpaceIt = nameSpaceSet.iterator();
		while (nameSpaceIt.hasNext()) {
			Namespace namespace = (Namespace) nameSpaceIt.next();
			// Each piece goes before the current first '>' and builds ' xmlns:p="u"' in order;
			// tmpPos does not move.
			addNSTmpDocs(" xmlns", tmpXmlStr.indexOf(">"));
			addNSTmpDocs(":", tmpXmlStr.indexOf(">"));
			addNSTmpDocs(namespace.getPrefix(), tmpXmlStr.indexOf(">"));
			addNSTmpDocs("=", tmpXmlStr.indexOf(">"));
			addNSTmpDocs("\"" + namespace.getURI() + "\"", tmpXmlStr.indexOf(">"));
		}
	}

	/**
	 * Same layout as addElement's listing, but inserted at tmpPos. Only children are checked
	 * against elementSet, so the requested element itself is expanded; a listed child shows only
	 * its start tag with a "+ <" marker, and its subtree and end tag are left out.
	 */
	private void addChildElementContent(Element element, Set<Element> elementSet) {
		Iterator i = element.elementIterator();
		// child is null
		if (!i.hasNext()) {
			addSpaceToPos();
			addDocs("  <", tmpPos);
			addElementHeadToPos(element);
			addDocs(element.getStringValue(), tmpPos);
			addDocs("</", tmpPos);
			addElementEndToPos(element);
			return;
		}
		// child not null
		addSpaceToPos();
		addDocs("- <", tmpPos);
		addElementHeadToPos(element);
		addDocs("\n", tmpPos);
		i = element.elementIterator();
		while (i.hasNext()) {
			spaceNum++;
			childElement = (Element) i.next();
			if (!elementSet.contains(childElement)) {
				addChildElementContent(childElement, elementSet);
			} else {
				addSpaceToPos();
				addDocs("+ <", tmpPos);
				addElementHeadToPos(childElement);
				addDocs("\n", tmpPos);
				// A collapsed child gets no end tag, so spaceNum is lowered here instead of in
				// addElementEndToPos, balancing the raise made above.
				spaceNum--;
			}
		}
		addSpaceToPos();
		addDocs("  </", tmpPos);
		addElementEndToPos(element);
	}

	/**
	 * Two spaces per level, written at tmpPos.
	 */
	private void addSpaceToPos() {
		for (int i = spaceNum; i > 0; i--) {
			addDocs("  ", tmpPos);
		}
	}

	private void addElementHeadToPos(Element element) {
		ns = element.getNamespace();
		if (!ns.getPrefix().equals("")) {
			addDocs(ns.getPrefix(), tmpPos);
			addDocs(":", tmpPos);
		}
		addDocs(element.getName(), tmpPos);
		addAttributeToPos(element);
		addDocs(">", tmpPos);
	}

	/**
	 * Lowers spaceNum in the same way as addElementEnd.
	 */
	private void addElementEndToPos(Element element) {
		ns = element.getNamespace();
		if (!ns.getPrefix().equals("")) {
			addDocs(ns.getPrefix(), tmpPos);
			addDocs(":", tmpPos);
		}
		addDocs(element.getName(), tmpPos);
		addDocs(">", tmpPos);
		addDocs("\n", tmpPos);
		spaceNum--;
	}

	private void addAttributeToPos(Element element) {
		Iterator i = element.attributeIterator();
		while (i.hasNext()) {
			this.attribute = (Attribute) i.next();
			addDocs(" " + attribute.getName(), tmpPos);
			addDocs("=", tmpPos);
			addDocs("\"" + attribute.getValue() + "\"", tmpPos);
		}
	}

	/**
	 * Return: XPath Sets
	 */
	@SuppressWarnings("unchecked")
	public Set<String> colAll() {
		// Collects the XPath of every element that has child elements, root included, in init's
		// positional format: <r><a><b/></a><c/></r> gives {"/r", "/r/a"}.
		Set<String> xmlPaneSet = new HashSet<String>();
		Element rootElement = xmlDocument.getRootElement();
		StringBuffer XPath = new StringBuffer();
		XPath.append("/");
		if (!rootElement.getNamespace().getPrefix().equals("")) {
			XPath.append(rootElement.getNamespace().getPrefix());
			XPath.append(":");
		}
		XPath.append(rootElement.getName());

		setAddElement(rootElement, XPath, xmlPaneSet);
		return xmlPaneSet;
	}

	/**
	 * Returns false for every element: a leaf never enters the loop, and a parent returns the
	 * result for its last child, which by the same rule is false. So hasChild is false after each
	 * loop, the path of every parent is added, and leaves add nothing.
	 */
	private boolean setAddElement(Element element, StringBuffer XPath, Set<String> xmlPaneSet) {
		Iterator i = element.elementIterator();
		boolean hasChild = false;
		if (i.hasNext()) {
			Map<String, Integer> indexMap = new HashMap<String, Integer>();
			i = element.elementIterator();
			while (i.hasNext()) {
				childElement = (Element) i.next();

				// XPath
				if (!indexMap.containsKey(childElement.getQualifiedName())) {
					indexMap.put(childElement.getQualifiedName(), 1);
				} else {
					Integer num = indexMap.get(childElement.getQualifiedName());
					indexMap.remove(childElement.getQualifiedName());
					indexMap.put(childElement.getQualifiedName(), num + 1);
				}
				childXPath = new StringBuffer();
				childXPath.append(XPath);
				childXPath.append("/");
				if (!childElement.getNamespace().getPrefix().equals("")) {
					childXPath.append(childElement.getNamespace().getPrefix());
					childXPath.append(":");
				}
				childXPath.append(childElement.getName());
				Integer elementNameIndex = (Integer) indexMap.get(childElement.getQualifiedName());
				if (elementNameIndex != 1) {
					childXPath.append("[");
					childXPath.append(elementNameIndex);
					childXPath.append("]");
				}
				hasChild = setAddElement(childElement, childXPath, xmlPaneSet);
			}
			if (!hasChild) {
				xmlPaneSet.add(XPath.toString());
			}
		}
		return hasChild;
	}

}
