package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A football match of the feeds. status is the server's status text: a status code number
 * (see statusCode) or "fin" for a finished match; "" means planned.
 */
public class MatchData implements Serializable, Comparable<MatchData> {
    /** Status codes, as shown by PronosticFormatter.statusHtml. */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_PLANNED = 7;
    /** A match whose kick-off is older than this is over, whatever its status says. */
    private static final long MATCH_LIFETIME = 24L * 3600 * 1000;

    public Integer id;
    public Date date;
    public String status = "";
    public String competition;
    public String team1;
    public String team2;
    /** Id of the pronostic about this match, 0 when there is none. */
    public int predictionId;
    public String matchCode;
    public String stage;
    /** The pick "1", "N" or "2" given with the match, if any. */
    public String pronostic;
    public String time;
    public OddsMap<Odds> odds = new OddsMap<>();
    /** Country code of the competition's flag ("fr"), "" when none. */
    public String flags = "";
    /** TV channels broadcasting the match, one per line. */
    public List<String> lines = new ArrayList<>();
    public String halfTimeScore;
    public String scoreText;
    public String extraTimeScore;
    public String penaltyScore;

    public Date getDate() {
        return date;
    }

    /**
     * tv is the comma-separated list of channels.
     */
    public void setChannel(String tv) {
        lines = new ArrayList<>();
        for (String channel : tv.split(",")) {
            if (!channel.trim().isEmpty()) {
                lines.add(channel.trim());
            }
        }
    }

    /**
     * "fin" and "1" give 1, other numbers give themselves, "" or null give 7 (planned); any other
     * text gives 0, an unknown status.
     */
    public static int statusCode(String status) {
        if (status == null || status.trim().isEmpty()) {
            return STATUS_PLANNED;
        }
        if (status.trim().equals("fin")) {
            return STATUS_FINISHED;
        }
        try {
            return Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getStatus() {
        return statusCode(status);
    }

    public static boolean isFinished(int status) {
        return status == STATUS_FINISHED;
    }

    /** First half, half-time, second half, penalties, extra time. */
    public static boolean isLive(int status) {
        return status == 3 || status == 4 || status == 5 || status == 6 || status == 10;
    }

    /** Postponed, cancelled, abandoned, interrupted. */
    public static boolean isCancelled(int status) {
        return status == 8 || status == 9 || status == 11 || status == 12;
    }

    /**
     * Finished by its status, or kicked off more than a day ago and not live.
     */
    public boolean isFinished() {
        if (isFinished(getStatus())) {
            return true;
        }
        return date != null && !isLive(getStatus()) && date.getTime() < System.currentTimeMillis() - MATCH_LIFETIME;
    }

    /**
     * Finished, or stopped for good (cancelled, abandoned...): its score will not change.
     */
    public boolean isEnded() {
        return isFinished() || isCancelled(getStatus());
    }

    public boolean isInPlay() {
        return isLive(getStatus());
    }

    /**
     * The FDJ index of the odds of the given market type, -1 when the match has none.
     */
    public int indexOf(String marketType) {
        if (odds != null) {
            for (int i = 0; i < odds.size(); i++) {
                Odds o = odds.valueAt(i);
                if (o != null && o.type != null && o.type.equals(marketType)) {
                    return o.index;
                }
            }
        }
        return -1;
    }

    /**
     * The competition, followed by the stage when there is one.
     */
    public String getSummary() {
        String summary = competition == null ? "" : competition;
        if (stage != null && !stage.isEmpty()) {
            summary = summary.isEmpty() ? stage : summary + " - " + stage;
        }
        return summary;
    }

    /**
     * By kick-off time, then by id.
     */
    @Override
    public int compareTo(MatchData another) {
        if (date != null && another.date != null && !date.equals(another.date)) {
            return date.compareTo(another.date);
        }
        if (date != null && another.date == null) {
            return -1;
        }
        if (date == null && another.date != null) {
            return 1;
        }
        int id1 = id == null ? 0 : id;
        int id2 = another.id == null ? 0 : another.id;
        return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
    }

    @Override
    public String toString() {
        return "MatchData{" +
                "id=" + id +
                ", date=" + date +
                ", status='" + status + '\'' +
                ", competition='" + competition + '\'' +
                ", team1='" + team1 + '\'' +
                ", team2='" + team2 + '\'' +
                ", predictionId=" + predictionId +
                ", pronostic='" + pronostic + '\'' +
                ", scoreText='" + scoreText + '\'' +
                ", odds=" + odds +
                '}';
    }
}
