// Stand-in for the vendor's single sign-on library, used because the real one can't be had here.
package cz.px.api.nativesso;

import java.nio.charset.StandardCharsets;

/**
 * Makes a single sign-on token for the current user. The stand-in token is the UTF-8 bytes of
 * "TARGET:user", where user is the system property nativesso.user, else user.name.
 */
public class SingleSignOn {

    private final Target target;

    public SingleSignOn(Target target) {
        this.target = target;
    }

    public byte[] gssToken() throws Exception {
        String user = System.getProperty("nativesso.user", System.getProperty("user.name"));
        return (target.name() + ":" + user).getBytes(StandardCharsets.UTF_8);
    }
}
