/*
 * Shows a full-screen dialog with the recommended pronostics for one match. The match id travels
 * in the fragment arguments from newInstance to onCreateView, which passes it on to a child
 * MatchListFragment. Cancelling the dialog raises the refresh flag and asks MainActivity to
 * reload.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;

public class RecommendedPronosDialogFragment extends DialogFragment {
    int matchId;

    /**
     * The id is stored in the arguments bundle so it survives the fragment being re-created. The
     * screen is logged when the instance is built, not when it is shown.
     */
    public static RecommendedPronosDialogFragment newInstance(int matchId) {
        AnalyticsManager.getInstance().logScreen("log", "DialogFragment", "FmtDialogRecommended");
        RecommendedPronosDialogFragment f = new RecommendedPronosDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id_match", matchId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_recommended_mypronos, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // adjuster le titre
        TextView title = view.findViewById(R.id.fragment_dialog_detail_mypronos_titre);
        title.setText(Html.fromHtml("<b>" + "Détail des pronos recommandés" + "</b>"));

        // The child list goes through getChildFragmentManager, so its lifecycle follows this
        // dialog.
        this.matchId = getArguments().getInt("id_match");
        Bundle args = new Bundle();
        args.putInt("mode", 104);
        args.putInt("id_match", this.matchId);
        Fragment newFragment = new MatchListFragment();
        newFragment.setArguments(args);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_view_recommended_mypronos, newFragment, "fragment_recommended_prono_container");
        transaction.commit();

        return view;
    }

    @Override
    public void onStart() {
        // The dialog's window is shown by super.onStart, so the full-screen size is applied after
        // that call. A null dialog is skipped.
        super.onStart();
        Dialog d = getDialog();

        if (d != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A missing activity, or one that is not MainActivity, only prints the exception, and
        // super.onCancel still runs.
        try {
            AnalyticsManager.getInstance().refreshNeeded = true;
            ((MainActivity)getActivity()).onRefreshClicked();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCancel(dialog);
    }
}
