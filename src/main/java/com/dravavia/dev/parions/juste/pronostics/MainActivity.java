/*
 * Runs the app's main screen: a toolbar with a bankroll display, a navigation drawer, a central
 * container whose content depends on a section number, a bet validation bar, and an ad container.
 * Section numbers come from the drawer callback, notification intents, back presses and saved
 * state. They all reach switchFragment, which records the section in
 * AnalyticsManager.currentSection, sets the toolbar title and validation bar, then either reuses
 * the single MatchsPronosPagerFragment at a page index, replaces the container, or adds a dialog.
 * onCreate must run first, since it binds the views the other methods dereference and calls
 * initialize to create mainFragment. Each onResume registers the broadcast receiver (removed again
 * in onPause and onDestroy), re-applies the current section and starts ReloadConfTask, which
 * stores configuration and then runs LoadListTask to fill the flipper.
 */
package com.dravavia.dev.parions.juste.pronostics;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravavia.dev.parions.juste.pronostics.customlayout.MyViewFlipper;
import com.dravavia.dev.parions.juste.pronostics.fragments.ChatDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.CommentJouerFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.EmailChangeDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.FilterDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.FmtMenuNavDrawer;
import com.dravavia.dev.parions.juste.pronostics.fragments.FriendSearchDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.LegendFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.MatchListFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.MatchsPronosPagerFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.PronoValidationDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.ProfilCustomizeFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.RecommendedPronosDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.SettingsFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.TicketViewerFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.UserFriendsDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.fragments.UserPronosDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import unnamed.AdManager;
import unnamed.AnalyticsManager;
import unnamed.AppPreferences;
import unnamed.BetCalculator;
import unnamed.Defaults;
import unnamed.MatchData;
import unnamed.MatchListAdapter;
import unnamed.PronoAuthManager;
import unnamed.PronoBasket;
import unnamed.PronosXmlLoader;
import unnamed.Pronostic;
import unnamed.ShareHelper;
import unnamed.UserInfo;

public class MainActivity extends AppCompatActivity implements FmtMenuNavDrawer.NavigationDrawerCallbacks {
    /**
     * Set true in onResume and false in onPause and onDestroy; static, so other code can read it
     * without holding this activity.
     */
    public static boolean isResumed = false;
    /**
     * Assigned in initialize from ShareHelper.isPlayServicesAvailable, not from a connectivity
     * check in this class.
     */
    public static boolean networkAvailable = false;
    /**
     * Set true in initialize only on the first launch recorded by AppPreferences; nothing in this
     * class sets it back to false.
     */
    public static boolean isFirstRun = false;
    /**
     * Once built, a non-null builder makes showRatingDialog return early, so the rating prompt is
     * built at most once per activity instance.
     */
    AlertDialog.Builder ratingDialog;
    ProgressBar confProgressBar;
    public MyViewFlipper flipper;
    /**
     * Overwritten with the current time on every back press in onBackPressed.
     */
    private long lastBackPressTime;
    /**
     * Created lazily by showNewEmailDialog and reused by later calls.
     */
    private DialogFragment emailDialog;
    /**
     * One pager fragment shared by sections 1, 2, 10 and 11; replaceMainFragment moves it back
     * into main_container and selects a page, instead of creating a new fragment.
     */
    private MatchsPronosPagerFragment mainFragment;
    private TextView bankrollText;
    private View bankrollLayout;
    private TextView toolbarTitle;
    private ImageView toolbarImage;
    private FmtMenuNavDrawer navDrawer;
    /**
     * Replaced with a fresh task on every onResume, because an AsyncTask instance can execute only
     * once.
     */
    private ReloadConfTask reloadConfTask;
    private View validationLayout;
    private View preValidationButton;
    private Toolbar appToolbar;
    public CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private TextView noPublicationText;
    private MenuItem filterMenuItem;
    private MenuItem refreshMenuItem;
    /**
     * Registered in onResume for the package-named action and unregistered in onPause and
     * onDestroy, so updates reach the screen only while it is in the foreground. It dispatches on
     * the "action" string extra.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored entirely.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String action = bundle.getString("action");
                // The "data" extra arrives as a decimal string, parsed with Double.valueOf and
                // reformatted, e.g. "123.5" goes through formatDecimal before display.
                if (action.equals("service_update_user_vbank")) {
                    showBankroll(ShareHelper.formatDecimal(Double.valueOf(bundle.getString("data"))));
                } else if (action.equals("service_test")) {
                    AnalyticsManager.getInstance().showMessage("service_test");
                } else if (action.equals("service_update_change_score_or_prono")) {
                    try {
                        // A detached pager has no usable child fragment manager, so the update is
                        // dropped rather than applied.
                        if (!mainFragment.isAdded()) {
                            return;
                        }
                        MatchData match = (MatchData) bundle.getSerializable("data");
                        // Both timestamps default to 0 when the broadcast omits them.
                        int data_process_timestamp_bookmaker = bundle.getInt("timestamplastupdateBookmaker", 0);
                        int data_process_timestamp_parieurs = bundle.getInt("timestamplastupdatePronos", 0);
                        List<Fragment> fragments = mainFragment.getChildFragmentManager().getFragments();
                        MatchListAdapter adapter = null;
                        // Every attached and visible MatchListFragment child of the pager gets the
                        // update; hidden pages are skipped and pick up data on their own reload.
                        for (Fragment f : fragments) {
                            if (!f.isAdded()) {
                                continue;
                            } else if (f.isVisible() && f instanceof MatchListFragment) {
                                adapter = ((MatchListFragment) f).getAdapterRef().get();
                                adapter.dynamicalyChangeScoreOrProno( match , data_process_timestamp_bookmaker, data_process_timestamp_parieurs );
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Binds the stake input and the three result views into a new BetCalculator and a new
     * validation dialog stored on the PronoBasket singleton. setSection calls this on every switch
     * to section 1 or 2, so each call replaces the calculator and dialog other code reaches
     * through PronoBasket.
     */
    private void setupPronoValidation() {
        EditText pronoMiseValue = findViewById(R.id.fragment_create_prono_mise_value);
        TextView potentialGains = findViewById(R.id.fragment_create_prono_gain_potentiel);
        TextView pronoQtParis = findViewById(R.id.fragment_create_prono_qt_paris);
        TextView pronoCoteTotal = findViewById(R.id.fragment_create_prono_cote_total);
        // Restricts the stake field to numbers with an optional decimal part.
        pronoMiseValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        PronoBasket.getInstance().validationDialog = new PronoValidationDialogFragment();
        PronoBasket.getInstance().calculator = new BetCalculator(pronoMiseValue, potentialGains, pronoCoteTotal, pronoQtParis);
        // Checks run in a fixed order and the first failure stops: basket over maxPronos (silent),
        // not logged in (toast and login), stake below 0.5, stake above bankroll, then basket
        // validity. E.g. a logged-in user with bankroll 40 and stake 50 gets the over-bankroll
        // toast.
        preValidationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PronoBasket.getInstance().getPronos().size() > PronoBasket.getInstance().maxPronos) {
                    return;
                }
                // The login check must come before the bankroll check below, which reads
                // PronoAuthManager's user.
                if (!PronoAuthManager.getInstance().isLoggedIn()) {
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_publication_necessite_ouverture_session));
                    openLogin();
                    return;
                }
                // 0.5 is the smallest stake accepted; 0.4 is rejected, 0.5 passes.
                if (PronoBasket.getInstance().calculator.getStake() < 0.5) {
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_mise_montant_minimal));
                    return;
                }
                if (PronoBasket.getInstance().calculator.getStake() > PronoAuthManager.getInstance().user.info.bankroll) {
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_mise_depasse_vbank));
                    return;
                }
                // show can throw if the fragment manager is in a state that rejects it; the
                // exception is printed and no dialog appears.
                if (PronoBasket.getInstance().isValid()) {
                    try {
                        PronoBasket.getInstance().validationDialog.show(MainActivity.this.getSupportFragmentManager(), "fragment_validation_dialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The app bar is collapsed through the activity registered with
                    // AnalyticsManager before the toast explains that a prono must be added.
                    AnalyticsManager.getInstance().mainActivity.collapseAppBar();
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_validation_necessite_ajout_prono));
                }
            }
        });
        pronoMiseValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit recomputes gains from the typed stake and the basket's total odds,
                // e.g. "2.5" with total odds 3.0 calls recalculate(2.5, 3.0). Empty or partial
                // text such as "" or "." makes Double.valueOf throw; the exception is caught and
                // the calculator keeps its previous values.
                try {
                    PronoBasket.getInstance().calculator.recalculate(Double.valueOf(s.toString()).doubleValue(), PronoBasket.getInstance().getTotalOdds().doubleValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Classifies an intent by its extras: 1 when it has menuFragment and user_data_path, 3 for a
     * notificationViewer intent carrying a non-null mutiples_match array, and -1 otherwise,
     * including intents without menuFragment.
     */
    private int handleIntentExtras(Intent intent) {
        if (!intent.hasExtra("menuFragment") ) {
            return -1;
        }
        // user_data_path is tested before the menuFragment value, so any menuFragment value with a
        // user path yields 1.
        if (intent.hasExtra("user_data_path")) {
            return 1;
        } else if (intent.getStringExtra("menuFragment").equals("notificationViewer")) {
            if (intent.hasExtra("mutiples_match")) {
                int[] matchs = intent.getIntArrayExtra("mutiples_match");
                // The array is removed from the intent, so onResume, which re-reads the same
                // intent on every resume, gets code 3 only once and -1 afterwards.
                intent.removeExtra("mutiples_match");
                if (matchs != null) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Each listed match id is marked as notified in AppPreferences, and
                    // notification id 2 is cancelled.
                    for (int i = 0; i < matchs.length; i++) {
                        mNotificationManager.cancel(2);
                        AppPreferences.getInstance().markMatchNotified(Integer.valueOf(matchs[i]));
                    }
                    // The first match becomes the selected one; an empty array reaches matchs[0]
                    // and throws ArrayIndexOutOfBoundsException.
                    AnalyticsManager.getInstance().selectedMatchId = matchs[0];
                    return 3;
                }
            }
        }
        return -1;
    }

    /**
     * Puts the shared pager fragment into main_container and selects the page whose index
     * indexOfFragment returns for the given position. switchFragment passes 0 for section 1, 1 for
     * section 2, 3 for section 10 and 2 for section 11. Any failure is printed and the container
     * keeps its content.
     */
    private void replaceMainFragment(int position) {
        try {
            MatchsPronosPagerFragment sauvegardeFmt = mainFragment;
            getSupportFragmentManager().beginTransaction().remove(sauvegardeFmt);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, sauvegardeFmt, "main_container");
            // commitNow and executePendingTransactions make the pager attached with its views
            // created before selectPage runs on it.
            transaction.commitNow();
            getSupportFragmentManager().executePendingTransactions();
            sauvegardeFmt.selectPage(sauvegardeFmt.indexOfFragment(position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows both the validation layout and the separate pre-validation button; hideValidation
     * mirrors this for both views.
     */
    public void showValidation() {
        validationLayout.setVisibility(View.VISIBLE);
        preValidationButton.setVisibility(View.VISIBLE);
    }

    public void onPronoEditStarted() {
        showValidation();
    }

    /**
     * The bar is hidden only when the basket is empty, so closing an edit with pronos still in the
     * basket keeps validation reachable.
     */
    public void onPronoEditClosed() {
        if (PronoBasket.getInstance().getPronos().size() == 0) {
            hideValidation();
        }
    }

    public void openLogin() {
        getNavDrawer().showAuthFragment();
    }

    /**
     * A missing user becomes setUser(null), which hides the bankroll.
     */
    public void refreshUser() {
        setUser(PronoAuthManager.getInstance().user != null ? PronoAuthManager.getInstance().user.info : null);
    }

    /**
     * Shows the user's bankroll, or hides it when there is no user (logout).
     */
    public void setUser(UserInfo user) {
        // A user whose bankroll is null is handled like no user; otherwise the bankroll is passed
        // through formatDecimal before display.
        showBankroll(user == null || user.bankroll == null ? null : ShareHelper.formatDecimal(user.bankroll));
    }

    @Override
    public void onNavigationItemSelected(int position) {
        // Exceptions from a section switch are printed so a drawer selection never crashes the
        // activity.
        try {
            switchFragment(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to the chat's messaging topic and opens the chat dialog, e.g. nature "match" with
     * id 42 gives topic "chat-match-42" and tag "chat_match_42". Removing any fragment with that
     * tag first keeps one dialog per chat.
     */
    public void openChatDialog(int id_chat, String nature) {
        FirebaseMessaging.getInstance().subscribeToTopic("chat-" + nature + "-" + id_chat);
        String tag = String.format("chat_%s_%d", nature, id_chat);
        removeFragmentByTag(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DialogFragment discussionFragment = ChatDialogFragment.newInstance(id_chat, nature);
        transaction.add(discussionFragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Two routes lead to the prompt: reminder mode needs only a due reminder; success-rate mode
     * also needs a non-empty prono list with a success rate of at least 0.65 (0.65 passes, 0.64
     * does not). showRatingDialog still applies its own checks.
     */
    public void checkRatingPrompt(SparseArray<Pronostic> pronos) {
        if (AppPreferences.getInstance().getNotationMode() == Defaults.NOTATION_ON_REMINDER && AppPreferences.getInstance().isRateReminderDue()) {
            showRatingDialog();
        } else if (pronos != null && pronos.size() > 0 && AppPreferences.getInstance().getNotationMode() == Defaults.NOTATION_ON_SUCCESS_RATE && ShareHelper.computeSuccessRate(pronos).doubleValue() >= 0.65d && AppPreferences.getInstance().isRateReminderDue()) {
            showRatingDialog();
        }
    }

    /**
     * Asks the friends dialog for list_name to reload its list; if no fragment with tag
     * "dialog_user_" + list_name exists, the cast result is null and a NullPointerException is
     * thrown.
     */
    public void dismissUserDialog(String list_name) {
        getSupportFragmentManager().beginTransaction();
        ((UserFriendsDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_user_" + list_name)).refreshList();
    }

    /**
     * Removing the old dialog with the same tag first keeps one user dialog per list name;
     * commitAllowingStateLoss lets this run even after the activity state is saved.
     */
    public void showUserDialog(String user_id, String list_name) {
        removeFragmentByTag("dialog_user_" + list_name);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DialogFragment card = UserFriendsDialogFragment.newInstance(user_id, list_name);
        transaction.add(card, "dialog_user_" + list_name);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same tag as the removal above, so opening another user's pronos replaces the previous dialog
     * instead of stacking a second one.
     */
    public void showUserPronosDialog(UserInfo sentUserProfil) {
        removeFragmentByTag("fragment_dialog_voir_user_pronos");
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            DialogFragment fragment = UserPronosDialogFragment.newInstance(sentUserProfil);
            transaction.add(fragment, "fragment_dialog_voir_user_pronos");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error text is a fixed literal rather than a string resource, so it is not translated.
     */
    public void setErrorVisible(boolean show) {
        if (!show) {
            noPublicationText.setVisibility(View.GONE);
        } else {
            noPublicationText.setText("Erreur de chargement");
            noPublicationText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFilterClicked() {
        new FilterDialogFragment().show(getSupportFragmentManager(), "fragment_dialog_filter");
    }

    /**
     * Removes the fragment only when it is present and added; the transaction is committed either
     * way, allowing state loss, so calling it for an absent tag is harmless.
     */
    public void removeFragmentByTag(String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null && dialog.isAdded()) {
            transaction.remove(dialog);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reopens the user pronos dialog for the given player; joueur.toString runs before the try, so
     * a null joueur throws there.
     */
    @Deprecated
    public void refreshUserPronos(UserInfo joueur) {
        String msg = "refreshUserPronosFragment was called with joueur=>" + joueur.toString();
        try {
            showUserPronosDialog(joueur);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * filterMenuItem is null until onCreateOptionsMenu runs; the resulting exception is caught, so
     * earlier calls have no effect.
     */
    public void setFilterVisible(boolean visible) {
        try {
            filterMenuItem.setVisible(visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes each visible MatchListFragment under the pager that is not already loading. The
     * inner try lets one failing child not stop the others.
     */
    @Override
    public void onRefreshClicked() {
        try {
            if (mainFragment != null) {
                List<Fragment> fragments = mainFragment.getChildFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    try {
                        if (fragment.isVisible() && fragment instanceof MatchListFragment) {
                            if (!((MatchListFragment) fragment).loading) {
                                MatchListFragment f = (MatchListFragment) fragment;
                                f.refresh();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null means hide; otherwise visibility is set before the text. setBankrollVisible can still
     * hide the view when nobody is logged in.
     */
    public void showBankroll(String bankrollString) {
        if (bankrollString == null) {
            setBankrollVisible(false);
            return;
        }
        setBankrollVisible(true);
        setBankrollText(bankrollString);
    }

    /**
     * Like setFilterVisible, this does nothing until the options menu has been created.
     */
    public void setRefreshVisible(boolean visible) {
        try {
            refreshMenuItem.setVisible(visible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is added without a tag, so repeated calls stack separate dialogs instead of
     * replacing one.
     */
    public void showSectionFragment(int position) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            DialogFragment sectionFragment = RecommendedPronosDialogFragment.newInstance(position);
            transaction.add(sectionFragment, null);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the title 0.7 of the toolbar row's weight, start-aligned and vertically centred.
     * onCreate calls setSectionTitle(1) before toolbarTitle is bound, so this null guard makes
     * that first call do nothing.
     */
    public void setToolbarTitle(String title) {
        if (toolbarTitle != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.weight = (float) 0.7;
            toolbarTitle.setLayoutParams(params);
            toolbarTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            toolbarTitle.setText(title);
        }
    }

    public void setBankrollVisible(boolean visible) {
        // The bankroll is shown only when both requested and logged in; any other combination
        // gives GONE.
        bankrollLayout.setVisibility((!visible || !PronoAuthManager.getInstance().isLoggedIn()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps section numbers 1, 2, 3, 4, 9, 10, 11 and 15 to title resources, reusing the parameter
     * to hold the resource id. Any other number, other than the 200 branch, returns without
     * touching the title.
     */
    public void setSectionTitle(int sectionName) {
        if (sectionName == 2) {
            sectionName = R.string.titre_section_pronos;
        } else if (sectionName == 1) {
            sectionName = R.string.titre_section_bookmaker;
        } else if (sectionName == 10) {
            sectionName = R.string.titre_section_rank;
        } else if (sectionName == 11) {
            sectionName = R.string.titre_section_rank_month;
        } else if (sectionName == 200) {
            setSectionTitle(R.string.titre_section_parametres_notifications);
            return;
        } else if (sectionName == 3) {
            sectionName = R.string.titre_section_comment_jouer;
        } else if (sectionName == 4) {
            sectionName = R.string.titre_section_legende;
        } else if (sectionName == 9) {
            sectionName = R.string.titre_section_ticket_utilisateur;
        } else if (sectionName == 15) {
            sectionName = R.string.titre_section_profil_utilisateur;
        } else {
            return;
        }
        setToolbarTitle(getString(sectionName));
    }

    public void setBankrollText(String bankrollString) {
        bankrollText.setText(bankrollString);
    }

    public void hideValidation() {
        validationLayout.setVisibility(View.GONE);
        preValidationButton.setVisibility(View.GONE);
    }

    /**
     * Collapses the app bar with animation; the validation click handler uses it to reveal the
     * list behind it.
     */
    public void collapseAppBar() {
        appBarLayout.setExpanded(false, true);
    }

    public ImageView getToolbarImage() {
        return toolbarImage;
    }

    /**
     * Stores the section in AnalyticsManager so onBackPressed, onCreateOptionsMenu and
     * onSaveInstanceState can read it. Sections 1 and 2 rebuild the calculator and show the bar
     * only if the basket has pronos; every other section hides it.
     */
    public void setSection(int position) {
        AnalyticsManager.getInstance().currentSection = position;
        if (position == 1 || position == 2) {
            setupPronoValidation();
            if (PronoBasket.getInstance().getPronos().size() > 0) {
                showValidation();
            } else {
                hideValidation();
            }
        } else {
            hideValidation();
        }
        setSectionTitle(position);
    }

    /**
     * Applies a section: setSection first, then the toolbar image is hidden and the options menu
     * invalidated so onCreateOptionsMenu re-reads the new section. Then the container or a dialog
     * changes per case. Numbers with no case keep the current container content.
     */
    public void switchFragment(int position) {
        // Bound lazily here so LoadListTask, which calls flipper without a null check, finds it
        // set; onResume calls this before starting ReloadConfTask.
        if (flipper == null) {
            flipper = findViewById(R.id.view_flipper_liste_conseils);
        }
        setSection(position);
        getToolbarImage().setVisibility(View.GONE);
        supportInvalidateOptionsMenu();
        FragmentTransaction transaction;
        switch (position) {
            // Section 1 shows the pager's first page with filter and refresh, shows the validation
            // bar even with an empty basket (overriding setSection), and reloads the flipper's
            // items.
            case 1:
                replaceMainFragment(0);
                setFilterVisible(true);
                setRefreshVisible(true);
                showValidation();
                new LoadListTask().execute();
                break;
            case 2:
                replaceMainFragment(1);
                showValidation();
                new LoadListTask().execute();
                break;
            // Sections 3, 4, 9, 15 and 200 replace the container with a new fragment on every
            // switch, using an ordinary asynchronous commit.
            case 3:
                setToolbarTitle(getString(R.string.titre_section_comment_jouer));
                hideValidation();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new CommentJouerFragment(), "fragment_comment_jouer");
                transaction.commit();
                break;
            case 4:
                hideValidation();
                setToolbarTitle(getString(R.string.titre_section_legende));
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new LegendFragment(), "fragment_legende");
                transaction.commit();
                break;
            case 9:
                setToolbarTitle(getString(R.string.titre_section_ticket_utilisateur));
                hideValidation();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new TicketViewerFragment(), "fragment_ticker_user");
                transaction.commit();
                break;
            // Sections 10 and 11 reuse the pager at pages 3 and 2 and never show the validation
            // bar.
            case 10:
                replaceMainFragment(3);
                new LoadListTask().execute();
                hideValidation();
                break;
            case 11:
                replaceMainFragment(2);
                hideValidation();
                new LoadListTask().execute();
                break;
            // Opens the friends dialog for the logged-in user's data path; without a user the
            // dereference throws and the exception is only printed.
            case 13:
                hideValidation();
                try {
                    showUserDialog(PronoAuthManager.getInstance().user.info.dataPath, "friends");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Friend search is added as an untagged dialog and only for a logged-in user; others
            // get a toast.
            case 14:
                hideValidation();
                if (PronoAuthManager.getInstance().isLoggedIn()) {
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(new FriendSearchDialogFragment(), null);
                    transaction.commitAllowingStateLoss();
                } else {
                    AnalyticsManager.getInstance().showToast(getString(R.string.msg_connection_necessaire_pour_fonctionnalite));
                }
                break;
            case 15:
                setToolbarTitle(getString(R.string.titre_section_profil_utilisateur));
                hideValidation();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new ProfilCustomizeFragment(), "fragment_profil");
                transaction.commit();
                break;
            case 200:
                setToolbarTitle(getString(R.string.titre_section_parametres));
                hideValidation();
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_container, new SettingsFragment());
                transaction.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up app-wide state before the UI is used: ad defaults or rewarded enabling from the
     * stored admob size, the network flag, first-launch bookkeeping, data init, five messaging
     * topics and the pager fragment. It sets listeners on bankrollLayout, so onCreate must bind
     * that view first.
     */
    public void initialize() {
        // A stored admob size of -1 triggers initDefaults; any other value enables rewarded
        // videos.
        if (AppPreferences.getInstance().getAdmobSize() == -1) {
            AnalyticsManager.getInstance().initDefaults();
        } else {
            AnalyticsManager.getInstance().rewardedDisabled = false;
        }
        networkAvailable = ShareHelper.isPlayServicesAvailable(this);
        // The first launch is marked done at once and the rating clock starts, so isFirstRun is
        // true only for that one run.
        if (AppPreferences.getInstance().isFirstLaunch()) {
            AppPreferences.getInstance().markFirstLaunchDone();
            AppPreferences.getInstance().setRateLastDay();
            isFirstRun = true;
        }
        AnalyticsManager.getInstance().initData();
        try {
            // Subscriptions share one try, so a failure stops the topics after it from being
            // subscribed.
            FirebaseMessaging.getInstance().subscribeToTopic("check-v2-pronos");
            FirebaseMessaging.getInstance().subscribeToTopic("check-conf");
            FirebaseMessaging.getInstance().subscribeToTopic("instant-message");
            FirebaseMessaging.getInstance().subscribeToTopic("score-result");
            FirebaseMessaging.getInstance().subscribeToTopic("send-toast");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // create fragment only if it doesn't exist or is no longer added
        if (mainFragment == null) {
            mainFragment = new MatchsPronosPagerFragment();
        } else if ( !mainFragment.isAdded()) {
            mainFragment = new MatchsPronosPagerFragment();
        }

        // The bankroll view gets rewarded-video listeners only when rewarded videos are enabled.
        if (!AnalyticsManager.getInstance().rewardedDisabled) {
            bankrollLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppPreferences.getInstance().isRewardedVideoAvailable()) {
                        AnalyticsManager.getInstance().showMessage(getString(R.string.rewarded_appuie_long_explications));
                    } else {
                        showRewardedWaitMessage();
                    }
                    String log = "debug : " + AppPreferences.getInstance().getRewardedVideoCount() + ", tps : " + ShareHelper.formatDuration(Long.valueOf((System.currentTimeMillis() - AppPreferences.getInstance().getRewardedVideoLastDate().longValue()) / 1000).intValue());
                }
            });
            // A long press starts the rewarded video when AppPreferences says one is available;
            // returning false leaves the event unconsumed.
            bankrollLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (AppPreferences.getInstance().isRewardedVideoAvailable()) {
                        AnalyticsManager.getInstance().adManager.showRewarded();
                    } else {
                        showRewardedWaitMessage();
                    }
                    return false;
                }
            });
        }

    }

    /**
     * Shows the orange menu icon as the home button; onCreateOptionsMenu calls this each time it
     * inflates the menu.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_orange_24dp);
    }

    /**
     * The wait is 7200 seconds minus the seconds since the last rewarded video, e.g. a video
     * watched 1800 s ago leaves 5400 s to format into the message.
     */
    public void showRewardedWaitMessage() {
        AnalyticsManager.getInstance().showMessage(String.format(getString(R.string.rewarded_appuie_long_attente_necessaire_explications),
                ShareHelper.formatDuration(7200 - Long.valueOf((System.currentTimeMillis() - AppPreferences.getInstance().getRewardedVideoLastDate().longValue()) / 1000).intValue())));
    }

    /**
     * Asks the server for a random bankroll bonus after a rewarded video. Logged-out users get a
     * message and nothing is posted. The callbacks are installed before postData so the server
     * response can reach them.
     */
    public void claimRewardedBonus() {
        if (!PronoAuthManager.getInstance().isLoggedIn()) {
            String msg = this.getString(R.string.msg_authentification_necessaire_pour_recompense);
            AnalyticsManager.getInstance().showMessage(msg);
            return;
        }
        Map<String, String> kvPost = new HashMap<>();
        kvPost.put("action", "rewarded_recompense");
        // A uniform pick over these 16 entries weights the bonus: 10 has 6/16, 20 has 4/16, 30 has
        // 3/16, 40 has 2/16 and 50 has 1/16.
        int[] rewards = {10, 10, 10, 10, 10, 10, 20, 20, 20, 20, 30, 30, 30, 40, 40, 50};
        Integer reward = rewards[new Random().nextInt(rewards.length)];
        kvPost.put("rewarded_recompense[val]", reward.toString());
        PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.getInstance().showMessage(PronoAuthManager.getInstance().consumeMessage());
                // A successful post shows the server's message and empties the prono basket.
                PronoBasket.getInstance().clear();
            }
        });
        PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.getInstance().showMessage(getString(R.string.msg_vbank_non_recreditee));
            }
        });
        // The request is posted only when isAuthNeeded is false; otherwise nothing is sent and
        // neither callback runs from here.
        if (!PronoAuthManager.getInstance().isAuthNeeded()) {
            PronoAuthManager.getInstance().postData(kvPost);
        }
    }

    /**
     * Request 1 reports the target fragment number, defaulting to 1. Request 2 displays
     * last_vbank, defaulting to 100, through Double.toString instead of formatDecimal, so 100
     * shows as "100.0".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                int result = data.getIntExtra("switch_to_fragment", 1);
                AnalyticsManager.getInstance().showMessage("switch to " + result);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                double newVbank = data.getDoubleExtra("last_vbank", 100);
                showBankroll(Double.valueOf(newVbank).toString());
            }
        }
    }

    /**
     * After recording the press time, back closes an open drawer, returns the static sections 3,
     * 4, 7, 9, 14, 15 and 200 to section 1, or steps the pager back one page. Only on page 0 of a
     * pager section does it fall through to the default back behaviour, which also runs if any
     * step throws.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() + 1000 < lastBackPressTime) {
            super.onBackPressed();
        }
        lastBackPressTime = System.currentTimeMillis();
        try {
            if (getNavDrawer().isDrawerOpen()) {
                getNavDrawer().closeDrawer();
            } else if (AnalyticsManager.getInstance().currentSection == 4 || AnalyticsManager.getInstance().currentSection == 3 || AnalyticsManager.getInstance().currentSection == 200 || AnalyticsManager.getInstance().currentSection == 14 || AnalyticsManager.getInstance().currentSection == 9 || AnalyticsManager.getInstance().currentSection == 15 || AnalyticsManager.getInstance().currentSection == 7) {
                switchFragment(1);
            } else if (mainFragment.getViewPager().getCurrentItem() > 0) {
                mainFragment.getViewPager().setCurrentItem(mainFragment.getViewPager().getCurrentItem() - 1);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Registers the activity with AnalyticsManager and restores the section saved under
     * "currentFragment", defaulting to 1. The order of binding matters: views used by initialize
     * and the drawer must be found before those calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().register(this);
        if (savedInstanceState != null) {
            AnalyticsManager.getInstance().currentSection = savedInstanceState.getInt("currentFragment", 1);
        } else {
            AnalyticsManager.getInstance().currentSection = 1;
        }
        // Set the content view to be the layout file.
        setContentView(R.layout.activity_main);
        setSectionTitle(1);
        appBarLayout = findViewById(R.id.app_barlayout);
        coordinatorLayout = findViewById(R.id.coordinator);
        appToolbar = findViewById(R.id.app_toolbar);
        toolbarTitle = findViewById(R.id.app_toolbar_title);
        toolbarImage = findViewById(R.id.app_toolbar_image);
        bankrollText = findViewById(R.id.item_bankroll);
        bankrollLayout = findViewById(R.id.item_layout_bankroll);
        validationLayout = findViewById(R.id.fragment_create_prono_validation_layout);
        preValidationButton = findViewById(R.id.pre_validation_prono_button);
        setSupportActionBar(appToolbar);
        // The drawer fragment is looked up by id in the inflated layout and wired to the
        // DrawerLayout before initialize and the options menu use it.
        navDrawer = (FmtMenuNavDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navDrawer.setupDrawer(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        noPublicationText = findViewById(R.id.activity_main_msg_aucune_publication_actuelle);
        confProgressBar = findViewById(R.id.progressBarLoadConf);
        // The ad manager is created only after initialize, which reads and sets the ad-related
        // flags it depends on.
        initialize();
        AnalyticsManager.getInstance().adManager = new AdManager(this);
        AnalyticsManager.getInstance().adManager.loadInto(this, (FrameLayout) findViewById(R.id.activity_main_admobcontainer));

        // A notification's tap that starts the app is handled here, once, as onNewIntent handles it
        // in the running app: onResume sees the same intent each time the user comes back.
        if (savedInstanceState == null && getIntent().hasExtra("menuFragment")) {
            // A missing id_match selects match 0.
            AnalyticsManager.getInstance().selectedMatchId = getIntent().getIntExtra("id_match", 0);
            if (getIntent().hasExtra("user_data_path")) {
                // A user path in the launch intent opens that user's pronos dialog from the
                // profile fetched through pronosLoader.
                showUserPronosDialog(AnalyticsManager.getInstance().pronosLoader.fetchProfil(getIntent().getStringExtra("user_data_path"), true).profil.info);
            }
        }
    }

    /**
     * With the drawer open, nothing is inflated and the super result is returned. Otherwise the
     * menu items are kept in fields for the visibility setters: sections 3, 4, 15 and 200 get
     * neither action, 10, 11 and 13 get refresh only, and all others get both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!navDrawer.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            filterMenuItem = menu.findItem(R.id.action_filter);
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (AnalyticsManager.getInstance().currentSection == 3 || AnalyticsManager.getInstance().currentSection == 4 || AnalyticsManager.getInstance().currentSection == 200 || AnalyticsManager.getInstance().currentSection == 15) {
                setFilterVisible(false);
                setRefreshVisible(false);
            } else if (AnalyticsManager.getInstance().currentSection == 10 || AnalyticsManager.getInstance().currentSection == 11 || AnalyticsManager.getInstance().currentSection == 13) {
                setFilterVisible(false);
                setRefreshVisible(true);
            } else {
                setFilterVisible(true);
                setRefreshVisible(true);
            }
            setupActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregistering is wrapped because onPause usually unregistered the receiver already, and
     * unregistering an unregistered receiver throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        isResumed = false;
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // release interstitial memory
            AnalyticsManager.getInstance().adManager.getInterstitial().destroy(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // release banner memory
            AnalyticsManager.getInstance().adManager.getBanner().destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Handles a notification tap while the app is running: code 3 opens section 2, -1 selects
     * id_match (default 0) and opens section 1, and 1 opens a user's pronos. Without setIntent,
     * getIntent in onResume still returns the launch intent. onResume, which follows, re-applies
     * the section chosen here through currentSection.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int isFromNotification = handleIntentExtras(intent);
        if (isFromNotification == 3) {
            switchFragment(2);
        } else if (isFromNotification == -1) {
            AnalyticsManager.getInstance().selectedMatchId = intent.getIntExtra("id_match", 0);
            switchFragment(1);
        } else if (isFromNotification == 1) {
            showUserPronosDialog(AnalyticsManager.getInstance().pronosLoader.fetchProfil(intent.getStringExtra("user_data_path"), true).profil.info);
        }
    }

    /**
     * Mirrors onResume: the receiver is removed, the flipper stops and will not auto-start, and
     * the interstitial and banner are paused, with the banner's listener cleared.
     */
    @Override
    public void onPause() {
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isResumed = false;
        if (flipper != null) {
            flipper.setAutoStart(false);
            flipper.stopFlipping();
        }
        try {
            AnalyticsManager.getInstance().adManager.getInterstitial().pause(this);
            if (AnalyticsManager.getInstance().adManager.getBanner() != null) {
                AnalyticsManager.getInstance().adManager.getBanner().pause();
                AnalyticsManager.getInstance().adManager.getBanner().setAdListener(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Re-registers the activity and receiver, then re-applies the section. A pending code 3 from
     * the launch intent wins; otherwise the stored section is used, with 0 mapped to 1. Finally a
     * fresh ReloadConfTask refreshes configuration.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        AnalyticsManager.getInstance().register(this);
        // Broadcasts must use the package name as their action to reach actionReceiver.
        registerReceiver(actionReceiver, new IntentFilter("com.dravavia.dev.parions.juste.pronostics"));
        int isFromNotification = handleIntentExtras(getIntent());
        if (isFromNotification == 3) {
            switchFragment(2);
        } else {
            switchFragment(AnalyticsManager.getInstance().currentSection != 0 ? AnalyticsManager.getInstance().currentSection : 1);
        }

        AnalyticsManager.getInstance().pendingNavigation = 0;
        try {
            AnalyticsManager.getInstance().adManager.getInterstitial().resume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reloadConfTask = new ReloadConfTask();
        reloadConfTask.execute();
    }

    /**
     * Saves the section under the key onCreate reads back, so a recreated activity reopens the
     * same section.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentFragment", AnalyticsManager.getInstance().currentSection);
    }

    /**
     * Shows the shared email dialog only when no fragment with its tag is present, so repeated
     * calls cannot show it twice.
     */
    public void showNewEmailDialog() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (emailDialog == null) {
                emailDialog = new EmailChangeDialogFragment();
            }
            if (fm.findFragmentByTag("fragment_dialog_new_email") == null) {
                emailDialog.show(fm, "fragment_dialog_new_email");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when rating is disabled, the user declined or already rated, or a dialog was
     * already built. Otherwise it builds and shows a three-button prompt whose choices are stored
     * in AppPreferences.
     */
    public void showRatingDialog() {
        if (AppPreferences.getInstance().getNotationMode() == Defaults.NOTATION_DISABLED) {
            return;
        }
        if (AppPreferences.getInstance().isNeverRate() || AppPreferences.getInstance().isAlreadyRated() || ratingDialog != null) {
            return;
        }
        ratingDialog = new android.app.AlertDialog.Builder(MainActivity.this);
        ratingDialog.setTitle(Html.fromHtml(getString(R.string.noter_app_title)));
        ratingDialog.setMessage(Html.fromHtml(getString(R.string.noter_app_msg)));
        ratingDialog.setCancelable(true);
        ratingDialog.setPositiveButton(R.string.noter_app_japprecie, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppPreferences.getInstance().setAlreadyRated();
                try {
                    // The store app is tried first; if no activity handles the market link, the
                    // web store page is opened instead.
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.dravavia.dev.parions.juste.pronostics")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.dravavia.dev.parions.juste.pronostics")));
                }
                AnalyticsManager.getInstance().showFormattedToast(Html.fromHtml(MainActivity.this.getBaseContext().getString(R.string.noter_app_toast_si_apprecie)), Toast.LENGTH_LONG);
            }
        });
        ratingDialog.setNeutralButton(R.string.noter_app_plus_tard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // "Later" records the deferral and restarts the reminder clock from today.
                AppPreferences.getInstance().setRateLater();
                AppPreferences.getInstance().setRateLastDay();
            }
        });
        ratingDialog.setNegativeButton(R.string.noter_app_non_merci, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppPreferences.getInstance().setNeverRate();
            }
        });
        ratingDialog.show();
    }

    public MatchsPronosPagerFragment getMainFragment() {
        return mainFragment;
    }

    public FmtMenuNavDrawer getNavDrawer() {
        return navDrawer;
    }

    /**
     * Shows the progress bar, fetches configuration off the main thread, then applies it on the
     * main thread. It always ends by starting LoadListTask and hiding the progress bar, whatever
     * the status.
     */
    protected class ReloadConfTask extends AsyncTask<Void, Boolean, Integer> {
        PronosXmlLoader.ConfResult response;

        @Override
        protected void onPreExecute() {
            confProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... noargs) {
            response = AnalyticsManager.getInstance().pronosLoader.fetchConf();
            try {
                String msg = "reloading conf from server : " + response.conf.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response.status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A stale result shows nothing, and a failed one a long toast; either way the code
            // below still runs with the response.
            if (result == PronosXmlLoader.statusStale) {
                String msg = getString(R.string.msg_reseau_indisponible);
            } else if (result == PronosXmlLoader.statusFailed) {
                AnalyticsManager.getInstance().showToast(getString(R.string.msg_reessayer_ulterieurement), Toast.LENGTH_LONG);
            }
            // Settings are persisted and the list source refreshed only when the response says the
            // data was refreshed.
            if (response.dataRefreshed) {
                AppPreferences.getInstance().saveSources(response.conf.sources);
                AppPreferences.getInstance().setInterstitialMode(response.conf.interstitialMode);
                AppPreferences.getInstance().setInterstitialFreq(response.conf.interstitialFreq);
                AppPreferences.getInstance().setNotationMode(response.conf.notationMode);
                AppPreferences.getInstance().setAdmobSize(response.conf.admobSize);
                AnalyticsManager.getInstance().listSource.refresh();
            }
            // conf and conseils are copied to AnalyticsManager even when nothing was refreshed.
            AnalyticsManager.getInstance().conf = response.conf;
            AnalyticsManager.getInstance().conseils = response.conseils;
            new MainActivity.LoadListTask().execute();
            confProgressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the list source's items on a background thread and hands them to the flipper on the
     * main thread. flipper must be set first, which switchFragment does before any caller here can
     * start this task.
     */
    protected class LoadListTask extends AsyncTask<Void, Boolean, Integer> {
        List<String> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... noargs) {
            items = AnalyticsManager.getInstance().listSource.getItems();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            MainActivity.this.flipper.initialiseElements(items);
        }

    }
}
