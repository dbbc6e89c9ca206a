/*
 * Mutable entry holding an id, label, score and flag, or a label-only placeholder.
 */
package unnamed;

public class MatchItem {
    public int id;
    public String label;
    public int score;
    public boolean flag;
    public boolean placeholder = false;

    public MatchItem(int id, String label, int score)
    {
        this(id, label, score, false);
    }

    public MatchItem(int id, String label, int score, boolean flag)
    {
        this.id = id;
        this.label = label;
        this.score = score;
        this.flag = flag;
    }

    /**
     * Label-only entries get -1 for both id and score and are marked as placeholders.
     */
    public MatchItem(String label)
    {
        this(-1, label, -1, false);
        placeholder = true;
    }

}
