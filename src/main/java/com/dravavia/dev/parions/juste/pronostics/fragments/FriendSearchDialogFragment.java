/*
 * Shows a dialog where the user types an email and searches for friends. A search starts from the
 * floating button or from the Enter key, and both go through performSearch. That method builds the
 * request parameters, registers success and error callbacks on the shared PronoAuthManager, then
 * posts the request. On success, a MatchListFragment is placed inside the dialog to list the
 * results; on error, a no-result message is shown.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnalyticsManager;
import unnamed.PronoAuthManager;
import unnamed.ShareHelper;

public class FriendSearchDialogFragment extends DialogFragment implements View.OnClickListener {
    View rootView;
    TextInputLayout emailInputLayout;
    private String className = FriendSearchDialogFragment.class.getName();
    private FloatingActionButton searchButton;
    /**
     * Rebuilt at the start of every search, so parameters from an earlier search never carry over.
     */
    Map<String, String>requestParams = new HashMap<>();
    String searchEmail;
    MatchListFragment resultsFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_friends_search_results, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        emailInputLayout = rootView.findViewById(R.id.fragment_friends_search_textinputlayout_email);
        searchButton = rootView.findViewById(R.id.fragment_friends_search_textinputlayout_search_button);
        searchButton.setOnClickListener(this);
        AnalyticsManager.getInstance().logScreen("log", "DialogFragment", "FmtDialogSearchFriend");

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press, which sends a down and then an
                // up event, triggers a single search. Returning true consumes the key so the
                // dialog does not act on it further.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ShareHelper.hideKeyboard(FriendSearchDialogFragment.this);
                    performSearch();
                    return true;
                }
                return  false;
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton)
            performSearch();
    }

    public void performSearch() {
        requestParams = new HashMap<String, String>();
        requestParams.put("action", "search_friend");

        try {
            // If the layout has no edit text, the exception sets searchEmail to null and the
            // search is dropped. An empty field gives an empty string, not null, so it is still
            // sent.
            searchEmail = emailInputLayout.getEditText().getText().toString();
        } catch (Exception e) {
            searchEmail = null;
            e.printStackTrace();
        }

        if (searchEmail == null)
            return;

        requestParams.put("search_friend[val]", searchEmail);
        // Both callbacks are set on the shared PronoAuthManager before postData, so the response
        // is routed to this dialog.
        PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
            public void run() {
                if (PronoAuthManager.getInstance().hasMessage()) {
                    AnalyticsManager.getInstance().showMessage(PronoAuthManager.getInstance().consumeMessage());
                }

                Bundle args = new Bundle();
                // The list fragment is configured through its mode argument. replace swaps out any
                // earlier result list in the container, so repeated searches show only the newest
                // results.
                args.putInt("mode", 12);
                resultsFragment = new MatchListFragment();
                resultsFragment.setArguments(args);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_friends_search_list_container, resultsFragment, "fragment_list_friends_container");
                transaction.commit();
                resultsFragment.refresh();
            }
        });

        PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
            public void run() {
                AnalyticsManager.getInstance().showMessage(getString(R.string.msg_recherche_pas_de_resultat));
            }
        });

        // When authentication is needed, the method returns without posting, and the callbacks set
        // above stay registered.
        if (PronoAuthManager.getInstance().isAuthNeeded())
            return;

        PronoAuthManager.getInstance().postData(requestParams);
    }
}
