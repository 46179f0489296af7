/*
 * Loads an XML document from a local file, an HTTP GET, a stream or a string, converting JSON
 * input to XML first, then strips disallowed characters and builds a DOM. Reading works through a
 * cursor: setUnitName names a repeated element, selectUnit or nextUnit stores the matching list
 * and a position in the shared nodeList and index fields, and the getString, getInt, putString,
 * addNode and clearNodes family then act on that selected node. Tag and attribute lookups ignore
 * case. putUnitIntoObject walks getFieldName results and copies each value into a same-named
 * public field by reflection, and getTextDocument serializes the possibly edited DOM back to text.
 */
package com.ralleren.tvslide4droid;

import android.util.Base64;

import com.ralleren.json.XML;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

// TVXMLReader parses, reads and modifies XML documents; JSON input is converted to XML.
public class TVXMLReader
{
	public static final String TAG = "TVXMLReader";

	private static final String NOT_SAFE_IN_XML_1_0 = "[^\\x09\\x0A\\x0D\\x20-\\xFF\\x85\\xA0-\\uD7FF]";

	// declare the DOM model :
	private Document document = null;
	/**
	 * Set only when the document is fetched over HTTP.
	 */
	private URL url;

	// currently selected node list :
	private NodeList nodeList = null;
	/**
	 * Scope for unit searches; parse sets it to the document element and setRootElement can move
	 * it.
	 */
	private Element rootElement = null;
	/**
	 * Position of the selected unit in nodeList, -1 when nothing is selected; nextUnit adds one to
	 * it.
	 */
	private int index = -1;
	private String rootElementName = null;
	private String unitName = null;
	/**
	 * Unit tag that nodeList was last built for; selectUnit rebuilds nodeList only when this
	 * differs from unitName or nodeList is null.
	 */
	private String currentUnit = "";
	private int fieldIndex = 0;
	private String name = "Stream";
	/**
	 * Charset name used to decode input; when null, parse looks for an encoding declaration in the
	 * data.
	 */
	String forcedFormat;

	/**
	 * Holds nodes gathered by hand so case-insensitive searches can be returned as a NodeList;
	 * being a plain list, it does not follow later changes to the tree.
	 */
	private class MyNodeList implements NodeList
	{
		ArrayList<Node> nodes = new ArrayList<Node>();

		public void addNode(Node node)
		{
			nodes.add(node);
		}

		public Node item(int index)
		{
			return nodes.get(index);
		}

		public int getLength()
		{
			return nodes.size();
		}
	}
	// constructor reads in the urlString content to a XML document
	public TVXMLReader(String urlString, boolean isLocalFile, String forceFormat) throws Exception
	{
		// name only labels log messages with the path or URL.
		name = urlString;
		this.forcedFormat = forceFormat;
		InputStream stream = null;
		HttpURLConnection connection = null;
		try
		{
			TVLog.i(TAG+"/init", urlString + ((isLocalFile)?" (Local)":" (Distant)"));
			if(isLocalFile)
			{
				// Only the file name's ending selects JSON handling; any other local file is read
				// as raw bytes.
				if(urlString.toLowerCase().endsWith(".json"))
				{
					String content = TVUtils.loadTextFile(urlString);
					if(content != null)
					{
						try
						{
							// The content is wrapped as the single element of a Root array, so
							// even a top-level array becomes one object before XML.toString. If
							// the JSON is malformed the exception is only printed, stream stays
							// null, and parse then throws IOException.
							content = "{\"Root\":[" + content + "]}";
							JSONObject jsonObj = new JSONObject(content);
							content = XML.toString(jsonObj);
							stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					File file = new File(urlString);
					stream = new FileInputStream(file);
				}
				parse(stream);
			}
			else
			{
				try
				{
					url = TVUtils.makeCorrectURL(urlString);
					connection = TVUtils.getHttpConnection(url);
					connection.setConnectTimeout(TVUtils.HTTP_TIMEOUT);
					connection.setReadTimeout(TVUtils.HTTP_TIMEOUT);
					connection.setRequestMethod("GET");
					connection.setUseCaches(false);
					connection.connect();
					stream = connection.getInputStream();
				} catch (Exception e) {
					TVLog.e(TAG, e.toString());
					throw e;
				}
				parse(stream);
			}
		}
		finally
		{
			// parse already closes the stream; errors from closing again are swallowed.
			if(stream != null) try { stream.close();} catch(Exception e) {}
			if(connection != null) try { connection.disconnect();} catch(Exception e) {}
		}
	}

	public TVXMLReader(String urlString, boolean isLocalFile) throws Exception
	{
		this(urlString, isLocalFile, null);
	}

	/**
	 * The single String is document text, not a path; it goes to the (String, String) constructor
	 * with no forced charset.
	 */
	public TVXMLReader(String text) throws Exception
	{
		this(text, (String)null);
	}

	/**
	 * Returns null instead of throwing when loading or parsing fails, without logging anything.
	 */
	static public TVXMLReader Builder(String urlString, boolean bIsLocalFile)
	{
		try {
			return new TVXMLReader(urlString, bIsLocalFile);
		} catch (Exception e) {}
		return null;
	}

	static public TVXMLReader Builder(String text)
	{
		TVXMLReader reader = null;
		try {
			reader = new TVXMLReader(text);
		} catch (Exception e) {
			TVLog.w(TAG, "Error decoding document: "+e.toString()); }
		return reader;
	}

	public Document getDocument()
	{
		return(document);
	}

	public TVXMLReader(InputStream stream) throws Exception
	{
		this(stream, null);
	}

	public TVXMLReader(InputStream stream, String forceFormat) throws Exception
	{
		name = "Stream";
		forcedFormat = forceFormat;
		parse(stream);
	}

	public TVXMLReader(String text, String forceFormat) throws Exception
	{
		name = "String";
		forcedFormat = forceFormat;
		try {
			// The text is tried as a JSON object first; on success the converted XML is wrapped in
			// a <JSON> element so it has a single root. Any JSON failure just means the text is
			// taken as XML.
			JSONObject jsonObj = new JSONObject(text);
			text = XML.toString(jsonObj);
			text = "<JSON>"+text+"</JSON>";
			TVLog.i(TAG, "Document is JSON");
		} catch(Exception e) {
			TVLog.i(TAG, "Document is XML");
		}
		// Encoded as UTF-8; unless forceFormat is given, parse decodes it by its encoding
		// declaration or, lacking one, with the platform default.
		InputStream stream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		parse(stream);
	}

	public void parse(InputStream stream) throws Exception
	{
		// A null stream, such as after a failed JSON conversion, fails here before anything is
		// read.
		if(stream == null) throw new IOException();

		String str = "";
		TVLog.i(TAG+"/parse", "Starting to read and sanitize XML "+name);
		BufferedInputStream input = new BufferedInputStream(stream);

		String charset = forcedFormat;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[16384];
			int read;
			while ((read = stream.read(buffer, 0, buffer.length)) >= 0)
			{
				String c;
				if(charset != null)
					c = new String(buffer, 0, read, charset);
				else
					c = new String(buffer, 0, read);

				// Detect the charset from the XML declaration
				if(charset == null)
				{
					// Detection stops once one chunk yields a charset, because charset is then no
					// longer null. The first "encoding" anywhere in the chunk is used.
					int p = c.indexOf("encoding");
					if (p >= 0)
					{
						int dq = c.indexOf("\"", p);
						int sq = c.indexOf("'", p);
						// Picks whichever quote appears first after the word. Example:
						// encoding='iso-8859-1' has sq before dq, so quote is ', start points at
						// i, end at the closing quote, and charset becomes ISO-8859-1.
						String quote = (sq >= 0 && (dq < 0 || sq < dq)) ? "'" : "\"";
						int start = c.indexOf(quote, p) + 1;
						if ((start > 0) && (start < c.length()))
						{
							int end = c.indexOf(quote, start);
							if (end > start)
							{
								charset = c.substring(start, end).toUpperCase();
								if(charset.equals("UTF-16")) charset = "UTF-8";
								c = new String(buffer, 0, read, charset);
							}
						}
					}
				}
				// The bytes are joined and decoded as a whole below, then cleaned, so characters
				// the DOM parser rejects never reach it. If reading fails partway, the text
				// gathered so far is still parsed below.
				bytes.write(buffer, 0, read);
			}
		}
		catch(Exception e)
		{
			TVLog.e(TAG+"/parse", "Error reading xml: "+e.toString());
		}
		finally
		{
			try { input.close(); stream.close(); } catch(Exception e) {}
		}
		try
		{
			// An unknown charset name makes the String constructor throw; that is logged and str
			// stays "", so the document parse below gets empty input.
			if(charset != null)
				str = sanitizeStringForXML(new String(bytes.toByteArray(), charset));
			else
				str = sanitizeStringForXML(new String(bytes.toByteArray()));
		}
		catch(Exception e)
		{
			TVLog.e(TAG+"/parse", "Error reading xml: "+e.toString());
		}

		TVLog.i(TAG+"/parse", "Building document");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities of the parsed document
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception e) {}
		DocumentBuilder mDoBuilder = factory.newDocumentBuilder();
		// Parse errors propagate to the caller. On success rootElement is reset to the document
		// element, undoing any earlier setRootElement.
		document = mDoBuilder.parse(new InputSource(new StringReader(str)));
		rootElement = document.getDocumentElement();
		rootElementName = document.getDocumentElement().getNodeName();
		TVLog.i(TAG + "/parse", "Done parsing XML, root element: " + rootElementName);
	}

	public static String sanitizeStringForXML(String input)
	{
		return input.replaceAll(NOT_SAFE_IN_XML_1_0, "");
	}

	/**
	 * Reports the encoding named in the parsed text's declaration, null when it had none.
	 */
	public String getEncoding() { return(document.getXmlEncoding()); }

	public String getRootElementName()
	{ return(rootElementName); }

	/**
	 * Narrows later unit searches to the first element with this exact, case-sensitive tag in
	 * document order; returns false and leaves the scope unchanged when none exists.
	 */
	public boolean setRootElement(String name)
	{
		NodeList elements = document.getElementsByTagName(name);
		if(elements == null) return(false);
		if(elements.getLength() <= 0) return(false);
		Node node = elements.item(0);
		if(node == null) return(false);
		if(node.getNodeType() != Node.ELEMENT_NODE) return(false);
		rootElement = (Element) node;
		rootElementName = rootElement.getTagName();
		return(true);
	}

	public void setUnitName(String name)
	{ unitName = name; }

	/**
	 * Works through selectUnit(0), so it also moves the cursor to the first unit; returns -1 when
	 * that selection fails.
	 */
	public int countUnits()
	{
		selectUnit(0);
		if(nodeList != null) return(nodeList.getLength());
		return(-1);
	}

	/**
	 * Prepends each ancestor's name up to the document element. Example: <item> inside <channel>
	 * inside root <rss> gives //rss/channel/item. Sibling positions are not recorded, so the path
	 * matches every element with that chain of names.
	 */
	public String getNodePath(Node node)
	{
		Node parent = node;
		String xpath = node.getNodeName();
		Element documentElement = document.getDocumentElement();
		while(parent != null)
		{
			parent = parent.getParentNode();
			if(parent == null) continue;
			xpath = parent.getNodeName() + "/" + xpath;
			if(parent.equals(documentElement)) break;
		}
		return("//"+xpath);
	}

	/**
	 * Scans every descendant of root, but not root itself, and keeps name matches in document
	 * order.
	 */
	public NodeList getElementsByTagNameIgnoreCase(Element root, String name)
	{
		name = name.toLowerCase();
		MyNodeList result = new MyNodeList();
		NodeList list = root.getElementsByTagName("*");
		for(int i=0; i<list.getLength(); i++)
		{
			if(list.item(i).getNodeName().equalsIgnoreCase(name))
				result.addNode(list.item(i));
		}
		TVLog.i(TAG, "getElementsByTagNameIgnoreCase("+name+") : "+result.getLength()+"/"+list.getLength());
		return(result);
	}

	/**
	 * Finds the first case-insensitive match under rootElement, then evaluates its ancestor path
	 * as XPath over the whole document, so the result holds every element sharing that exact-case
	 * path, even outside rootElement. If XPath fails, the case-insensitive list is returned.
	 */
	public NodeList getElementsByTagName(String name)
	{
		NodeList result = getElementsByTagNameIgnoreCase(rootElement, name);
		if(result != null && result.getLength() > 0)
		{
			Node node = result.item(0);
			String path = getNodePath(node);
			XPath xPath = XPathFactory.newInstance().newXPath();
			try
			{
				result = (NodeList) xPath.compile(path).evaluate(document, XPathConstants.NODESET);
			}
			catch (Exception e)
			{
				TVLog.w(TAG, "XPath failed: " + e.toString());
			}
		}
		return(result);
	}

	/**
	 * Moves the cursor to unit i of unitName, returning false when unitName is null or i is past
	 * the end.
	 */
	public boolean selectUnit(int i)
	{
		String error = null;
		if(unitName != null)
		{
			if(!currentUnit.equals(unitName) || nodeList == null)
				nodeList = getElementsByTagNameIgnoreCase(rootElement, unitName);
			if(nodeList != null)
			{
				currentUnit = unitName;
				if(nodeList.getLength() > 0)
				{
					if(i < nodeList.getLength())
					{
						index = i;
						return (true);
					}
					else error = "selectUnit error: index out of bounds";
				}
				else error = "selectUnit error: nodeList empty";
			}
			else error = "selectUnit error: nodeList null";
		}
		// When the unit name equals the root element's name, the document's own child list is
		// selected instead.
		if(rootElementName.equals(unitName))
			if(selectRoot())
				return(true);
		if(error != null)
			TVLog.w(TAG, error);
		// Any failure clears the selection, so getters that check nodeList return empty results.
		nodeList = null;
		index = -1;
		return(false);
	}

	/**
	 * Null or empty values are skipped and count as success. Types are matched by Class.toString:
	 * int, float, double, String and int[], which is split on commas ("1,2,3" gives {1,2,3});
	 * fields of other types are left unchanged. Unknown fields or bad numbers log and return
	 * false.
	 */
	private boolean setValue(Object object, String fieldName, String value)
	{
		if(value == null || value.equals("")) return(true);
		try
		{
			// getField finds only public fields, including inherited ones.
			Field f = object.getClass().getField(fieldName);
			Class t = f.getType();
			TVLog.i("setValue", "Trying to set "+value+" into "+fieldName+" type " +
					t+" of object "+object.getClass().toString());
			if(t.toString().equals("int"))
			{
				int i = Integer.parseInt(value);
				f.set(object, i);
			}
			else if(t.toString().equals("float"))
			{
				float f9 = Float.parseFloat(value);
				f.set(object, f9);
			}
			else if(t.toString().equals("double"))
			{
				double f9 = Double.parseDouble(value);
				f.set(object, f9);
			}
			else if(t.toString().equals("class java.lang.String"))
			{
				f.set(object, value);
			}
			else if(t.toString().equals("class [I"))
			{
				String valueTab[] = value.split(",");
				int numbersTab[] = new int[valueTab.length];
				for (int i = 0; i < valueTab.length; i++)
				{
					numbersTab[i] = Integer.parseInt(valueTab[i]);
				}
				f.set(object, numbersTab);

			}
		}
		catch(Exception e)
		{
			TVLog.i("setValue", "Failed to set value: "+e.toString());
			return(false);
		}
		return(true);
	}

	/**
	 * Asks getFieldName for positions 0, 1, 2 and so on until it returns null; a field that fails
	 * to set does not stop the loop, and path names match no Java field.
	 */
	public void putUnitIntoObject(Object obj)
	{
		int i = 0;
		while(true)
		{
			String fname = getFieldName(i++);
			if(fname == null) break;
			setValue(obj, fname, getString(fname));
		}
	}

	/**
	 * After a failed selection index is -1, so the next call starts again at unit 0.
	 */
	public boolean nextUnit()
	{
		return(selectUnit(index+1));
	}

	/**
	 * Selects the document's own child list, normally the root element, as unit 0.
	 */
	public boolean selectRoot()
	{
		nodeList = document.getChildNodes();
		if(nodeList != null)
		{
			if(nodeList.getLength() > 0)
			{
				index = 0;
				return(true);
			}
			TVLog.w(TAG, "selectRoot error: NodeList empty");
		}
		TVLog.w(TAG, "selectRoot error: NodeList null");
		nodeList = null;
		index = -1;
		return(false);
	}

	public void setFieldIndex(int i)
	{
		fieldIndex = i;
	}

	/**
	 * Selects units from 0 until selectUnit fails and returns the first whose element text equals
	 * value ignoring case; the cursor stays on the match, or is cleared when none matches.
	 */
	public int findEntryIndex(String element, String value)
	{
		int i = 0;
		while(selectUnit(i++))
			if(getString(element).equalsIgnoreCase(value)) return(i-1);
		return(-1);
	}

	/**
	 * Searches descendants at any depth in document order and returns the first element whose name
	 * matches ignoring case, or null.
	 */
	public Node getNodeIgnoreCase(Element parent, String name)
	{
		NodeList nodes = parent.getElementsByTagName("*");
		for(int i=0; i<nodes.getLength(); i++)
		{
			try
			{
				Node elem = nodes.item(i);
				if(elem.getNodeType() == Node.ELEMENT_NODE)
				{
					String nname = elem.getNodeName();
					if(nname != null && nname.equalsIgnoreCase(name))
						return(elem);
				}
			} catch(Exception e) {}
		}
		return(null);
	}

	/**
	 * Compares name against each descendant's path relative to parent, such as "group/value",
	 * ignoring case, and joins every match's text or attribute value. The first separator is ? and
	 * later ones are commas: matches a, b and c give "a?b,c".
	 */
	public String getNodesIgnoreCase(Element parent, String name, String attribute)
	{
		NodeList nodes = parent.getElementsByTagName("*");
		String result = "";
		boolean first = true;
		boolean bUseDoubleDot = true;
		for(int i=0; i<nodes.getLength(); i++)
		{
			try
			{
				Node elem = nodes.item(i);
				if(elem.getNodeType() == Node.ELEMENT_NODE)
				{
					String nname = elem.getNodeName();
					Element fullPathNode = (Element)elem;
					Node pnode = fullPathNode.getParentNode();
					// A direct child of parent keeps its bare name.
					while(pnode != null && pnode != parent)
					{
						nname = pnode.getNodeName()+"/"+nname;
						pnode = pnode.getParentNode();
					}
					String value = "";
					if(nname != null && nname.equalsIgnoreCase(name))
					{
						if(attribute == null)
							value = elem.getTextContent();
						else value = getAttributeIgnoreCase(elem, attribute);
						if(first)
						{ result = value; first = false; }
						else
						{
							if (bUseDoubleDot)
							{
								result += "?" + value;
								bUseDoubleDot = false ;
							}
							else result += "," + value;
						}
					}
				}
			} catch(Exception e) {}
		}
		return(result);
	}

	/**
	 * Returns the value of the first attribute whose name matches ignoring case, or "" when none
	 * does.
	 */
	public String getAttributeIgnoreCase(Node node, String name)
	{
		NamedNodeMap attributes = node.getAttributes();
		String attrname;
		for(int i=0; i<attributes.getLength(); i++)
		{
			try
			{
				attrname = attributes.item(i).getNodeName();
				if(attrname != null && attrname.equalsIgnoreCase(name))
					return (attributes.item(i).getTextContent());
			} catch(Exception e) {}
		}
		return("");
	}

	/**
	 * Trims characters at or below space from both ends, then decodes a base64, payload.
	 */
	private String cleanString(String result)
	{
		try
		{
			int len = result.length();
			if(len > 0)
			{
				int i1 = 0;
				int i2 = len - 1;
				// Remove blanks at beginning :
				while (result.charAt(i1) <= ' ')
				{
					i1++;
					if (i1 >= len) break;
				}
				// Remove blanks at the end :
				while (result.charAt(i2) <= ' ')
				{
					i2--;
					if (i2 < 0) break;
				}
				i2++;
				if (i1 >= 0 && i2 > i1 && i2 <= len)
					result = result.substring(i1, i2);
			}
		} catch(Exception e) {
			TVLog.e(TAG, "Error in cleanString: "+e.toString());
		}
		// The "base64," prefix is checked after the trim above. The 7
		// characters of the prefix are skipped before decoding.
		if(result.toLowerCase(Locale.ROOT).startsWith("base64,"))
		{
			String t = result.substring(7);
			try {
				// Decoded with the NO_PADDING and NO_WRAP flags into the platform default charset;
				// if decoding throws, the text is returned with its prefix.
				return(new String(Base64.decode(t.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP)));
			} catch(Exception e) {}
		}
		return(result);
	}

	/**
	 * Reads unit index of unitTag directly, leaving nodeList and index alone, and returns its
	 * text, an attribute, the first tag descendant's text or that descendant's attribute,
	 * depending on which of tag and attribute are null. Writing currentUnit makes the next
	 * selectUnit rebuild its list unless unitName equals unitTag.
	 */
	public String getString(String unitTag, int index, String tag, String attribute)
	{
		NodeList unitList = getElementsByTagNameIgnoreCase(rootElement, unitTag);
		String result = "";
		if(unitList != null)
		{
			currentUnit = unitTag;
			if(unitList.getLength() > 0)
			{
				if(index < unitList.getLength())
				{
					Node node = unitList.item(index);
					if(tag == null && attribute == null)
						result = node.getTextContent();
					else if(tag == null && attribute != null)
						result = getAttributeIgnoreCase(node, attribute);
					else if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						Node item = getNodeIgnoreCase((Element)node, tag);
						if(item != null)
						{
							if(attribute == null) result = item.getTextContent();
							else if(attribute != null) result = getAttributeIgnoreCase(item, attribute);
						}
						if(result.isEmpty())
							TVLog.w(TAG, "getString on "+unitTag+" error: res is empty");
					}
					else TVLog.w(TAG, "getString on "+unitTag+" error: not an ELEMENT_NODE");
				}
			}
		}
		return(cleanString(result));
	}

	/**
	 * Replaces the whole content of the first descendant named tag, ignoring case, in the selected
	 * unit; a missing tag is not created.
	 */
	public void putString(String tag, String value)
	{
		if(nodeList != null)
		{
			Node node = nodeList.item(index);
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				Node item = getNodeIgnoreCase((Element)node, tag);
				if(item != null) item.setTextContent(value);
			}
		}
	}

	public void addNode(String name, int value)
	{
		addNode(name, Integer.toString(value));
	}

	public void addNode(String name, float value)
	{
		addNode(name, Float.toString(value));
	}

	/**
	 * Searches the whole document for the first element with this exact name; if found it is
	 * updated in place wherever it is, otherwise a new element is appended under the selected
	 * unit.
	 */
	public void addNode(String name, String value)
	{
		if(nodeList != null)
		{
			NodeList list;
			Node rootNode = nodeList.item(index);
			Element node;
			boolean addToDoc = false;
			list = document.getElementsByTagName(name);
			if(list.getLength() > 0 && list.item(0).getNodeType() == Node.ELEMENT_NODE)
				node = (Element)list.item(0);
			else
			{
				node = document.createElement(name);
				addToDoc = true;
			}
			// Per DOM, setNodeValue on an element child has no effect, so an element whose first
			// child is an element keeps its content.
			Node valchild = node.getFirstChild();
			if(valchild != null) valchild.setNodeValue(value);
			else
			{
				Text mValueText = document.createTextNode(value);
				node.appendChild(mValueText);
			}
			if(addToDoc) rootNode.appendChild(node);
		}
	}

	public void addNode(String parentName, String valueName, float value)
	{
		addNode(parentName, valueName, Float.toString(value));
	}

	/**
	 * Each call appends a new valueName element, so repeated calls add siblings; nothing happens
	 * when parentName is absent from the selected unit.
	 */
	public void addNode(String parentName, String valueName, String value)
	{
		if(nodeList != null)
		{
			Node rootNode = nodeList.item(index);
			if(rootNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Node item = getNodeIgnoreCase((Element)rootNode, parentName);
				if(item != null)
				{
					Element elem = document.createElement(valueName);
					Text mValueText = document.createTextNode(value);
					elem.appendChild(mValueText);
					item.appendChild(elem);
				}
			}
		}
	}

	/**
	 * Empties the first descendant named parentName of the selected unit, removing text and child
	 * elements alike.
	 */
	public void clearNodes(String parentName)
	{
		if(nodeList != null)
		{
			Node rootNode = nodeList.item(index);
			if(rootNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Node item = getNodeIgnoreCase((Element)rootNode, parentName);
				if(item != null && item.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elem = (Element)item;
					NodeList cl = ((Element)item).getChildNodes();
					// The child list is live: remove from the end
					for(int i=cl.getLength()-1; i>=0; i--)
						elem.removeChild(cl.item(i));
				}
			}
		}
	}

	/**
	 * A tag is matched as a path relative to the selected unit, so nested values need names like
	 * "a/b"; all matches are joined as getNodesIgnoreCase does, then trimmed and base64-decoded by
	 * cleanString.
	 */
	public String getString(String tag, String attribute)
	{
		String result = "";
		if(nodeList != null)
		{
			if(index >= 0)
			{
				if(index < nodeList.getLength())
				{
					Node node = nodeList.item(index);

					if(tag == null && attribute == null)
						result = node.getTextContent();
					else if(tag == null && attribute != null)
						result = getAttributeIgnoreCase(node, attribute);
					else if(node.getNodeType() == Node.ELEMENT_NODE)
					{
						result = getNodesIgnoreCase((Element)node, tag, attribute);
					}
					else TVLog.w(TAG, "getString on "+tag+":"+attribute+" error: not an ELEMENT_NODE");
				}
				else TVLog.w(TAG, "Index out of range");
			}
		}
		return(cleanString(result));
	}

	public String getString(String name)
	{
		return(getString(name, null));
	}

	/**
	 * Any parse failure yields def, including the "" returned when nothing is selected or found,
	 * and joined multi-match text such as "1?2".
	 */
	public int getInt(String tag, String attribute, int def)
	{
		try
		{
			String s = getString(tag, attribute);
			return Integer.parseInt(s);
		} catch(Exception e)
		{
			return (def);
		}
	}

	public int getInt(String name, int def)
	{
		return(getInt(name, null, def));
	}

	public long getLong(String tag, String attribute, long def)
	{
		long result;
		try
		{
			// Values are parsed as long, so a number beyond the long range returns def.
			result = Long.parseLong(getString(tag, attribute));
		} catch(Exception e)
		{
			return(def);
		}
		return(result);
	}

	public long getLong(String name, long def)
	{
		return(getLong(name, null, def));
	}

	/**
	 * Float.parseFloat also accepts forms like "1e3" and "NaN", so these parse instead of
	 * returning def.
	 */
	public float getFloat(String tag, String attribute, float def)
	{
		try
		{
			return Float.parseFloat(getString(tag, attribute));
		} catch(Exception e)
		{
			return (def);
		}
	}

	public float getFloat(String name, float def)
	{
		return(getFloat(name, null, def));
	}

	/**
	 * Returns the name of attribute index_ of the selected unit, or null past the last attribute;
	 * NamedNodeMap order is not necessarily source order.
	 */
	public String getUnitTagName(int index_)
	{
		Node node;
		if(nodeList != null)
		{
			if(index >= 0 && index < nodeList.getLength())
			{
				node = nodeList.item(index);
			    if(node != null)
				{
					NamedNodeMap attribNodes = node.getAttributes();
					if(index_ < attribNodes.getLength())
						return(attribNodes.item(index_).getNodeName());
				}
			}
		}
		return(null);
	}

	/**
	 * Returns the name of attribute index_ on the first descendant named name in the selected
	 * unit, or null.
	 */
	public String getTagName(String name, int index_)
	{
		Node node;
		if(nodeList != null)
		{
			if(index >= 0 && index < nodeList.getLength())
			{
				node = nodeList.item(index);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					node = getNodeIgnoreCase((Element)node, name);
					if(node != null)
					{
						NamedNodeMap attribNodes = node.getAttributes();
						if(index_ < attribNodes.getLength())
							return(attribNodes.item(index_).getNodeName());
					}
				}
			}
		}
		return(null);
	}

	/**
	 * Builds the path of node relative to root. Example: value inside group inside the unit gives
	 * "group/value" with last true, ancestors adding a trailing slash; a direct child of root
	 * yields its name plus a slash whatever last is.
	 */
	private String getNodePath(Node root, Node node, boolean last)
	{
		Node parent = node.getParentNode();
		if(parent != null && !parent.equals(root))
			return(getNodePath(root, parent, false) + node.getNodeName() + (last?"":"/"));
		return(node.getNodeName()+"/");
	}

	/**
	 * Names the index_-th descendant element of the selected unit in document order. A direct
	 * child with at most one child node gives its bare name, a deeper one gives its relative path,
	 * and any element with several child nodes gives "", so whitespace-separated containers such
	 * as <g>\n<v>1</v>\n</g> are skipped; null marks the end or no selection. These names fit the
	 * path matching in getString.
	 */
	public String getFieldName(int index_)
	{
		Node node;
		if(nodeList != null)
		{
			if(index >= 0 && index < nodeList.getLength())
			{
				node = nodeList.item(index);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element)node;
					NodeList children = element.getElementsByTagName("*");
					node = children.item(index_);
					if(node != null && node.getNodeType() == Node.ELEMENT_NODE)
					{
						NodeList subNode = node.getChildNodes();
						if(!node.getParentNode().equals(element) || subNode.getLength() > 1)
						{
							if(subNode.getLength() <= 1) return(getNodePath(element, node, true));
							else return("");
						}
						else if(subNode.getLength() <= 1) return(node.getNodeName());
					}
				}
			}
		}
		return(null);
	}

	// getTextDocument() convert Document to String
	public String getTextDocument()
	{
		// Serializes the current DOM, including edits from addNode and putString, with an XML
		// declaration, indentation and utf-8 as declared encoding; transform errors become a
		// RuntimeException.
		if(document != null)
		{
			try
			{
				Writer writer = new StringWriter();
				Transformer transformer = TransformerFactory.newInstance()
						.newTransformer();
				transformer.setOutputProperty(
						OutputKeys.OMIT_XML_DECLARATION, "no");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
				transformer.transform(new DOMSource(document), new StreamResult(
						writer));
				return writer.toString();
			}
			catch (Exception ex)
			{
				throw new RuntimeException("Error converting to String", ex);
			}
		}
		else return("");
	}

	/**
	 * Always returns false and changes nothing.
	 */
	public boolean rebuild() {
		return(false);
	}
}
