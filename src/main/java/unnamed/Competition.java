package unnamed;

/**
 * A competition of the competitions feed; name is the key used to filter matches.
 */
public class Competition {
    public int id;
    public String name;
    public String flagUrl;

    @Override
    public String toString() {
        return "Competition{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", flagUrl='" + flagUrl + '\'' +
                '}';
    }
}
