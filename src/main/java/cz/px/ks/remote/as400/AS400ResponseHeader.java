/*
 * Turns the cdhead element of a CDCP SOAP response into a PxResponseHeader. The constructor is
 * private, so fromElement is the only way to build one: it reads child element texts, substituting
 * defaults when an element is absent, plus two attributes. The accessors expose the values through
 * the PxResponseHeader contract, and As400Endpoint also reads pocet directly to decide whether to
 * parse records.
 */
package cz.px.ks.remote.as400;

import cz.px.ks.model.PxResponseHeader;

import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AS400ResponseHeader extends PxResponseHeader {
    /**
     * Package-private so that As400Endpoint can read pocet without going through count().
     */
    final String nako;
    final String text;
    final int pocet;
    final String datbur;
    final String caprij;
    final String cazpra;

    private AS400ResponseHeader(String nako, String text, int pocet, String datbur, String caprij, String cazpra) {
        this.nako = nako;
        this.text = text;
        this.pocet = pocet;
        this.datbur = datbur;
        this.caprij = caprij;
        this.cazpra = cazpra;
    }

    @Override
    public String toString() {
        return "AS400ResponseHeader{" +
                "nako='" + nako + '\'' +
                ", text='" + text + '\'' +
                ", pocet=" + pocet +
                ", datbur=" + datbur +
                ", caprij=" + caprij +
                ", cazpra=" + cazpra +
                '}';
    }

    @Override
    public int count() {
        return pocet;
    }

    @Override
    public String nako() {
        return nako;
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public String casbur() {
        // casbur is served from the cazpra attribute; caprij is exposed only through toString.
        return cazpra;
    }

    @Override
    public String datbur() {
        return datbur;
    }

    /**
     * Defaults when a child element is absent: nako "HDR0000", text "", pocet 0, datbur
     * "1900-01-01". A missing attribute gives the empty string per DOM. pocet " 5 " trims to 5,
     * while "-1" or "abc" throws NumberFormatException.
     */
    public static AS400ResponseHeader fromElement(Element hdr) {
        return new AS400ResponseHeader(
                subElementText(hdr, "nako").orElse("HDR0000"),
                subElementText(hdr, "text").orElse(""),
                subElementText(hdr, "pocet").map(Integer::parseUnsignedInt).orElse(0),
                subElementText(hdr, "datbur").orElse("1900-01-01"),
                hdr.getAttribute("caprij"),
                hdr.getAttribute("cazpra")
        );
    }

    private static Optional<String> subElementText(Element element, String subName) {
        // getElementsByTagName searches all descendants in document order, so the first match at
        // any depth is used; an element that is present but empty yields "", not the default.
        NodeList nl = element.getElementsByTagName(subName);
        return nl.getLength() > 0 ? Optional.of(trim(nl.item(0).getTextContent())) : Optional.empty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

}
