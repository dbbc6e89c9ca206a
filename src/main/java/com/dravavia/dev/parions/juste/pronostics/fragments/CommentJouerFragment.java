/*
 * Fills a static help screen: it inflates the layout, logs the screen view, and shows a sample
 * reliability pie with a fixed value labelled "6/10". It also renders a handicap explanation built
 * by joining six string resources and parsing the result as HTML.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;

public class CommentJouerFragment extends Fragment {

    View rootView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The parent passed is null, so the XML root's layout params are not resolved against the
        // container.
        rootView = layoutInflater.inflate(R.layout.fragment_comment_jouer, null);
        AnalyticsManager.getInstance().logScreen("log", "onCreateView", "FmtCommentJouer");

        ProgressPieView mProgress1 = rootView.findViewById(R.id.match_comment_jouer_pronostic_fiabilite_progressbar);
        // 60 out of a max of 100 fills the pie to 60 percent, matching the "6/10" label.
        mProgress1.setProgress(60);
        mProgress1.setMax(100);
        mProgress1.setText("6/10");

        String s1 = getString(R.string.comment_jouer_explication_handicap_1);
        String s2 = getString(R.string.comment_jouer_explication_handicap_2);
        String s3 = getString(R.string.comment_jouer_explication_handicap_3);
        String s4 = getString(R.string.comment_jouer_explication_handicap_4);
        String s5 = getString(R.string.comment_jouer_explication_handicap_5);
        String s6 = getString(R.string.comment_jouer_explication_handicap_6);

        TextView textView = rootView.findViewById(R.id.comment_jouer_regle_textview_handicap);
        // The pieces are joined before parsing, so an HTML tag may open in one resource and close
        // in another.
        textView.setText(Html.fromHtml(s1 + s2 + s3 + s4 + s5 + s6));

        View view = rootView.findViewById(R.id.comment_jouer_indice_confiance_text);
        // Moves this view to the end of its parent's drawing order so it draws over any sibling it
        // overlaps.
        view.bringToFront();
        return rootView;
    }
}
