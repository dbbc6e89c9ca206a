/*
 * Abstract holder of a username and password; create always returns a CredentialsImpl built from
 * both values.
 */
package unnamed;

abstract class Credentials {

    static Credentials create(String username, String password) {
        return new CredentialsImpl(username, password);
    }

    public abstract String getUsername();

    public abstract String getPassword();
}
