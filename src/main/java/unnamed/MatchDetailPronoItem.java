package unnamed;

/**
 * Detail row of a pronostic: the match details plus the pronostic's title, analysis, pick and
 * reliability (0 to 100, -1 hides it).
 */
public class MatchDetailPronoItem extends MatchDetailItem {
    public String pronoTitle;
    public String analysis;
    public String pick;
    public int reliability;
    public String pronostic1N2;

    public MatchDetailPronoItem(int matchId, String pronoTitle, String analysis, String pick, int reliability, String pronostic1N2, String scoreText, String tvChannels, OddsMap<Odds> odds, String competition, String statusText, int status) {
        super(matchId, competition, statusText, scoreText, tvChannels, status, odds, 0);
        this.pronoTitle = pronoTitle;
        this.analysis = analysis;
        this.pick = pick;
        this.reliability = reliability;
        this.pronostic1N2 = pronostic1N2;
    }
}
