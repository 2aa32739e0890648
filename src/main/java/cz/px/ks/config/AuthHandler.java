package cz.px.ks.config;

/**
 * User name and password of one connection. Holders keep the instance, and Credentials.update
 * changes it in place, so a saved change reaches them.
 */
public class AuthHandler {

    private volatile String username;
    private volatile String password;

    AuthHandler(String username, String password) {
        set(username, password);
    }

    void set(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }
}
