/*
 * Shows a confirmation dialog that summarises the basket of pronostics before they are sent as a
 * bet. The basket's entries are grouped by calendar day and sorted, then walked once to build both
 * an HTML list for display and the indexed form parameters for the request. The stake, total odds,
 * potential gain and count are shown alongside. Pressing send disables the button, registers
 * callbacks on the shared PronoAuthManager and posts the parameters. Success dismisses the dialog
 * and empties the basket; an error restores the button so the user can try again.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.AnalyticsManager;
import unnamed.HalfTimePronostic;
import unnamed.PronoAuthManager;
import unnamed.PronoBasket;
import unnamed.ShareHelper;

public class PronoValidationDialogFragment extends DialogFragment implements View.OnClickListener {
    AppCompatButton sendButton;
    View progressBar;
    /**
     * Filled in onCreateView and posted unchanged when send is pressed, so onCreateView must have
     * run first.
     */
    Map<String, String>postParams = new HashMap<>();

    /**
     * Copies the SparseArray values in index order, skips null entries and files the rest under
     * their date truncated to the day. The TreeMap keeps the days in ascending order. For example,
     * pronostics on the 3rd at 14:00 and 20:00 plus one on the 4th give two keys: the 3rd holds
     * two items and the 4th holds one.
     */
    private Map<Date, List<HalfTimePronostic>>groupByDate(SparseArray<HalfTimePronostic> halfTimePronosticsSparseArray) {
        List<HalfTimePronostic> halfTimePronostics = new ArrayList<>();
        for (int index = 0; index < halfTimePronosticsSparseArray.size(); index++) {
            halfTimePronostics.add(halfTimePronosticsSparseArray.valueAt(index));
        }

        Map<Date, List<HalfTimePronostic>>dictionnary = new TreeMap<>();

        for (HalfTimePronostic pronostic : halfTimePronostics) {
            if (pronostic != null) {
                Date key = ShareHelper.truncateToDay(pronostic.getDate());
                List<HalfTimePronostic>pronostics;

                // Reusing the existing list for a day makes several pronostics on the same day
                // land in one bucket.
                if (!dictionnary.containsKey(key)) {
                    pronostics = new ArrayList<>();
                } else {
                    pronostics = dictionnary.get(key);
                }

                pronostics.add(pronostic);
                dictionnary.put(key, pronostics);
            }
        }

        Map<Date, List<HalfTimePronostic>>sortedDictionnary = new LinkedHashMap<>();
        // Collections.sort sorts each list in place using HalfTimePronostic's natural ordering.
        // Because the lists are the same objects, those held in the returned TreeMap come back
        // sorted too.
        for (Map.Entry<Date, List<HalfTimePronostic>>entry : dictionnary.entrySet()) {
            Collections.sort(entry.getValue());
            sortedDictionnary.put(entry.getKey(), entry.getValue());
        }

        return dictionnary;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_validation_prono, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        TextView nbPronos = view.findViewById(R.id.fragment_dialog_validation_nb_pronos);
        TextView mise = view.findViewById(R.id.fragment_dialog_validation_prono_mise);
        TextView cotes = view.findViewById(R.id.fragment_dialog_validation_prono_cotes);
        TextView gains = view.findViewById(R.id.fragment_dialog_validation_prono_gain_potentiel);

        sendButton = view.findViewById(R.id.fragment_dialog_validation_button_envoyer);
        progressBar = view.findViewById(R.id.fragment_dialog_validation_progressbar_envoyer);

        AnalyticsManager.getInstance().logScreen("log", "DialogFragment", "FmtDialogSValidationProno");
        StringBuilder builder = new StringBuilder();

        builder.append("<br />");
        Map<Date, List<HalfTimePronostic>>dico = groupByDate(PronoBasket.getInstance().getPronos());
        postParams = new HashMap<String, String>();
        // Keeps counting across all days instead of restarting each day, so the form keys are
        // numbered without gaps. Two pronostics on the first day and one on the second give
        // indices 0, 1 and 2.
        Integer index = 0;

        for (Map.Entry<Date, List<HalfTimePronostic>>entry : dico.entrySet()) {
            Date key = entry.getKey();
            List<HalfTimePronostic>value = entry.getValue();
            // Written inside the loop, so the action key is present only when at least one day was
            // grouped.
            postParams.put("action", "new_user_pari");

            // Each day gets a heading line, followed by one line per pronostic with its label and
            // formatted odd.
            builder.append(String.format(this.getString(R.string.msg_le_jourmoisannees), ShareHelper.formatLongDate(key)));
            for (HalfTimePronostic item : value) {
                postParams.put("new_user_pari[prono][" + index.toString() + "][id_match]", item.id.toString());
                postParams.put("new_user_pari[prono][" + index.toString() + "][prono1N2]", item.getProno1N2());
                postParams.put("new_user_pari[prono][" + index.toString() + "][indexFdj]", item.getIndexFdj().toString());
                builder.append(String.format(this.getString(R.string.msg_cote_val), item.label, ShareHelper.formatDecimal(item.getCote())));
                index++;
            }
        }

        ((TextView) view.findViewById(R.id.fragment_dialog_validation_liste_pronos)).setText(Html.fromHtml(builder.toString()));
        postParams.put("new_user_pari[mise]", PronoBasket.getInstance().calculator.getStake().toString());
        mise.setText(ShareHelper.formatDecimal(PronoBasket.getInstance().calculator.getStake()));
        cotes.setText(ShareHelper.formatDecimal(PronoBasket.getInstance().getTotalOdds()));
        // The potential gain is total odds times stake; for example, odds of 3.5 with a stake of
        // 10 give 35.
        Double gainsPotentiel = PronoBasket.getInstance().getTotalOdds().doubleValue() * PronoBasket.getInstance().calculator.getStake().doubleValue();
        gains.setText(ShareHelper.formatDecimal(gainsPotentiel));
        nbPronos.setText(Integer.valueOf(PronoBasket.getInstance().getPronos().size()).toString());
        sendButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v)
    {
        if (v == sendButton) {

            progressBar.setVisibility(View.VISIBLE);
            // Removing the listener stops a second tap from posting the same bet while the request
            // runs. The error callback reattaches it through enableSendButton.
            sendButton.setOnClickListener(null);
            sendButton.setText(R.string.msg_transfert_en_cours);
            // On success the progress bar is hidden, the dialog is dismissed and the basket is
            // cleared and saved. A toast confirms the send, and any message from the server
            // follows in a separate dialog.
            PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    dismiss();
                    PronoBasket.getInstance().clear();
                    PronoBasket.getInstance().save();
                    PronoBasket.getInstance().clear();
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_pari_bien_envoye));
                    if (PronoAuthManager.getInstance().hasMessage()) {
                        AnalyticsManager.getInstance().showDialog(getContext(), getString(R.string.msg_msg_du_serveur),
                                PronoAuthManager.getInstance().consumeMessage(), null);
                    }
                }
            });

            PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
                public void run() {
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_par_non_envoye));
                    progressBar.setVisibility(View.GONE);
                    sendButton.setText(R.string.msg_envoyer);
                    enableSendButton();
                }
            });

            PronoAuthManager.getInstance().postData(postParams);
        }
    }

    /**
     * Reattaches this fragment as the click listener, undoing the detach done when sending.
     */
    void enableSendButton() {
        sendButton.setOnClickListener(this);
    }
}
