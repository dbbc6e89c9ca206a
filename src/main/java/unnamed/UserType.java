package unnamed;

/**
 * Bet mode of a user: SIMPLE offers only the 1/N/2 market, ADVANCED (server value "all") every
 * market of a match.
 */
public enum UserType {
    SIMPLE,
    ADVANCED
}
