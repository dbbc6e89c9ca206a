package unnamed;

/**
 * Title row of one pari ("Pari n°42"): its number of pronostics, the author and the author's logo url
 * used on the shared image.
 */
public class PariHeaderItem {
    public String title;
    public int betCount;
    public String author;
    public String tag;

    public PariHeaderItem(String title, int betCount, String author, String tag) {
        this.title = title;
        this.betCount = betCount;
        this.author = author;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "PariHeaderItem{title='" + title + "', betCount=" + betCount + ", author='" + author + "', tag='" + tag + "'}";
    }
}
