/*
 * Runs the app's side navigation drawer. It builds a fixed menu of headings and entries, shows
 * them in a list, and turns a tap into a numeric section code sent to the host activity through
 * NavigationDrawerCallbacks, which the activity must implement. The activity must call setupDrawer
 * once the view exists, to link the DrawerLayout and the action bar toggle; until then
 * drawerLayout is null and the open and close checks do nothing. The top of the drawer holds the
 * login state: a login button that opens an authentication dialog, a disconnect button, and a
 * nickname with a round avatar once a user is logged in. Drawer open and close events are mirrored
 * into a shared AnalyticsManager flag.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AnalyticsManager;
import androidx.legacy.app.ActionBarDrawerToggle;
import unnamed.MatchItem;
import unnamed.NavigationAdapter;
import unnamed.PronoAuthManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class FmtMenuNavDrawer extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position2";

    /**
     * Shared preference key telling whether the user has learned the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Set only in setupDrawer; the null checks below cover the time before that.
     */
    private DrawerLayout drawerLayout;
    private ListView navigationListView;
    /**
     * This fragment's own container in the activity layout, looked up by id in setupDrawer; it is
     * the drawer that gets opened and closed.
     */
    private View drawerView;
    private NavigationDrawerCallbacks callbacks;
    /**
     * List index of the last real entry chosen; written to saved state under
     * STATE_SELECTED_POSITION.
     */
    private int selectedPosition = 0;
    private View rootView;
    private ProgressBar loginProgressBar;
    private TextView loginButton;
    private ImageView disconnectButton;
    private ImageView profileIcon;

    /**
     * True after the drawer finishes closing, false after it finishes opening; starts false.
     */
    boolean drawerClosed;

    /**
     * Backing list for the adapter; its indices equal ListView positions, which selectItem relies
     * on.
     */
    private ArrayList<MatchItem> menuItems;



    private androidx.appcompat.app.ActionBar getActionBarCompat() {
        return ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * A title-only MatchItem is a section heading. An item with icon, label, number and an
     * optional boolean is a selectable entry: the number ends up in score and is the code sent to
     * the activity, and true marks entries that need a logged-in user. The order of adds fixes the
     * list positions.
     */
    private void buildMenuItems() {
        ArrayList<MatchItem> tmp = new ArrayList<>();

        tmp.add(new MatchItem(getString(R.string.drawer_evenements)));
        MatchItem title = new MatchItem(R.drawable.ic_event_24dp, getString(R.string.drawer_matchs), 1);
        tmp.add(title);
        MatchItem title2 = new MatchItem(R.drawable.ic_loyalty_24dp, getString(R.string.drawer_pronostics), 2);
        tmp.add(title2);

        tmp.add(new MatchItem(getString(R.string.drawer_mypronos)));
        tmp.add(new MatchItem(R.drawable.ic_ticket, getString(R.string.drawer_tickets), 9, true));
        tmp.add(new MatchItem(R.drawable.ic_account_circle, getString(R.string.drawer_profil), 15, true));
        tmp.add(new MatchItem(getString(R.string.drawer_classements)));
        tmp.add(new MatchItem(R.drawable.ic_people_black_24dp, getString(R.string.drawer_myfriends), 13, true));
        tmp.add(new MatchItem(R.drawable.ic_trending_up_24dp, getString(R.string.drawer_mensuel), 11));
        tmp.add(new MatchItem(R.drawable.ic_local_activity, getString(R.string.drawer_general), 10));
        tmp.add(new MatchItem(getString(R.string.drawer_social)));
        tmp.add(new MatchItem(R.drawable.ic_search_black_24dp, getString(R.string.drawer_recherche), 14, true));
        tmp.add(new MatchItem(getString(R.string.drawer_aide)));
        MatchItem menuItem4 = new MatchItem(R.drawable.ic_help_24dp, getString(R.string.drawer_comment_jouer), 3);
        tmp.add(menuItem4);
        MatchItem menuItem5 = new MatchItem(R.drawable.ic_live_help_24dp, getString(R.string.drawer_legende), 4);
        tmp.add(menuItem5);
        tmp.add(new MatchItem(R.drawable.ic_settings_24dp, getString(R.string.titre_section_parametres), 200));
        menuItems = tmp;
    }

    /**
     * Used while the drawer is open, so the action bar shows a plain title without list or tab
     * navigation.
     */
    private void resetActionBarHome() {
        androidx.appcompat.app.ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(androidx.appcompat.app.ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Dismisses the current auth dialog, then shows the same instance again under the auth tag;
     * any exception is printed and swallowed, leaving the screen as it was.
     */
    public void showAuthDialog() {
        try {
            authDialog.dismiss();
            authDialog.show(getFragmentManager(), "fragment_dialog_auth");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Checks isAdded because it is also reached from the drawer listener through AnalyticsManager;
     * the label text comes from AnalyticsManager's stored context, not the fragment's.
     */
    public void showLoginButton() {
        if (isAdded()) {
            loginButton.setText(AnalyticsManager.getInstance().context.getString(R.string.se_connecter));
            profileIcon.setImageResource(R.drawable.ic_auth_account_box_white_24dp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        navigationListView = rootView.findViewById(R.id.navigation_drawer_listview);
        // Taps go to selectItem with the ListView position, which indexes menuItems directly.
        navigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectItem(position);
            }
        });
        loginProgressBar = rootView.findViewById(R.id.fragment_navigation_drawer_se_connecter_progressbar);
        loginButton = rootView.findViewById(R.id.fragment_navigation_drawer_button_se_connecter);
        disconnectButton = rootView.findViewById(R.id.fragment_navigation_drawer_disconnect);
        profileIcon = rootView.findViewById(R.id.fragment_navigation_drawer_icon_profil);

        // The menu list must exist before the adapter is built, since the adapter receives it.
        buildMenuItems();
        NavigationAdapter adapter = new NavigationAdapter(getContext(), menuItems);
        navigationListView.setAdapter(adapter);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices at or below API 14 get a message instead of the auth dialog.
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                    AnalyticsManager.getInstance().showMessage(getContext().getString(R.string.terminal_mobile_incompatible));
                    return;
                }
                showAuthFragment();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout runs only while a session exists; tapping while logged out does nothing.
                if (PronoAuthManager.getInstance().isLoggedIn()) {
                    PronoAuthManager.getInstance().logout();
                }
            }
        });

        return rootView;
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout) {
        // drawerView and drawerLayout are set first, so isDrawerOpen and closeDrawer work as soon
        // as the toggle and listener below are in place.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        androidx.appcompat.app.ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The drawer toggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,         /* DrawerLayout object */
                R.drawable.ic_list_white,  /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Clears the shared drawer flag and invalidates the options menu, so
            // onCreateOptionsMenu runs again with the drawer closed.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerClosed = true;
                AnalyticsManager.getInstance().setDrawerActive(false);
                getActivity().supportInvalidateOptionsMenu();
            }
            @Override
            public void onDrawerStateChanged(int newState) {
                // The line below sets the final flag value: active unless the drawer is idle and
                // closed, so dragging, settling, or resting open all count as active.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    AnalyticsManager.getInstance().setDrawerActive(true);
                }
                AnalyticsManager.getInstance().setDrawerActive(!(newState == DrawerLayout.STATE_IDLE && !isDrawerOpen()));
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerClosed = false;

                getActivity().supportInvalidateOptionsMenu();
                // The menu is invalidated before the isAdded check; everything after it needs the
                // fragment attached for resources and the action bar.
                if (!isAdded()) {
                    return;
                }

                AnalyticsManager.getInstance().setDrawerActive(true);
                // The profile refresh goes to whichever drawer AnalyticsManager holds: a logged-in
                // user's nickname and avatar URL are shown, otherwise the login button.
                if (AnalyticsManager.getInstance().getNavDrawer() != null) {
                    if (PronoAuthManager.getInstance().isLoggedIn()) {
                        AnalyticsManager.getInstance().getNavDrawer().updateUserProfile(PronoAuthManager.getInstance().user.info.pseudo, PronoAuthManager.getInstance().user.info.avatarUrl);
                    } else {
                        AnalyticsManager.getInstance().getNavDrawer().showLoginButton();
                    }
                }
                // Swaps the toggle's indicator for the orange menu icon once the drawer is fully
                // open.
                getActionBarCompat().setHomeAsUpIndicator(R.drawable.ic_menu_orange_24dp);
            }
        };

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState reads whether the drawer is open now and sets the indicator to match.
                drawerToggle.syncState();
            }
        });

        // From here, drawer events reach drawerToggle, whose overrides above update the flag and
        // the menu.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Casts the host to the callback interface; a host that does not implement it fails at attach
     * with a clear message instead of at first use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, reset the action bar home display.
        if (drawerLayout != null && isDrawerOpen()) {
            resetActionBarHome();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The nickname is set and the spinner hidden first; the avatar then loads asynchronously with
     * a center crop followed by a circle crop into profileIcon. If the loader throws, the catch
     * applies the same text and spinner state and prints the error.
     */
    public void updateUserProfile(String pseudo, String image) {
        try {
            loginButton.setText(pseudo);
            loginProgressBar.setVisibility(View.GONE);
            com.bumptech.glide.Glide.with(AnalyticsManager.getInstance().context).load(image)
                    .apply(new RequestOptions().transform(new com.bumptech.glide.load.Transformation[]{new CenterCrop(), new CircleCrop()}))
                    .into(profileIcon);
        } catch (Exception e) {
            loginButton.setText(pseudo);
            loginProgressBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the options menu callbacks below to reach this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle goes first so the home button opens and closes the drawer; only then are
        // refresh and filter forwarded to the activity.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_refresh) {
            callbacks.onRefreshClicked();
            return true;
        }
        if (item.getItemId() == R.id.action_filter) {
            callbacks.onFilterClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);


        // With a registered account, the auth dialog opens as soon as the activity is created.
        if (AppPreferences.getInstance().isMypronoRegistered()) {
            showAuthFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With callbacks cleared, selectItem skips both the login check and the callback after
        // detach.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, including the first start right after onActivityCreated;
        // showAuthFragment removes any dialog already under the auth tag before adding a new one.
        if (AppPreferences.getInstance().isMypronoRegistered()) {
            showAuthFragment();
        } else {
            loginProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Select an item from drawer
     */
    synchronized public void selectItem(int position) {
        // Items whose score is -1 are ignored entirely: no check mark, no drawer close, no
        // callback.
        if (menuItems.get(position).score == -1) { //faux menu
            return;
        }

        // Order matters: the row is recorded and checked and the drawer closes before the login
        // test, so a flagged entry tapped while logged out still closes the drawer before showing
        // the alert.
        selectedPosition = position;
        if (navigationListView != null) {
            navigationListView.setItemChecked(position, true);
        }
        closeDrawer();
        if (callbacks != null) {
            if (menuItems.get(position).flag && !PronoAuthManager.getInstance().isLoggedIn()) {
                AnalyticsManager.getInstance().showAlert(getString(R.string.msg_connection_necessaire_pour_fonctionnalite));
                return;
            }

            // The value sent is the entry's code from score, for example 9 for the tickets entry,
            // not the row index.
            callbacks.onNavigationItemSelected(menuItems.get(position).score);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the navigation drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing until setupDrawer has run.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Last dialog created by showAuthFragment; showAuthDialog shows this same instance again.
     */
    private AuthDialogFragment authDialog;

    /**
     * If a dialog already exists under the auth tag, it is removed and the removal committed. A
     * new AuthDialogFragment is then shown under the same tag. The login spinner becomes visible
     * when an account is registered and the view exists. Any exception is printed and swallowed.
     */
    public void showAuthFragment() {

        try {
            androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();

            Fragment prev = getFragmentManager().findFragmentByTag("fragment_dialog_auth");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            ft.addToBackStack(null);

            if (AppPreferences.getInstance().isMypronoRegistered() && loginProgressBar != null)
                loginProgressBar.setVisibility(View.VISIBLE);
            authDialog = new AuthDialogFragment();
            authDialog.show(getFragmentManager(), "fragment_dialog_auth");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the login spinner; it is null before onCreateView has run.
     */
    public ProgressBar getProgressBar() {
        return loginProgressBar;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationItemSelected(int position);

        /**
         * Called from onOptionsItemSelected for the refresh action; onFilterClicked is called in
         * the same way for the filter action.
         */
        void onRefreshClicked();

        void onFilterClicked();
    }
}
