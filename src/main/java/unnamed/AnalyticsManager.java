package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.widget.Toast;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.fragments.FmtMenuNavDrawer;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide singleton: application context, the running MainActivity, the current section,
 * the shared loader and downloader, and the toast/message/dialog helpers.
 * The analytics part (logScreen, flush, setActive, setDrawerActive) is a plain stand-in: no
 * analytics service is rebuilt, so those calls only keep their state or do nothing.
 */
public class AnalyticsManager {
    public Context context;
    public MainActivity mainActivity;
    public int currentSection = 0;
    public int pendingNavigation = 0;
    public boolean refreshNeeded = false;
    public boolean rewardedDisabled = false;
    public Map<String, Boolean> filteredCompetitions = new HashMap<>();
    public Defaults conf;
    public SparseArray<Conseil> conseils;
    public PronosXmlLoader pronosLoader = new PronosXmlLoader();
    public SourceRegistry downloader;
    public SourceRegistry listSource;
    public int selectedMatchId = 0;
    public int pariIdToShow = 0;
    public AdManager adManager;
    private Dialog activeScreen;
    private boolean drawerActive = false;

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Called from App.onCreate, so preferences are ready before any activity, service or job runs.
     */
    public void init(Context c) {
        context = c.getApplicationContext();
        AppPreferences.getInstance().init(context);
        downloader = new SourceRegistry(context);
        listSource = downloader;
        filteredCompetitions = AppPreferences.getInstance().getFilteredCompetitions();
    }

    public void register(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * No ad size is known yet (getAdmobSize() == -1): the rewarded bonus stays off.
     */
    public void initDefaults() {
        rewardedDisabled = true;
    }

    /**
     * Loads the saved competition filter and the saved source page URLs.
     */
    public void initData() {
        filteredCompetitions = AppPreferences.getInstance().getFilteredCompetitions();
        listSource.refresh();
    }

    /**
     * Drops unsaved filter edits: the map is read again from the preferences.
     */
    public void reset() {
        filteredCompetitions = AppPreferences.getInstance().getFilteredCompetitions();
    }

    public boolean isCompetitionFiltered(String competition) {
        return competition != null && Boolean.TRUE.equals(filteredCompetitions.get(competition));
    }

    public boolean shouldStopAt(int state) {
        return false;
    }

    public MainActivity getActivity() {
        return mainActivity;
    }

    public FmtMenuNavDrawer getNavDrawer() {
        return mainActivity != null ? mainActivity.getNavDrawer() : null;
    }

    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public void showToast(String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public void showFormattedToast(CharSequence message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public void showMessage(String message) {
        showMessage(message, Toast.LENGTH_LONG);
    }

    public void showMessage(String message, int duration) {
        showToast(message, duration);
    }

    public void showAlert(String message) {
        showMessage(message);
    }

    public void showError(String message) {
        showMessage(message);
    }

    /**
     * An alert with one OK button; onOk (may be null) runs when it is pressed.
     */
    public void showDialog(Context c, String title, String message, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        activeScreen = builder.show();
    }

    public Dialog getActiveScreen() {
        return activeScreen;
    }

    public void logScreen(String category, String action, String label) {
    }

    public void flush() {
    }

    public void setActive(boolean active) {
    }

    public boolean isPaused() {
        return drawerActive;
    }

    public void setDrawerActive(boolean drawerActive) {
        this.drawerActive = drawerActive;
    }

    public void setBusy(boolean busy) {
    }

    /**
     * Shows the logged-in user's bankroll again on the main screen.
     */
    public void refresh() {
        if (mainActivity != null) {
            mainActivity.refreshUser();
        }
    }

    /**
     * Reloads the visible lists, whose rows depend on the user.
     */
    public void refreshUserData() {
        if (mainActivity != null) {
            mainActivity.onRefreshClicked();
        }
    }

    private static class InstanceHolder {
        private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }
}
