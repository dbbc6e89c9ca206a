package unnamed;

/**
 * A message of a chat topic: displayName is shown as the author, pseudo is the author's data path.
 */
public class ChatMessage {
    public String displayName;
    public String pseudo;
    public String date;
    public String content;

    @Override
    public String toString() {
        return "ChatMessage{" +
                "displayName='" + displayName + '\'' +
                ", pseudo='" + pseudo + '\'' +
                ", date='" + date + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
