/*
 * Credential whose auth id is an email and whose key is a password, both kept in this class's
 * fields.
 */
package fi.bralanor.api;

public class SyveRioUserCredential extends SyveRioCredential {
    private String email;
    private String password;

    public SyveRioUserCredential() {
    }

    /**
     * The base constructor calls the setters below. These fields have no initializers, so the
     * values survive.
     */
    public SyveRioUserCredential(final String user, final String pwd) {
        super(user, pwd);
    }

    @Override
    public String getAuthId() {
        return email;
    }

    @Override
    public void setAuthId(final String user) {
        email = user;
    }

    @Override
    public String getAuthKey() {
        return password;
    }

    @Override
    public void setAuthKey(final String pwd) {
        password = pwd;
    }
}
