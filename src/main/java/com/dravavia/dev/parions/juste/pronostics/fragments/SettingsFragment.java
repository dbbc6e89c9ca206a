/*
 * Builds the settings screen from the preferences XML resource and, right after loading it, may
 * warn the user with long toasts through AnalyticsManager. One toast appears when MainActivity
 * reports no network, another on every device from Android 8.0 onwards.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;
import com.takisoft.preferencex.PreferenceFragmentCompat;

import unnamed.AnalyticsManager;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences,rootKey);

        // Reads a static flag on MainActivity at the moment the preferences are created, so later
        // network changes do not affect this check.
        if (!MainActivity.networkAvailable) {
            AnalyticsManager.getInstance().showToast("Les notifications ne pourront pas fonctionner sur votre terminal (dépendance Firebase). Si possible, merci d'installer Google Play Service.", Toast.LENGTH_LONG);
        }

        // This toast appears from API 26 (Oreo) upwards.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {    //oreo
            AnalyticsManager.getInstance().showToast("Sur Oreo et version supérieures, les notifications de Pronostics foot! ne sont affichées que lorsque l'application est active. Le problème sera corrigé dans une version ultérieure.", Toast.LENGTH_LONG);
        }
    }
}
