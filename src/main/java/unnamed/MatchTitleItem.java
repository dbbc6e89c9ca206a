package unnamed;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Title row of a match, holding its HTML-formatted texts.
 */
public class MatchTitleItem implements Serializable, Cloneable{


    /**
     * Team names, time, pronostic or score, formatted as HTML
     */
    public Integer matchId;
    public Spanned teamA;
    public Spanned teamB;
    public Spanned htmlTime;
    public Spanned pronoOrScore;
    public Date date;
    public String flagUrl;


    /**
     * Background resource of "1/N/2" or of "score"
     */
    public int statusBackground;


    public int statusColor;


    /**
     * FDJ index, as number and as HTML
     */
    public Integer indexFdj;
    public Spanned indexFdjHtml;


    // match has a TV diffusion ?
    public boolean isTvDiffusion;

    // Bookmaker match ?
    public boolean isBookmaker;


    /**
     * Sub-items of this item when used as an expandable item
     */
    public List<Object> children;


    /**
     * True if this item is expanded
     */
    public boolean expanded;


    /**
     * Object.clone is shallow. The Spanned fields, the date and children stay shared with
     * the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    /**
     * Strings are parsed into Spanned once, here. Time and indexFdj are wrapped in <small>, and
     * a null indexFdj is concatenated as the text "null". children starts null and
     * expanded starts false.
     */
    public MatchTitleItem(Integer matchId, String teamA, String teamB, String time, String score, Integer indexFdj, int color,
                          int bgResource, Date date, boolean isTvDiffusion, boolean isBookmaker, String
                          flagUrl) {
        super();

        this.matchId = matchId;
        this.teamA = Html.fromHtml(teamA);
        this.teamB = Html.fromHtml(teamB);
        this.htmlTime = Html.fromHtml("<small>" + time + "</small>");
        this.pronoOrScore = Html.fromHtml(score);
        this.indexFdj = indexFdj;
        // indexFdj keeps the raw value, and this field keeps its rendered form. Changing one does
        // not update the other.
        this.indexFdjHtml = Html.fromHtml("<small>" + indexFdj + "</small>");
        this.statusBackground = bgResource;
        this.statusColor = color;
        this.date = date;
        this.flagUrl = flagUrl;
        this.isTvDiffusion = isTvDiffusion;
        this.isBookmaker = isBookmaker;

    }


    @Override
    public String toString() {

        // Labels here differ from the field names, e.g. "heure" for htmlTime.
        return "ItemMatchTitre{" +
                "isTvDiffusion=" + isTvDiffusion +
                ", id_match=" + matchId +
                ", htmlEquipe_a=" + teamA +
                ", htmlEquipe_b=" + teamB +
                ", heure=" + htmlTime +
                ", pronostic1N2_ou_score=" + pronoOrScore +
                ", date=" + date +
                ", bgResource1N2=" + statusBackground +
                ", color=" + statusColor +
                ", indexFdj=" + indexFdj +
                ", indexFdjHtml=" + indexFdjHtml +
                ", isBookmakerMatch=" + isBookmaker +
                ", invisibleChildren=" + children +
                ", openedItem=" + expanded +
                ", flagUrl='" + flagUrl + '\'' +
                '}';
    }
}
