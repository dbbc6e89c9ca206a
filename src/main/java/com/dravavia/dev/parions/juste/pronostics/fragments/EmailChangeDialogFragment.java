/*
 * Shows a deprecated dialog that asks for a new email twice and posts it as an
 * account_change_email action through the PronoAuthManager singleton. onCreateView binds the form
 * and puts the action into the request map. onClick validates the input, locks the button and sets
 * both callbacks before posting. The error callback rebinds the listener so the user can try
 * again.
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
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputLayout;
import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnalyticsManager;
import unnamed.PronoAuthManager;

@Deprecated
public class EmailChangeDialogFragment  extends androidx.fragment.app.DialogFragment implements OnClickListener {

    /**
     * Filled once in onCreateView with the action; each submit puts the email under the same key,
     * replacing the value from an earlier attempt.
     */
    Map<String, String> requestParams = new HashMap<String, String>();
    AppCompatButton sendButton;
    TextInputLayout emailField;
    TextInputLayout emailConfirmField;
    View progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_form_new_email, container);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        sendButton = rootView.findViewById(R.id.fragment_dialog_validation_button_envoyer);
        emailField = rootView.findViewById(R.id.fragment_dialog_textinputlayout_email);
        emailConfirmField = rootView.findViewById(R.id.fragment_dialog_textinputlayout_email_confirm);
        progressBar = rootView.findViewById(R.id.fragment_dialog_validation_progressbar_envoyer);


        requestParams = new HashMap<String, String>();
        requestParams.put("action", "account_change_email");
        sendButton.setOnClickListener(this);
        return rootView;

    }

    /**
     * Rejects addresses of 2 characters or fewer, such as "ab", then requires an exact match with
     * the confirmation. Each check returns early, so only one error shows at a time, and passing a
     * check clears its field's error.
     */
    @Override
    public void onClick(View view) {
        EditText emailEdit = emailField.getEditText();
        EditText emailConfirmEdit = emailConfirmField.getEditText();

        String email = emailEdit.getText().toString();
        String email_confirm = emailConfirmEdit.getText().toString();

        if(email.length() <=2 ) {
            emailField.setError("Cet e-mail semble incorrecte.");
            return;
        }
        emailField.setError("");
        emailField.setError(null);

        if(!email.equals(email_confirm)) {
            emailConfirmField.setError("Les e-mail ne sont pas identiques.");
            return;
        }

        emailConfirmField.setError("");
        emailConfirmField.setError(null);

        // Removing the listener blocks repeated submits; the error callback restores it through
        // bindSendListener, while success closes the dialog instead.
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setText("Envoie en cours...");
        sendButton.setOnClickListener(null);


        // On success, hides the progress bar, closes this dialog and shows any pending server
        // message in a separate dialog.
        PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);
                dismiss();
                if (PronoAuthManager.getInstance().hasMessage())
                    AnalyticsManager.getInstance().showDialog(getContext(), "Message du serveur", PronoAuthManager.getInstance().consumeMessage(), null);

            }
        });

        PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
            @Override
            public void run() {

                // Error code 997 reports that the server refused the typed address and 998 that it
                // is already in use. Any other code leaves the field as it is but still restores
                // the button and its listener.
                if (PronoAuthManager.getInstance().getErrorCode() == 997) {
                    emailField.setError("L'adresse e-mail " + email + " n'a pas été acceptée par le serveur");
                }

                if (PronoAuthManager.getInstance().getErrorCode() == 998) {
                    emailField.setError("Cette adresse e-mail est déjà utilisée.");
                }

                progressBar.setVisibility(View.GONE);
                sendButton.setText("Envoyer");
                bindSendListener();

            }
        });

        requestParams.put("account_change_email[email]", email);
        PronoAuthManager.getInstance().postData(requestParams);
    }

    private void bindSendListener() {
        sendButton.setOnClickListener(this);
    }
}
