/*
 * Builds French display strings, mostly HTML fragments, for pronostics and matches. pronosticText
 * only adds a fixed bold underlined prefix before delegating to pronosticTextWithPrefix.
 * finalScoreText starts from scoreSummary's output and may append a handicap line. finalScoreText,
 * scoreSummary and statusHtml may read resource strings through AnalyticsManager's singleton
 * context, so that context must be available before those calls.
 */
package unnamed;

import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.List;

public class PronosticFormatter {

    public static String pronosticText(Pronostic pronostic) throws Exception {
        return pronosticTextWithPrefix(pronostic,"<u><b>Pronostic :</b></u> ");
    }

    /**
     * A null prefix is skipped. Example: type "2", decided, home score 1, team1 "Lyon" gives
     * "<winner> gagnant avec Lyon +1.", while type "1" with the same score gives "Lyon +1.".
     */
    public static String pronosticTextWithPrefix(Pronostic pronostic, String prefix) throws Exception {
        StringBuilder textBuilder = new StringBuilder();

        if(prefix != null){
            textBuilder.append(prefix);
        }

        // Type "N" is the draw case; any other type is worded as a winner. getType must not return
        // null, since equals is called on it.
        if (pronostic.getType().equals("N")){
            textBuilder.append("Match nul");

            // Only a decided draw names a handicap. Home is checked first, so when both scores are
            // positive only the home side is written.
            if(pronostic.isDecided()) {
                if (pronostic.getScore().home > 0) {
                    textBuilder.append(" avec ");
                    textBuilder.append(pronostic.team1);
                    textBuilder.append(" +");
                    textBuilder.append(pronostic.getScore().home);
                } else if (pronostic.getScore().away > 0) {
                    textBuilder.append(" avec ");
                    textBuilder.append(pronostic.team2);
                    textBuilder.append(" +");
                    textBuilder.append(pronostic.getScore().away);
                }
            }
        } else {
            // An undecided pronostic only names the winner, whatever the scores hold.
            if (!pronostic.isDecided()) {
                textBuilder.append(pronostic.getWinnerName());
                textBuilder.append(" gagnant");
            } else if (pronostic.getScore().home > 0) {
                // If the type already names the home side, the winner text would repeat it, so
                // only the team and its handicap are written.
                if (!pronostic.getType().equals("1")) {
                    textBuilder.append(pronostic.getWinnerName());
                    textBuilder.append(" gagnant");
                    textBuilder.append(" avec ");
                }
                textBuilder.append(pronostic.team1);
                textBuilder.append(" +");
                textBuilder.append(pronostic.getScore().home);
            } else if (pronostic.getScore().away > 0) {
                if (!pronostic.getType().equals("2")) {
                    textBuilder.append(pronostic.getWinnerName());
                    textBuilder.append(" gagnant");
                    textBuilder.append(" avec ");
                }
                textBuilder.append(pronostic.team2);
                textBuilder.append(" +");
                textBuilder.append(pronostic.getScore().away);
            }
        }
        // The half-time suffix applies only to HalfTimePronostic instances whose isHalfTime is
        // true.
        if (pronostic instanceof HalfTimePronostic) {
            if (((HalfTimePronostic) pronostic).isHalfTime()) {
                textBuilder.append(" à la mi-temps");
            }
        }

        // The period is always added. A decided non-draw with both scores at zero therefore yields
        // just the prefix followed by ".".
        textBuilder.append(".");

        return (textBuilder.toString());
    }


    /**
     * Give HTML string joining the lines of the match, one per line.
     */
    public static String scoreListHtml(MatchData matchData) {
        StringBuilder builder = new StringBuilder();

        // With null lines the result is an empty string. Every line, including the last, is
        // followed by a break tag.
        List<String> lines = matchData.lines;
        if (lines != null) {
            for (String line : lines) {
                builder.append(line);
                builder.append("<br />");
            }
        }

        return builder.toString();
    }


    /**
     * Give final score text (including Handicap score on "end of match")
     */
    public static String finalScoreText(Pronostic match) {
        StringBuilder builder = new StringBuilder();

        builder.append(scoreSummary(match));
        // The handicap line needs both isDecided and isFinished. The resource string serves as the
        // format pattern, with getHandicapText as its argument.
        if (match.isDecided() && match.isFinished()) {
            builder.append(String.format(AnalyticsManager.getInstance().context.getString(R.string.score_en_fin_de_match_avec_handicap), match.getHandicapText()));
        }

        return builder.toString();
    }


    /**
     * (Pronostic or MatchData) Give score text
     */
    public static String scoreSummary(MatchData matchData){
        StringBuilder builder = new StringBuilder();

        String scoreHT = matchData.halfTimeScore;
        // Only the half-time part gets its own break tag. The remaining parts are appended with no
        // separator added here.
        if(scoreHT != null && !scoreHT.isEmpty()) {
            builder.append(String.format("<u>mi-temps :</u> %s", scoreHT));
            builder.append("<br>");
        }

        String score = matchData.scoreText;
        if(score != null && !score.isEmpty()) {
            // The "actuel" wording appears only while neither isFinished nor isEnded is true.
            // Either flag being true switches to the end-of-match resource text.
            if(!matchData.isFinished() && !matchData.isEnded()) {
                builder.append(String.format("actuel : %s", matchData.scoreText));
            } else {
                builder.append(String.format(AnalyticsManager.getInstance().context.getString(R.string.score_en_fin_de_match), matchData.scoreText));
            }
        }

        String scoreET = matchData.extraTimeScore;
        if(scoreET != null && !scoreET.isEmpty()) {
            builder.append(String.format(AnalyticsManager.getInstance().context.getString(R.string.score_apres_prolongation), matchData.extraTimeScore));
        }

        String scorePT = matchData.penaltyScore;
        if(scorePT != null && !scorePT.isEmpty()) {
            builder.append(String.format(AnalyticsManager.getInstance().context.getString(R.string.score_tirs_au_but), matchData.penaltyScore));
        }

        return builder.toString();
    }


    /**
     * Give HTML/rich text describing the status of the match
     * given computed status code.
     */
    public static String statusHtml(MatchData matchData) {
        StringBuilder builder = new StringBuilder();
        builder.append("<i>");

        // Any status code outside the listed cases, such as 0 or 2, produces an empty "<i></i>"
        // pair.
        switch (matchData.getStatus()) {
            case 3:
                builder.append("1<sup><small>ère</small></sup> mi-temps");
                break;

            case 4:
                builder.append("Mi-temps");
                break;

            case 5:
                builder.append("2<sup><small>ème</small></sup> mi-temps");
                break;

            case 10:
                builder.append("Prolongations");
                break;

            case 6:
                builder.append("Tirs au but");
                break;

            case 1:
                builder.append("Terminé");
                break;

            case 9:
                builder.append("Annulé");
                break;

            case 8:
                builder.append("Reporté");
                break;

            case 12:
                builder.append("Interrompu");
                break;

            case 11:
                builder.append("Abandonné");
                break;

            case 7:
                builder.append("Planifié");
                break;
        }

        builder.append("</i>");

        return builder.toString();
    }

}
