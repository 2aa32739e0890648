// Stand-in for the vendor's single sign-on library, used because the real one can't be had here.
package cz.px.api.nativesso;

/** The API a single sign-on token is made for: one value per KS endpoint part. */
public enum Target {
    PSE, CDCP
}
