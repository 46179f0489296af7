package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (not served by any registry here): only the
 * members this project calls, plus createRequestData/parseResponse, which this stand-in's own
 * transport uses.
 *
 * Writes a SOAP 1.1 envelope around the request SoapObject and reads the answer's Body into bodyIn.
 * With dotNet set (document/literal, as ASP.NET services expect) the method element declares its
 * namespace as the default one, so every child element is in it, and no xsi:type is written. Without
 * dotNet (rpc/encoded) the method element is prefixed, children are unqualified and carry xsi:type
 * (the addMapping entries give the type of a KvmSerializable). Answers are always read into
 * SoapObject / SoapPrimitive, never into mapped classes, so avoidExceptionForUnknownProperty has
 * nothing to act on here. A SOAP Fault in the answer makes parseResponse throw an IOException
 * carrying faultcode and faultstring (bodyIn then holds the Fault element).
 */
public class SoapSerializationEnvelope {
    /** SOAP 1.1, the only version this stand-in writes. The value is this stand-in's own. */
    public static final int VER11 = 110;

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public boolean dotNet;
    public boolean avoidExceptionForUnknownProperty;
    /** When set, properties whose value is null are left out instead of being sent as xsi:nil. */
    public boolean skipNullProperties;
    /** The answer's Body content (a SoapObject) after a call. */
    public Object bodyIn;

    private SoapObject bodyOut;
    private final List<Object[]> mappings = new ArrayList<>(); // {namespace, name, class}

    public SoapSerializationEnvelope(int version) {
        if (version != VER11)
            throw new IllegalArgumentException("this stand-in writes SOAP 1.1 only");
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    @SuppressWarnings("rawtypes")
    public void addMapping(String namespace, String name, Class clazz) {
        mappings.add(new Object[] {namespace, name, clazz});
    }

    /**
     * The first property of the answer's Body element (e.g. the XxxResult of an XxxResponse): a
     * SoapObject when it has child elements, a SoapPrimitive when it is a leaf; null when absent.
     */
    public Object getResponse() {
        if (!(bodyIn instanceof SoapObject))
            return null;
        SoapObject body = (SoapObject) bodyIn;
        return body.count() == 0 ? null : body.info(0).getValue();
    }

    // ---- writing ----

    /** The request as UTF-8 bytes (used by this stand-in's transport). */
    public byte[] createRequestData() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:c=\"").append(ENC)
                .append("\" xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        if (bodyOut != null)
            writeObject(sb, bodyOut.name(), bodyOut, true, "", new int[] {0});
        sb.append("</v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void writeObject(StringBuilder sb, String tagName, SoapObject so, boolean isMethod,
                             String defaultNs, int[] prefixes) {
        String ns = so.namespace();
        String tag;
        if (dotNet) {
            tag = tagName;
            sb.append('<').append(tag);
            if (!ns.isEmpty() && !ns.equals(defaultNs)) {
                sb.append(" xmlns=\"").append(escape(ns)).append('"');
                defaultNs = ns;
            }
        } else {
            if (!ns.isEmpty()) {
                String p = "n" + prefixes[0]++;
                tag = p + ":" + tagName;
                sb.append('<').append(tag).append(" xmlns:").append(p).append("=\"").append(escape(ns)).append('"');
            } else {
                tag = tagName;
                sb.append('<').append(tag);
            }
            if (isMethod)
                sb.append(" v:encodingStyle=\"").append(ENC).append('"');
        }
        sb.append('>');
        for (int i = 0; i < so.count(); i++) {
            PropertyInfo p = so.info(i);
            writeProperty(sb, p.getName(), p.getValue(), p.type(), defaultNs, prefixes);
        }
        sb.append("</").append(tag).append('>');
    }

    private void writeProperty(StringBuilder sb, String name, Object value, Object type,
                               String defaultNs, int[] prefixes) {
        if (name == null || name.isEmpty())
            name = "item";
        if (value == null) {
            if (!skipNullProperties)
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            return;
        }
        if (value instanceof SoapObject) {
            writeObject(sb, name, (SoapObject) value, false, defaultNs, prefixes);
            return;
        }
        sb.append('<').append(name);
        if (value instanceof KvmSerializable) {
            KvmSerializable kvm = (KvmSerializable) value;
            if (!dotNet) {
                Object[] mapping = findMapping(value, type);
                if (mapping != null) {
                    String p = "n" + prefixes[0]++;
                    sb.append(" xmlns:").append(p).append("=\"").append(escape((String) mapping[0]))
                            .append("\" i:type=\"").append(p).append(':').append(escape((String) mapping[1])).append('"');
                }
            }
            sb.append('>');
            Hashtable<Object, Object> table = new Hashtable<>();
            for (int i = 0; i < kvm.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo(i, table, info);
                writeProperty(sb, info.getName(), kvm.getProperty(i), info.type(), defaultNs, prefixes);
            }
        } else {
            if (!dotNet) {
                String xsdType = xsdType(value);
                if (xsdType != null)
                    sb.append(" i:type=\"d:").append(xsdType).append('"');
            }
            sb.append('>');
            if (value instanceof byte[])
                sb.append(android.util.Base64.encodeToString((byte[]) value, android.util.Base64.NO_WRAP));
            else
                sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private Object[] findMapping(Object value, Object type) {
        for (Object[] m : mappings)
            if (m[2] == value.getClass())
                return m;
        if (type instanceof String)
            for (Object[] m : mappings)
                if (type.equals(m[1]))
                    return m;
        return null;
    }

    private static String xsdType(Object value) {
        if (value instanceof String || value instanceof SoapPrimitive) return "string";
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Short) return "short";
        if (value instanceof Byte) return "byte";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Float) return "float";
        if (value instanceof Double) return "double";
        if (value instanceof byte[]) return "base64Binary";
        return null;
    }

    /** Escapes markup characters; characters that XML 1.0 cannot carry are left out. */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default:
                    if (c == '\t' || c == '\n' || (c >= 0x20 && c < 0xD800) || (c >= 0xE000 && c <= 0xFFFD)) {
                        sb.append(c);
                    } else if (Character.isHighSurrogate(c) && i + 1 < s.length()
                            && Character.isLowSurrogate(s.charAt(i + 1))) {
                        sb.append(c).append(s.charAt(++i));
                    }
            }
        }
        return sb.toString();
    }

    // ---- reading ----

    /** Reads an answer into bodyIn (used by this stand-in's transport). */
    public void parseResponse(InputStream in) throws IOException {
        bodyIn = null;
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // not every parser knows this feature
            }
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            doc = builder.parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("answer is not XML: " + e.getMessage(), e);
        }
        Element envelope = doc.getDocumentElement();
        if (envelope == null || !"Envelope".equals(localName(envelope)))
            throw new IOException("answer is not a SOAP envelope");
        Element body = null;
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && "Body".equals(localName(n))) {
                body = (Element) n;
                break;
            }
        if (body == null)
            throw new IOException("SOAP envelope without Body");
        Element content = firstElement(body);
        if (content == null)
            return;
        SoapObject read = readObject(content);
        bodyIn = read;
        if ("Fault".equals(localName(content)) && ENV.equals(content.getNamespaceURI())) {
            String code = childText(content, "faultcode");
            String text = childText(content, "faultstring");
            if (text == null)
                text = content.getTextContent().trim();
            throw new IOException("SOAP fault " + (code == null ? "" : code + ": ") + text);
        }
    }

    private static SoapObject readObject(Element e) {
        SoapObject so = new SoapObject(e.getNamespaceURI(), localName(e));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element c = (Element) n;
                Object v = readValue(c);
                so.addProperty(new PropertyInfo(localName(c), v, v == null ? null : v.getClass()));
            }
        }
        return so;
    }

    private static Object readValue(Element e) {
        String nil = e.getAttributeNS(XSI, "nil");
        if ("true".equals(nil) || "1".equals(nil))
            return null;
        if (firstElement(e) != null)
            return readObject(e);
        return new SoapPrimitive(e.getNamespaceURI(), localName(e), e.getTextContent());
    }

    private static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static String childText(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(localName(n)))
                return n.getTextContent().trim();
        return null;
    }

    private static String localName(Node n) {
        String local = n.getLocalName();
        if (local != null)
            return local;
        String qname = n.getNodeName();
        return qname.substring(qname.indexOf(':') + 1);
    }
}
