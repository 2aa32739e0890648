/*
 * A session-based authenticator that logs in with a Base64-encoded GSS token created by
 * SingleSignOn for the configured target. Both request builders embed the token that was prepared
 * just before each login.
 */
package cz.px.ks.remote.auth;

import cz.px.api.nativesso.SingleSignOn;
import cz.px.api.nativesso.Target;
import cz.px.ks.remote.ApiEndpoint;

import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleSignOnAuthenticator extends SessionBasedAuthenticator {
    
    private static final Logger LOG = LogManager.getLogger(SingleSignOnAuthenticator.class);

    private final Target ssoTarget;
    
    private String token;
    
    public SingleSignOnAuthenticator(ApiEndpoint apiEndpoint, Target ssoTarget) {
        super(apiEndpoint);
        this.ssoTarget = ssoTarget;
    }

    /**
     * Runs before every login, so each login sends a newly created token; an empty token makes the
     * login return false without contacting the server.
     */
    @Override
    boolean beforeLoginRequest() {
        token = createToken();
        return !token.isEmpty();
    }
    
    @Override
    String makeLoginRequestForPostgres() {
        return "<loginGSS xmlns='"+ apiEndpoint.namespace +"'>" + 
                "<token>" + token + "</token>" + 
               "</loginGSS>";
    }

    @Override
    String makeLoginRequestForAs400() {
        return "<PSE:loginGSS xmlns:PSE='"+ apiEndpoint.namespace +"'>" + 
                "<token>" + token + "</token>" + 
                "<application>PSE_WS</application>" + 
               "</PSE:loginGSS>";
    }

    /**
     * Any exception is logged and turned into an empty string instead of being thrown.
     */
    private String createToken() {
        try {
            SingleSignOn sso = new SingleSignOn(ssoTarget);
            byte[] token = sso.gssToken();
            return Base64.getEncoder().encodeToString(token);
        } catch (Exception e) {
            LOG.error("Cannot create SSO token: " + e.getMessage(), e);
            return "";
        }
    }

}
