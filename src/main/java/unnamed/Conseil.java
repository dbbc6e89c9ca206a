package unnamed;

import java.util.Date;

/**
 * A tip of the conf feed, shown as HTML while now lies between startDate and endDate.
 */
public class Conseil {
    public int id;
    public String state;
    public Date startDate;
    public Date endDate;
    public String content;
    public String under;

    public void setUnder(String under) {
        this.under = under;
    }

    public boolean isActive() {
        Date now = new Date();
        return (startDate == null || !now.before(startDate)) && (endDate == null || !now.after(endDate));
    }

    public String getHtml() {
        return content;
    }

    @Override
    public String toString() {
        return "Conseil{" +
                "id=" + id +
                ", state='" + state + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", under='" + under + '\'' +
                '}';
    }
}
