/*
 * Shows a dialog where the user picks which competitions to filter on. When the view is created,
 * an AsyncTask loads the competitions off the UI thread and switches a progress bar on and off
 * through progress updates. It then gives the result list to a CompetitionAdapter on the UI
 * thread, and shows a toast when the loader reports stale or failed data. The back button saves
 * the filter set held by the AnalyticsManager singleton, closes the dialog and asks MainActivity
 * to reload with the refresh flag raised. The loaded result sits in a field that the task's
 * background step and its UI-thread steps both use.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.CompetitionAdapter;
import unnamed.PronosXmlLoader;

public class FilterDialogFragment extends DialogFragment {
    /**
     * Assigned on the background thread and read on the UI thread after onPostExecute. If
     * fetchCompetitions throws, no new value is assigned here.
     */
    private PronosXmlLoader.CompetitionsResult result;
    RecyclerView recyclerView;
    Button backButton;
    View progressBar;

    @Nullable
    @Override
    @SuppressLint("StaticFieldLeak")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_filtre, container);

        // The transparent window background lets the layout's own shape act as the dialog.
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here in onCreateView.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        recyclerView = view.findViewById(R.id.filtre_recyclerview);
        backButton = view.findViewById(R.id.filtre_retour);

        progressBar = view.findViewById(R.id.progressBarLoadCompetitions);

        AnalyticsManager.getInstance().reset();
        AnalyticsManager.getInstance().logScreen("log", "onCreateView", "FmtDialogFiltre");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is saved first and then the dialog is cancelled. refreshNeeded is
                // raised before onRefreshClicked, so the flag is already set when the activity
                // handles the refresh.
                AppPreferences.getInstance().saveFilteredCompetitions(AnalyticsManager.getInstance().filteredCompetitions);
                getDialog().cancel();
                AnalyticsManager.getInstance().refreshNeeded = true;
                ((MainActivity)getActivity()).onRefreshClicked();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The Boolean progress value drives the progress bar: true shows it and false hides it.
        // The Integer result is the loader status that onPostExecute turns into a toast.
        AsyncTask<Void, Boolean, Integer> task = new AsyncTask<Void, Boolean, Integer>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    publishProgress(true);
                    result = AnalyticsManager.getInstance().pronosLoader.fetchCompetitions();
                    publishProgress(false);
                    try {
                        result.competitions.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                // A null result is reported as statusFailed, so a fetch that threw still leads to
                // the retry message.
                return result == null ? PronosXmlLoader.statusFailed : result.status;
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                // onProgressUpdate runs on the UI thread, which is why the bar's visibility is
                // changed here and not in doInBackground.
                progressBar.setVisibility(values[0] ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onPostExecute(Integer status) {
                if (status == PronosXmlLoader.statusStale)
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_reseau_indisponible), Toast.LENGTH_SHORT);
                if (status == PronosXmlLoader.statusFailed)
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_reessayer_ulterieurement), Toast.LENGTH_SHORT);

                try {
                    // If result is null, reading competitions throws inside the runnable. The
                    // exception is only printed and the list is left without an adapter.
                    new Handler().post(new java.lang.Runnable() {
                        public void run() {
                            try {
                                CompetitionAdapter adapter = new CompetitionAdapter(result.competitions);
                                recyclerView.setAdapter(adapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        task.execute();

        return view;
    }
}
