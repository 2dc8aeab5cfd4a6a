package timon.common.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element with attributes and either a text or child elements, written as XML text.
 */
public class XmlElement {
	
	private final String name;
	private final List<String[]> attributes = new ArrayList<String[]>();
	private final List<XmlElement> children = new ArrayList<XmlElement>();
	/**
	 * While null, the children are written; once set, the text is written and the children never
	 * are.
	 */
	private String text;
	
	/**
	 * Creates an element with the given name.
	 */
	public XmlElement(String name) {
		this.name = name;
	}
	
	/**
	 * Adds an empty child element with the given name and returns it.
	 */
	public XmlElement addChild(String name) {
		XmlElement child = new XmlElement(name);
		children.add(child);
		return child;
	}
	
	/**
	 * Adds a child element with the given name that holds the given value as its text, and returns it.
	 */
	public XmlElement addChild(String name, Object value) {
		XmlElement child = addChild(name);
		// String.valueOf turns a null value into the text "null", not an empty element.
		child.text = String.valueOf(value);
		return child;
	}
	
	/**
	 * Adds an attribute with the given name and value.
	 */
	public void addAttribute(String name, Object value) {
		// Attributes are written in the order added; duplicate names are not checked.
		attributes.add(new String[]{name, String.valueOf(value)});
	}
	
	/**
	 * Returns the element with its attributes and children as XML text, one element a line,
	 * indented with a tab a level. Characters outside ASCII are written as numeric references.
	 */
	public String toXmlString() {
		StringBuilder sb = new StringBuilder();
		write(sb, "");
		return sb.toString();
	}
	
	private void write(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(name);
		for(String[] attribute : attributes) {
			sb.append(' ').append(attribute[0]).append("=\"").append(escape(attribute[1])).append('"');
		}
		// An element with neither text nor children closes itself, as in <var ... />.
		if(text == null && children.isEmpty()) {
			sb.append(" />\n");
			return;
		}
		sb.append('>');
		if(text != null) {
			sb.append(escape(text));
		} else {
			sb.append('\n');
			for(XmlElement child : children) {
				child.write(sb, indent + "\t");
			}
			// Puts the closing tag at the same indent as the opening tag.
			sb.append(indent);
		}
		sb.append("</").append(name).append(">\n");
	}
	
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		// Steps by code point, so a character outside the BMP becomes one reference, e.g.
		// &#128512;, not two surrogates.
		for(int n = 0; n < s.length(); n = s.offsetByCodePoints(n, 1)) {
			int c = s.codePointAt(n);
			if(c == '&') {
				sb.append("&amp;");
			} else if(c == '<') {
				sb.append("&lt;");
			} else if(c == '>') {
				sb.append("&gt;");
			} else if(c == '"') {
				sb.append("&quot;");
			} else if(c > 127) {
				sb.append("&#").append(c).append(';');
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
	
}
