/*
 * Inflates the legend layout and gives its validity text a long-press action that computes, on a
 * background thread, the success rate of the list returned by the loader's fetchConseils() and
 * shows it as a percentage message. The second text view is looked up but gets no behavior here.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;
import unnamed.ShareHelper;

public class LegendFragment extends Fragment {

    View rootView;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the inflated view gets no parent layout params, so the layout_*
        // attributes on its root element are not applied here.
        rootView = inflater.inflate(R.layout.fragment_legende,null);
        TextView fragment_legende_validite_pronostics = rootView.findViewById(R.id.fragment_legende_validite_pronostics);
        TextView fragment_legende_pronostics_juste = rootView.findViewById(R.id.fragment_legende_pronostics_juste);

        fragment_legende_validite_pronostics.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AsyncTask<Void/*execute*/, Void/*progress*/, Void/*result*/>() {
                    // This field carries the rate from doInBackground to onPostExecute, which runs
                    // on the UI thread.
                    Double successRate = Double.valueOf(0);
                    @Override
                    protected void onPostExecute(Void result) {
                        AnalyticsManager.getInstance().showMessage("Pourcentage de réussite sur les matchs affichés à l'écran : "+successRate.toString());
                    }

                    @Override
                    protected Void doInBackground(Void... avoid) {
                        // The rate is scaled by 100 for display, so 0.625 is shown as 62.5.
                        successRate = ShareHelper.computeSuccessRate(AnalyticsManager.getInstance().pronosLoader.fetchConseils().conseils)*100.0;
                        return null;
                    }
                }.execute();
                // Returning false leaves the long press unconsumed, so the view can still handle
                // it in other ways.
                return false;
            }
        });
        return rootView;
    }
}
