package unnamed;

/**
 * The value class behind {@link Credentials#create}: keeps the user name and password as given.
 */
final class CredentialsImpl extends Credentials {
    private final String username;
    private final String password;

    CredentialsImpl(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
