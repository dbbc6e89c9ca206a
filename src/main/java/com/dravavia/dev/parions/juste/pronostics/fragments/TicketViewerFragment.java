/*
 * Shows a single MatchListFragment in mode 9 inside this fragment's layout, placing it in the
 * ticket container with a child-fragment transaction and logging the screen view.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;

/**
 * Affiche le composant recap ticket de pari
 */
public class TicketViewerFragment extends Fragment{
    MatchListFragment ticketFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mypronos_view_ticket, null);

        Bundle bundle = new Bundle();
        bundle.putInt("mode", 9);
        ticketFragment = new MatchListFragment();
        ticketFragment.setArguments(bundle);
        // Replace removes whatever fragment already sits in the container before adding the new
        // one. Commit schedules the transaction, so the child is attached asynchronously, after
        // this method returns.
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_view_ticket_container,
                ticketFragment,
                                    "fragment_create_prono_container");


        transaction.commit();

        AnalyticsManager.getInstance().logScreen("log","Fragment","FmtTicketViewer");

        return view;
    }
}
