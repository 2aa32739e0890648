// Stand-in for the market's PSE/CDCP API, used because the real one can't be had here.
package standin.market;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** SOAP 1.1 request reading and a tiny reply builder that writes no whitespace between elements. */
final class Xml {

    private Xml() {
    }

    /** A reply element: attributes, then child elements and text; written with escaping. */
    static final class El {
        final String name;
        private final List<String[]> attrs = new ArrayList<>();
        private final List<Object> kids = new ArrayList<>();

        El(String name) {
            this.name = name;
        }

        El attr(String n, Object v) {
            attrs.add(new String[] {n, String.valueOf(v)});
            return this;
        }

        El text(String t) {
            if (t != null && !t.isEmpty()) {
                kids.add(t);
            }
            return this;
        }

        /** Adds a new child element and returns the child. */
        El child(String n) {
            El e = new El(n);
            kids.add(e);
            return e;
        }

        /** Adds a child holding the text and returns this. */
        El field(String n, String text) {
            child(n).text(text);
            return this;
        }

        El fields(Map<String, String> fields) {
            fields.forEach(this::field);
            return this;
        }

        void write(StringBuilder b) {
            b.append('<').append(name);
            attrs.forEach(a -> b.append(' ').append(a[0]).append("=\"").append(esc(a[1], true)).append('"'));
            if (kids.isEmpty()) {
                b.append("/>");
                return;
            }
            b.append('>');
            kids.forEach(k -> {
                if (k instanceof El e) {
                    e.write(b);
                } else {
                    b.append(esc((String) k, false));
                }
            });
            b.append("</").append(name).append('>');
        }
    }

    static String esc(String s, boolean attr) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append(attr ? "&quot;" : "\"");
                case '\n', '\r', '\t' -> b.append(attr ? "&#" + (int) c + ";" : String.valueOf(c));
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    static String envelope(El payload) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>");
        payload.write(b);
        return b.append("</soapenv:Body></soapenv:Envelope>").toString();
    }

    static String fault(String text) {
        return envelope(new El("soapenv:Fault").field("faultcode", "soapenv:Server").field("faultstring", text));
    }

    /** Parses a SOAP request and returns the first element child of its Body. */
    static Element payload(byte[] request) throws Exception {
        Document doc;
        try {
            doc = parse(request, true);
        } catch (Exception e) {
            doc = parse(request, false); // a prefix used without its declaration: take names as they are
        }
        Element body = child(doc.getDocumentElement(), "Body");
        Element payload = body == null ? null : child(body, null);
        if (payload == null) {
            throw new MarketStandIn.Fault("No SOAP Body payload in the request");
        }
        return payload;
    }

    private static Document parse(byte[] request, boolean namespaceAware) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaceAware);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
    }

    /** The element name without any prefix, whether or not the element has a namespace. */
    static String local(Node n) {
        String s = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    /** The first element child with the given local name (any name when null), or null. */
    static Element child(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (localName == null || local(e).equals(localName))) {
                return e;
            }
        }
        return null;
    }

    /** The trimmed text of the named child element, or "" when it is missing. */
    static String childText(Node parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The attribute value, or "" when the attribute or the element is missing. */
    static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    /** The element children of a container as local name to text; none for a missing container. */
    static Map<String, String> fields(Element container) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Node n = container == null ? null : container.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                m.put(local(e), e.getTextContent());
            }
        }
        return m;
    }
}
