/*
 * Shows a dialog with a rich-text editor for writing a chat message tied to a topic and an
 * associated id, above a MatchListFragment in a child container. newInstance stores the topic and
 * id as arguments, and onCreateView reads them back, wires the formatting buttons and shows the
 * list. The send button runs sendMessage, which posts through the PronoAuthManager singleton and
 * rebuilds the list from its success callback.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.richeditor.RichEditor;

import org.json.JSONException;

import unnamed.AnalyticsManager;
import unnamed.ChatMessageSender;
import unnamed.PronoAuthManager;

public class ChatDialogFragment extends androidx.fragment.app.DialogFragment implements OnClickListener {

    View rootView;
    Map<String, String> requestParams = new HashMap<String, String>();
    /**
     * Public topic constants; whatever topic string is given is sent as chat[topic] unchanged.
     */
    public static String TOPIC_USER = "USER";
    public static String TOPIC_MATCH = "MATCH";
    private String topic;
    private int associatedId;
    private View sendButton;
    private RichEditor editor;
    MatchListFragment chatListFragment;

    /**
     * Storing topic and id as arguments lets them survive the fragment being recreated;
     * onCreateView reads them back under the same keys.
     */
    public static ChatDialogFragment newInstance(int associatedId, String topic){
        ChatDialogFragment fragment = new ChatDialogFragment();
        Bundle args = new Bundle();
        args.putString("topic", topic);
        args.putInt("id_associated", associatedId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns without sending when the editor is not bound or holds no HTML. Each call builds a
     * fresh parameter map, so nothing from an earlier send remains. When the user is logged in and
     * a web view exists, a ChatMessageSender is also created with the HTML and the current time in
     * milliseconds as a string; any exception there is printed and ignored.
     */
    public void sendMessage(){
        if(editor == null){
            return;
        }
        if(editor.getHtml() == null){
            return;
        }


        requestParams = new HashMap<String, String>();
        requestParams.put("action", "chat");
        requestParams.put("chat[topic]", topic);
        requestParams.put("chat[id_associated]", String.valueOf(associatedId));
        requestParams.put("chat[message]", editor.getHtml().toString());
        try {
            if (PronoAuthManager.getInstance().isLoggedIn())
                if (PronoAuthManager.getInstance().webView != null)
                    new ChatMessageSender(PronoAuthManager.getInstance().webView, editor.getHtml(), Calendar.getInstance().getTime().getTime() + "");
        }catch (Exception e){
            e.printStackTrace();
        }
        // Shows any pending server message and reads id_chat_topic from the first entry of the
        // manager's jsonBuffer. It then empties the editor and rebuilds the list so the new
        // message appears. A JSONException is printed, and the editor reset still runs.
        PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
            @Override
            public void run() {

                if (PronoAuthManager.getInstance().hasMessage())
                    AnalyticsManager.getInstance().showMessage(PronoAuthManager.getInstance().consumeMessage());

                try {
                    int idChatTopic = PronoAuthManager.getInstance().jsonBuffer.getJSONObject(0).getInt("id_chat_topic");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editor.setHtml("");
                showChatList();
            }
        });


        PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.getInstance().showMessage("Le message n'a pas pu être envoyé.");
            }
        });

        // postData runs only when isAuthNeeded is false. Otherwise the callbacks stay set but
        // nothing is posted.
        if (!PronoAuthManager.getInstance().isAuthNeeded())
            PronoAuthManager.getInstance().postData(requestParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_dialog_chat, container);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Without the arguments from newInstance, bundle is null and reading topic throws.
        Bundle bundle = getArguments();
        topic = bundle.getString("topic");
        associatedId = bundle.getInt("id_associated");
        sendButton = rootView.findViewById(R.id.fragment_dialog_chat_send_button);
        editor = rootView.findViewById(R.id.editor);

        editor.setPadding(10, 10, 10, 10);
        editor.setPlaceholder("Insert text here...");

        // Each toolbar button applies one RichEditor formatting command to the editor; the two
        // heading buttons use levels 3 and 4.
        rootView.findViewById(R.id.action_bold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.setBold();
            }
        });

        rootView.findViewById(R.id.action_italic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.setItalic();
            }
        });

        rootView.findViewById(R.id.action_strikethrough).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.setStrikeThrough();
            }
        });

        rootView.findViewById(R.id.action_underline).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.setUnderline();
            }
        });

        rootView.findViewById(R.id.action_heading3).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.setHeading(3);
            }
        });

        rootView.findViewById(R.id.action_heading4).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.setHeading(4);

            }
        });

        sendButton.setOnClickListener(this);
        editor.setHtml("");

        showChatList();
        return rootView;

    }

    /**
     * Creates a new MatchListFragment each time, with mode 14, the id and the topic, and replaces
     * whatever is in the container, so a call after sending reloads the list. It uses the child
     * fragment manager, so the list is tied to this dialog's lifecycle.
     */
    public void showChatList(){

        Bundle bundle = new Bundle();
        bundle.putInt("mode", 14);
        bundle.putInt("id_associated", associatedId);
        bundle.putString("topic", topic);
        chatListFragment = new MatchListFragment();
        chatListFragment.setArguments(bundle);
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_dialog_chat_container, chatListFragment, "fragment_chat_container");
        transaction.commit();

    }
    @Override
    public void onClick(View view) {

        if(view == sendButton)
            sendMessage();
    }
}
