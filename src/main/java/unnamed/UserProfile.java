package unnamed;

/**
 * A player's profile (profil.xml): the player itself is info, always present.
 */
public class UserProfile {
    public String userId;
    public UserInfo info = new UserInfo();
    public String description;
    public UserType type = UserType.SIMPLE;

    /**
     * "all" lets the player bet on every market, any other mode only on 1/N/2.
     */
    public void setBetMode(String betMode) {
        type = "all".equals(betMode) ? UserType.ADVANCED : UserType.SIMPLE;
    }
}
