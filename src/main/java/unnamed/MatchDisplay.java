package unnamed;

import android.graphics.Color;

import com.dravavia.dev.parions.juste.pronostics.R;

/**
 * How a match row shows its match: the team names and the status badge (html on backgroundRes,
 * in textColor). A match shows its score, or its pick when it has no score; a pronostic shows its
 * pick, green when it won, red when it lost.
 */
public class MatchDisplay {
    public static final int COLOR_WON = Color.rgb(0, 128, 0);
    public static final int COLOR_LOST = Color.rgb(192, 0, 0);

    public CharSequence homeName;
    public CharSequence awayName;
    public String html;
    public int textColor;
    public int backgroundRes;

    public MatchDisplay(MatchData match) {
        homeName = match.team1 == null ? "" : match.team1;
        awayName = match.team2 == null ? "" : match.team2;
        if (match instanceof Pronostic) {
            Pronostic pronostic = (Pronostic) match;
            html = String.format("<b>%s</b>", pronostic.getType());
            backgroundRes = R.drawable.bg_mini_blue;
            Boolean won = null;
            if (pronostic instanceof HalfTimePronostic) {
                won = ((HalfTimePronostic) pronostic).won;
            } else if (pronostic.isEnded() && pronostic.hasScore()) {
                try {
                    won = pronostic.isGoodPrediction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textColor = won == null ? Color.WHITE : (won ? COLOR_WON : COLOR_LOST);
        } else {
            if (match.scoreText != null && !match.scoreText.isEmpty()) {
                html = String.format("<b>%s</b>", match.scoreText);
            } else if (match.pronostic != null && !match.pronostic.isEmpty()) {
                html = match.pronostic;
            } else {
                html = "-";
            }
            backgroundRes = R.drawable.bg_mini_white_border_green;
            textColor = match.isInPlay() ? COLOR_LOST : Color.BLACK;
        }
    }
}
