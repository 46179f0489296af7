package com.ralleren.tvslide4droid.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser factory, as Android's: its parsers process namespaces unless told not to,
 * so handlers get each element's local name (the JVM's default factory gives "" there). Registered
 * in META-INF/services for the tests and the start command; the parser itself is the JVM's.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		jvm.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvm.newSAXParser();
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		jvm.setNamespaceAware(awareness);
	}

	@Override
	public boolean isNamespaceAware() {
		return jvm.isNamespaceAware();
	}

	@Override
	public void setValidating(boolean validating) {
		jvm.setValidating(validating);
	}

	@Override
	public boolean isValidating() {
		return jvm.isValidating();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm.getFeature(name);
	}
}
