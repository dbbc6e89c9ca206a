/*
 * Shows and edits the signed-in user's profile, covering the rich-text description, display name,
 * private mode, bet type and avatar, plus account actions. onCreateView finds the views,
 * configures the RichEditor and its bold, italic and underline buttons, and routes the action
 * buttons and radio buttons to onClick. onResume fills the form from the user cached in the
 * PronoAuthManager singleton each time the fragment comes back. onClick builds a parameter map for
 * the clicked action and registers success and error Runnables on that same singleton before
 * sending the map with postData.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.richeditor.RichEditor;

import unnamed.AnalyticsManager;
import unnamed.UserAccount;
import unnamed.UserType;
import unnamed.PronoAuthManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public class ProfilCustomizeFragment extends Fragment implements View.OnClickListener{
    View rootView;
    /**
     * Captured in onCreateView so the callbacks created later in onClick can resolve strings and
     * colours.
     */
    Context context;
    /**
     * Loading indicator used only by the profile-update path.
     */
    View progressBar;

    private TextView validationMessage;
    private TextView accountIdentifier;
    private AppCompatButton postDescriptionButton;
    private AppCompatButton disconnectButton;
    private AppCompatButton deleteAccountButton;
    private Button changePasswordButton;
    private RichEditor descriptionEditor;
    private TextInputLayout displayNameLayout;
    private ImageView avatarImage;
    private Button validationButton;
    /**
     * Container for the email-validation message and button; onResume hides it unless the account
     * is awaiting validation.
     */
    private View validationLayout;
    private CheckBox privateModeCheckbox;
    private RadioGroup betTypeGroup;
    private RadioButton simpleRadio;
    private RadioButton combineRadio;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        rootView = inflater.inflate(R.layout.fragment_profil_customize, null);

        avatarImage = rootView.findViewById(R.id.fragment_profil_photo_imageview);
        postDescriptionButton = rootView.findViewById(R.id.fragment_profil_description_post);
        disconnectButton = rootView.findViewById(R.id.fragment_profil_disconnect);
        changePasswordButton = rootView.findViewById(R.id.fragment_profil_change_passwd);
        deleteAccountButton = rootView.findViewById(R.id.fragment_profil_suppression_definitive_compte);
        validationMessage = rootView.findViewById(R.id.fragment_profil_compte_validation_msg);
        validationButton = rootView.findViewById(R.id.fragment_profil_compte_validation_button);
        validationLayout = rootView.findViewById(R.id.fragment_profil_compte_validation_layout);
        accountIdentifier = rootView.findViewById(R.id.fragment_profil_accountidentifier);
        displayNameLayout = rootView.findViewById(R.id.fragment_profil_displayname);
        privateModeCheckbox = rootView.findViewById(R.id.fragment_profil_checkbox_private_mode);
        betTypeGroup = rootView.findViewById(R.id.fragment_profil_type_paris);
        combineRadio = rootView.findViewById(R.id.fragment_profil_type_paris_combine);
        simpleRadio = rootView.findViewById(R.id.fragment_profil_type_paris_simple);

        descriptionEditor  = rootView.findViewById(R.id.editor);

        AnalyticsManager.getInstance().logScreen("log","Fragment","FmtProfilCustomize");

        // Height, font size and padding are passed straight to RichEditor; the placeholder text
        // shows while the description is empty.
        descriptionEditor.setEditorHeight(80);
        descriptionEditor.setEditorFontSize(14);
        descriptionEditor.setEditorFontColor(context.getResources().getColor(R.color.ColorPrimaryDark));
        descriptionEditor.setPadding(10, 10, 10, 10);
        descriptionEditor.setPlaceholder(getString(R.string.profil_msg_personnalise_valeur_par_defaut));

        // These toolbar buttons only change formatting inside the editor; nothing is sent until
        // the post button is clicked.
        rootView.findViewById(R.id.action_bold).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                descriptionEditor.setBold();
            }
        });
        rootView.findViewById(R.id.action_italic).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                descriptionEditor.setItalic();
            }
        });
        rootView.findViewById(R.id.action_underline).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                descriptionEditor.setUnderline();
            }
        });

        progressBar = rootView.findViewById(R.id.fragment_dialog_validation_progressbar_envoyer);

        // The validation button is wired here and again in onResume, which detaches it for
        // external accounts.
        postDescriptionButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        validationButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        // The selected bet type is only read when the description is posted, not when a radio
        // button is clicked.
        simpleRadio.setOnClickListener(this);
        combineRadio.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a cached user or its info block, the form is left as inflated apart from the
        // hidden validation area.
        if (PronoAuthManager.getInstance().user==null ||
            PronoAuthManager.getInstance().user.info==null) {
            validationLayout.setVisibility(View.GONE);
            return;
        }

        // The stored description is HTML, the same form that getHtml later posts.
        descriptionEditor.setHtml(PronoAuthManager.getInstance().user.description);
        displayNameLayout.getEditText().setText(PronoAuthManager.getInstance().user.info.name);

        // External accounts show the email with the provider name and lose both the validation and
        // password-change controls, which are detached and hidden here.
        if (PronoAuthManager.getInstance().user.isExternalAccount()) {
            accountIdentifier.setText(String.format("%s (via %s)", PronoAuthManager.getInstance().user.email, PronoAuthManager.getInstance().user.getProvider()));
            validationButton.setOnClickListener(null);
            validationLayout.setVisibility(View.GONE);
            changePasswordButton.setOnClickListener(null);
            changePasswordButton.setVisibility(View.GONE);
        }
        else {
            // Expects accountId to contain a '/'. The part after the first slash is shown, so
            // "x/123/y" displays "123", and a value with no slash throws
            // ArrayIndexOutOfBoundsException.
            String idCompte = PronoAuthManager.getInstance().user.accountId.split("/")[1];
            accountIdentifier.setText(String.format("%s", idCompte));
        }

        privateModeCheckbox.setChecked(PronoAuthManager.getInstance().user.info.anonymous);

        // Glide loads the avatar URL, crops it to fill the view, then rounds its corners with a
        // 20-pixel radius, in that order.
        com.bumptech.glide.Glide.with(context).load(PronoAuthManager.getInstance().user.info.avatarUrl)
                .apply(new RequestOptions().transform(new com.bumptech.glide.load.Transformation[] {new CenterCrop(),new RoundedCorners(20)})).into(avatarImage);

        // ADVANCED maps to the combined option and SIMPLE to the simple one; any other type leaves
        // the radio group as it was.
        if (PronoAuthManager.getInstance().user.type==UserType.ADVANCED) {
            combineRadio.setChecked(true);
        }
        else if (PronoAuthManager.getInstance().user.type==UserType.SIMPLE) {
            simpleRadio.setChecked(true);
        }

        // A pending validation reattaches the click listener and builds the message by inserting
        // the email into an HTML string resource, rendered with Html.fromHtml.
        if (PronoAuthManager.getInstance().user.validationPending) {
            validationLayout.setVisibility(View.VISIBLE);
            validationMessage.setVisibility(View.VISIBLE);
            validationMessage.setTextColor(context.getResources().getColor(R.color.OrangeRed));
            validationButton.setOnClickListener(this);
            String message = String.format(getResources().getString(R.string.msg_html_validation_email), PronoAuthManager.getInstance().user.email);
            validationMessage.setText(Html.fromHtml(message));
        }
        else {
            validationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        // Only the four request actions reach postData. Disconnect returns early, and the radio
        // buttons fall into the final else, so clicking them sends nothing.
        String action = "";
        Map<String, String> params = new HashMap<>();
        PronoAuthManager userData = PronoAuthManager.getInstance();
        // Every action, disconnect included, is ignored while no user is logged in.
        if (!userData.isLoggedIn())
            return;
        if (view== postDescriptionButton) {
            // The cached user is cleared before the request, so onResume takes its early-return path
            // until a user is set again. A failed request gives it back.
            final UserAccount account = userData.user;
            userData.user = null;
            action = "profil";
            String desc = descriptionEditor.getHtml();
            String displayName = displayNameLayout.getEditText().getText().toString();
            // Private mode is sent as "1" or "0". The bet type is sent as "all" for the combined
            // radio and as "classic" otherwise, including when no radio is checked.
            String privateMode = privateModeCheckbox.isChecked()?"1":"0";
            String parisMode = "classic";
            if (betTypeGroup.getCheckedRadioButtonId()==R.id.fragment_profil_type_paris_combine)
                parisMode = "all";
            params.put("action", action);
            params.put("profil[desc]",desc);
            params.put("profil[displayname]", displayName);
            params.put("profil[private_mode]", privateMode);
            params.put("profil[paris_mode]", parisMode);

            // Both callbacks hide the progress bar again.
            progressBar.setVisibility(View.VISIBLE);

            // Callbacks are registered before postData at the end of onClick, so they are in
            // place before the request is sent.
            userData.setSuccessCallback(new Runnable() {
                                 @Override
                                 public void run() {
                                     progressBar.setVisibility(View.GONE);
                                     AnalyticsManager.getInstance().showToast(context.getString(R.string.msg_mise_a_jour_profil));
                                 }
                             });
            userData.setErrorCallback(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    if (userData.user == null) userData.user = account;
                    AnalyticsManager.getInstance().showToast(context.getString(R.string.erreur_mise_a_jour_profil));
                }
            });

        }
        else if (view== validationButton) {
            // Only the action name is sent; the server's reply text is read from PronoAuthManager
            // in the success callback.
            action = "account_validation";
            params.put("action",action);
            // le 1er runnable est appelle en cas de réponse de l'API
            userData.setSuccessCallback(new Runnable() {
                @Override
                public void run() {
                    // On success the validation area is hidden, the message held by
                    // PronoAuthManager is shown in a dialog, and it is then cleared with
                    // setMessage(null).
                    validationLayout.setVisibility(View.GONE);
                    AnalyticsManager.getInstance().showDialog(getContext(),
                            context.getString(R.string.titre_dialog_validation_compte),
                            userData.consumeMessage(), null);
                    userData.setMessage(null);
                }
            });
            userData.setErrorCallback(new Runnable() {
                @Override
                public void run() {
                    AnalyticsManager.getInstance().showToast(context.getString(R.string.erreur_validation_compte));
                }
            });
        }
        else if (view== changePasswordButton) {
            action = "account_change_passwd";
            params.put("action",action);
            // le 1er runnable est appelle en cas de réponse de l'API
            userData.setSuccessCallback(new Runnable() {
                @Override
                public void run() {
                    // The title comes from the fragment's getString, so the fragment must still be
                    // attached when this callback runs.
                    AnalyticsManager.getInstance().showDialog(getContext(),
                            getString(R.string.msg_changement_mot_de_passe),
                            userData.consumeMessage(), null);
                    userData.setMessage(null);
                }
            });
            userData.setErrorCallback(new Runnable() {
                @Override
                public void run() {
                    AnalyticsManager.getInstance().showToast(context.getString(R.string.erreur_modification_mdp));
                }
            });
        }
        else if (view== deleteAccountButton) {
            action = "account_suppress";
            params.put("action",action);
            // le 1er runnable est appelle en cas de réponse de l'API
            userData.setSuccessCallback(new Runnable() {
                @Override
                public void run() {
                    // Logout is not done directly here but in the Runnable handed to showDialog
                    // together with the message.
                    AnalyticsManager.getInstance().showDialog(getContext(),
                            getString(R.string.msg_suppression_compte),
                            userData.consumeMessage(),
                            new Runnable() {
                            @Override
                            public void run() {
                                userData.setMessage(null);
                                userData.logout();

                            }
                        });
                }
            });
            userData.setErrorCallback(new Runnable() {
                @Override
                public void run() {
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_suppression_compte_impossible));
                }
            });
        }
        else if (view == disconnectButton ) {
            // Logs out locally without any request and returns before postData.
            userData.logout();
            return;
        }
        else {
            return;
        }

        // params always holds an "action" entry here, and the profile branch adds the four
        // profil[...] fields.
        userData.postData(params);
    }
}
