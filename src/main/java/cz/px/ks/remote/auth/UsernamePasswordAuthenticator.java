package cz.px.ks.remote.auth;

import cz.px.ks.config.AuthHandler;
import cz.px.ks.remote.ApiEndpoint;

public class UsernamePasswordAuthenticator extends SessionBasedAuthenticator {

    private final AuthHandler authHandler;

    public UsernamePasswordAuthenticator(ApiEndpoint apiEndpoint, AuthHandler authHandler) {
        super(apiEndpoint);
        this.authHandler = authHandler;
    }
    
    @Override
    String makeLoginRequestForPostgres() {
        return "<login xmlns='"+ apiEndpoint.namespace +"'>" + 
                "<username>" + escapeXml(authHandler.username()) + "</username>" + 
                "<password>" + escapeXml(authHandler.password()) + "</password>" + 
               "</login>";
    }

    @Override
    String makeLoginRequestForAs400() {
        return "<PSE:login xmlns:PSE='"+ apiEndpoint.namespace +"'>" + 
                "<username>" + escapeXml(authHandler.username()) + "</username>" + 
                "<password>" + escapeXml(authHandler.password()) + "</password>" + 
                "<application>*Komunikační server</application>" + 
               "</PSE:login>";
    }

    /**
     * Escape XML special characters in credentials placed into the request text.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities added by later replacements are not escaped again:
        // "<" becomes "&lt;", not "&amp;lt;". The single quote must be escaped because the request
        // text quotes the namespace with single quotes.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

}
