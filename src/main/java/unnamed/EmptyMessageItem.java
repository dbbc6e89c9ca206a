package unnamed;

/**
 * Row showing a message such as "no match to show" in place of an empty list.
 */
public class EmptyMessageItem {
    public String title;

    public EmptyMessageItem(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "EmptyMessageItem{title='" + title + "'}";
    }
}
