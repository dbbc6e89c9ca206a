package unnamed;

/**
 * Edit row (odds selection) that replaces a match detail row while a pronostic is being made.
 */
public class MatchDetailRow {
    public MatchDetailItem detail;

    public MatchDetailRow(MatchDetailItem detail) {
        this.detail = detail;
    }
}
