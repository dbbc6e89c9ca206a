package unnamed;

/**
 * A pronostic of the pronos feed: the pick (pronostic: "1", "N" or "2") on a match, with an
 * optional handicap (home: "H:A", goals added to team1 and team2, e.g. "0:1"), a title, an
 * analysis (message) and a reliability from 0 to 100 (favorite).
 */
public class Pronostic extends MatchData {
    /** A pronostic whose match kicked off more than this ago is dropped from the list. */
    private static final long LIFETIME = 2L * 24 * 3600 * 1000;

    public String title;
    public String message;
    public int index;
    public String favorite;
    public String home;

    /**
     * Goals given by the handicap to team1 (home) and team2 (away).
     */
    public static class Score {
        public int home;
        public int away;

        public Score(int home, int away) {
            this.home = home;
            this.away = away;
        }
    }

    /**
     * True when the pronostic is too old to be kept.
     */
    public boolean isExpired() {
        return date != null && date.getTime() < System.currentTimeMillis() - LIFETIME;
    }

    /**
     * The pick: "1", "N" or "2".
     */
    public String getType() {
        return pronostic == null ? "" : pronostic;
    }

    /**
     * True when the pick comes with a handicap.
     */
    public boolean isDecided() {
        Score score = getScore();
        return score.home != 0 || score.away != 0;
    }

    public Score getScore() {
        Score score = new Score(0, 0);
        if (home != null && !home.trim().isEmpty()) {
            String[] parts = home.trim().split("[:\\-]");
            try {
                score.home = Integer.parseInt(parts[0].trim().replace("+", ""));
                if (parts.length > 1) {
                    score.away = Integer.parseInt(parts[1].trim().replace("+", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return score;
    }

    /**
     * The name of the team picked to win, "Nul" for a draw.
     */
    public String getWinnerName() {
        if (getType().equals("1")) {
            return team1;
        }
        if (getType().equals("2")) {
            return team2;
        }
        return "Nul";
    }

    /**
     * The reliability of the pronostic from 0 to 100, -1 when unknown.
     */
    public int getReliability() {
        try {
            return Integer.parseInt(favorite.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean hasScore() {
        return scoreText != null && !scoreText.trim().isEmpty();
    }

    /**
     * The score the pick is judged on.
     */
    protected String judgedScore() {
        return scoreText;
    }

    /**
     * The judged score "a-b" with the handicap added, as {team1 goals, team2 goals}.
     */
    protected int[] handicapScore() {
        String[] parts = judgedScore().trim().split("\\s*[-:]\\s*");
        Score handicap = getScore();
        return new int[]{Integer.parseInt(parts[0].trim()) + handicap.home, Integer.parseInt(parts[1].trim()) + handicap.away};
    }

    /**
     * The final score with the handicap added, e.g. "2-2" for "2-1" and handicap "0:1".
     */
    public String getHandicapText() {
        try {
            int[] score = handicapScore();
            return score[0] + "-" + score[1];
        } catch (Exception e) {
            return scoreText;
        }
    }

    /**
     * True when the pick matches the result, handicap included. Throws without a score.
     */
    public boolean isGoodPrediction() {
        int[] score = handicapScore();
        String result = score[0] > score[1] ? "1" : (score[0] == score[1] ? "N" : "2");
        return result.equals(getType());
    }

    /**
     * True when the pick matches the result of the score itself, handicap left out. Throws without
     * a score.
     */
    public boolean isGoodScorePrediction() {
        String[] parts = judgedScore().trim().split("\\s*[-:]\\s*");
        int home = Integer.parseInt(parts[0].trim());
        int away = Integer.parseInt(parts[1].trim());
        String result = home > away ? "1" : (home == away ? "N" : "2");
        return result.equals(getType());
    }
}
