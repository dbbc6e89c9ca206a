package unnamed;

/**
 * Detail row shown under a match title row: competition, status and score texts (HTML), TV channels,
 * odds and the id of the linked pronostic (0 when there is none).
 */
public class MatchDetailItem {
    public int matchId;
    public String competition;
    public String statusText;
    public String scoreText;
    public String tvChannels;
    public int status;
    public OddsMap<Odds> odds;
    public int pronoId;

    public MatchDetailItem(int matchId, String competition, String statusText, String scoreText, String tvChannels, int status, OddsMap<Odds> odds, int pronoId) {
        this.matchId = matchId;
        this.competition = competition;
        this.statusText = statusText;
        this.scoreText = scoreText;
        this.tvChannels = tvChannels;
        this.status = status;
        this.odds = odds;
        this.pronoId = pronoId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{matchId=" + matchId + ", competition='" + competition + "', status=" + status + ", pronoId=" + pronoId + ", odds=" + odds + '}';
    }
}
