package unnamed;

import java.util.Date;

/**
 * Day header row of a match or pronostic list; sticky in the lists that use the header decoration.
 */
public class HeaderTextItem {
    public Date date;
    public int count;
    public String title;

    public HeaderTextItem(Date date, int count) {
        this.date = date;
        this.count = count;
        this.title = ShareHelper.formatLongDate(date);
    }

    @Override
    public String toString() {
        return "HeaderTextItem{title='" + title + "', count=" + count + '}';
    }
}
