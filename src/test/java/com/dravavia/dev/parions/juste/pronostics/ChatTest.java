package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;

import com.dravavia.dev.parions.juste.pronostics.fragments.ChatDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import jp.wasabeef.richeditor.RichEditor;

import static org.junit.Assert.assertEquals;

/** U19 the chat about a match. */
public class ChatTest extends AppTestBase {
    /** Opens the chat of the match through its detail's write-message button (hidden in the list: the app's only opener). */
    private View openChat(String team) {
        openMatchRow(team).findViewById(R.id.match_detail_ic_write_message).performClick();
        settle();
        return dialog(ChatDialogFragment.class).getView();
    }

    private void send(View chat, String html) {
        ((RichEditor) chat.findViewById(R.id.editor)).setHtml(html);
        chat.findViewById(R.id.fragment_dialog_chat_send_button).performClick();
        settle();
    }

    /** U19: the match's messages are listed (HTML shown as text), and a message sent shows at the end. */
    @Test
    public void matchChatListsAndSends() {
        startMain();
        login("bob", "bob-pw");
        View chat = openChat("Lyon");
        assertEquals(Arrays.asList("Alice | Lyon gagne, j'en suis sûre.", "Bob | Pas avec cette défense, Marseille !"), rows(chat));
        send(chat, "Allez <b>Lyon</b>");
        assertEquals(Arrays.asList("Alice | Lyon gagne, j'en suis sûre.", "Bob | Pas avec cette défense, Marseille !", "Bob | Allez Lyon"), rows(chat));
    }

    /** A match nobody wrote about shows "no message yet"; an empty message is refused with its message. */
    @Test
    public void emptyTopicAndRefusedMessage() {
        startMain();
        login("dave", "dave-pw");
        View chat = openChat("Arsenal");
        assertEquals(Arrays.asList(activity.getString(R.string.aucun_message_dans_chat)), rows(chat));
        send(chat, "");
        assertEquals("Le message n'a pas pu être envoyé.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(activity.getString(R.string.aucun_message_dans_chat)), rows(chat));
    }
}
