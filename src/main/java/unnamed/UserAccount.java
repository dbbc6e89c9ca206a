package unnamed;

/**
 * The logged-in user, built from the "user" object of an auth.php answer (see AuthWebView).
 */
public class UserAccount extends UserProfile {
    public String email;
    /** "provider/number", e.g. "z/42". */
    public String accountId;
    public String provider;
    public boolean validationPending;

    public String getProvider() {
        return provider;
    }

    /**
     * True when the account comes from an external login provider, not a login and password.
     */
    public boolean isExternalAccount() {
        return provider != null && !provider.equals("z");
    }
}
