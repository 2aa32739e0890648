/*
 * Holds the attributes of a response header element, read once by fromElement into final fields.
 */
package cz.px.ks.remote.postgres;

import cz.px.ks.model.PxResponseHeader;

import java.util.Optional;

import org.w3c.dom.Element;

public class PgResponseHeader extends PxResponseHeader {

  private final String nako;
  private final String text;
  private final int count;
  private final String casbur;
  private final String datbur;

  private PgResponseHeader(String nako, String text, int count, String casbur) {
    this.nako = nako;
    this.text = text;
    this.count = count;
    this.casbur = casbur;
    // datbur is the first 10 characters of casbur, or all of casbur when it is shorter; an empty
    // casbur gives an empty datbur.
    this.datbur = casbur.length() >= 10 ? casbur.substring(0, 10) : casbur;
  }

  @Override
  public String toString() {
    return "PgResponseHeader{" +
      "nako='" + nako + '\'' +
      ", text='" + text + '\'' +
      ", count=" + count +
      ", casbur=" + casbur +
      '}';
  }

  @Override
  public int count() {
    return count;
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
    return casbur;
  }

  @Override
  public String datbur() {
    return datbur;
  }

  /**
   * Missing or blank attributes fall back to defaults. count must be a non-negative integer, since
   * parseUnsignedInt throws on a value such as -1.
   */
  static PgResponseHeader fromElement(Element hdr) {
    return new PgResponseHeader(
      getAttribute(hdr, "nako").orElse("HDR0000"),
      getAttribute(hdr, "text").orElse(""),
      getAttribute(hdr, "count").map(Integer::parseUnsignedInt).orElse(0),
      getAttribute(hdr, "ks-casbur").orElse("")
    );
  }

  private static Optional<String> getAttribute(Element element, String attrName) {
    // DOM returns an empty string for an absent attribute, so after trimming, absent and blank
    // values look alike and both become empty.
    String s = element.getAttribute(attrName).trim();
    return s.isEmpty() ? Optional.empty() : Optional.of(s);
  }

}
