package unnamed;

/**
 * A user's pick on one market of a match: the market is the odds at FDJ index `index`, the pick
 * is "1", "N" or "2". Markets whose type contains "Mi-Temps" are judged on the half-time score,
 * "Handicap H:A" markets with that handicap.
 */
public class HalfTimePronostic extends Pronostic {
    public String pick;
    public Double cote;
    /** The market type of the pick. */
    public String label;
    public String handicap;
    public String description;
    public int pariId;
    public boolean combine;
    /** Set by evaluate: whether the pick won, null until the match has ended. */
    public Boolean won;

    public void setIndex(int index) {
        this.index = index;
        getSelectedOdds();
    }

    public int getIndex() {
        return index;
    }

    public void setOddsIndex(int index) {
        setIndex(index);
    }

    public int getOddsIndex() {
        return index;
    }

    public Integer getIndexFdj() {
        return index;
    }

    public void setPick(String pick) {
        this.pick = pick;
    }

    public void setChoice(String choice) {
        setPick(choice);
    }

    /**
     * The pick as "1", "N" or "2" ("Nul" counts as "N").
     */
    public String getProno1N2() {
        if ("Nul".equals(pick)) {
            return "N";
        }
        return pick == null ? "" : pick;
    }

    @Override
    public String getType() {
        return getProno1N2();
    }

    /**
     * 0, 1 or 2 for the picks "1", "N" and "2"; -1 without a pick.
     */
    public int getPickIndex() {
        return "1N2".indexOf(getProno1N2().isEmpty() ? "?" : getProno1N2());
    }

    public void setCote(double cote) {
        this.cote = cote;
    }

    /**
     * The odds of the pick: the given one, else the one of the selected market.
     */
    public Double getCote() {
        if (cote != null) {
            return cote;
        }
        Odds odds = getSelectedOdds();
        return odds == null || getPickIndex() < 0 ? null : odds.getCote(getPickIndex());
    }

    public String getCoteText() {
        return ShareHelper.formatDecimal(getCote());
    }

    /**
     * The odds of the selected market, null when the match has none at that index. Also sets
     * label, and handicap for a handicap market.
     */
    public Odds getSelectedOdds() {
        Odds selected = odds == null ? null : odds.get(index);
        if (selected != null) {
            label = selected.type;
            handicap = null;
            if (selected.type != null && selected.type.contains("Handicap")) {
                handicap = selected.type.substring(selected.type.indexOf("Handicap") + "Handicap".length()).trim();
            }
            home = handicap;
        }
        return selected;
    }

    public boolean isHalfTime() {
        return label != null && label.contains("Mi-Temps");
    }

    @Override
    protected String judgedScore() {
        return isHalfTime() ? halfTimeScore : scoreText;
    }

    @Override
    public boolean hasScore() {
        String score = judgedScore();
        return score != null && !score.trim().isEmpty();
    }

    /**
     * Works out whether the pick won; throws when the score cannot be read.
     */
    public void evaluate() {
        won = null;
        if (isEnded() && hasScore()) {
            won = isGoodPrediction();
        }
    }
}
