package cz.px.ks;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class XMLUtils {

    private static final Logger LOG = LogManager.getLogger(XMLUtils.class);

    private XMLUtils() {
    }

    /**
     * Reads a SOAP payload into a namespace-aware Document whose first child is the payload
     * element. Returns null when the source can't be read.
     */
    public static Document sourceToDom(Source source) {
        try {
            DOMResult result = new DOMResult();
            TransformerFactory.newInstance().newTransformer().transform(source, result);
            return (Document) result.getNode();
        } catch (TransformerException | RuntimeException e) {
            LOG.error("Cannot read XML response: " + e.getMessage());
            return null;
        }
    }

    /**
     * Appends one child element named name holding value as text.
     */
    public static void addFieldToElement(Element parent, String name, String value) {
        Element field = parent.getOwnerDocument().createElement(name);
        field.setTextContent(value);
        parent.appendChild(field);
    }
}
