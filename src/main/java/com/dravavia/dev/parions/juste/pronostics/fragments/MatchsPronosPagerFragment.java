/*
 * Hosts a swipeable pager of four MatchListFragment pages, each told which list to show by an
 * integer "mode" argument. onCreateView inflates the layout and calls setupViewPager, which builds
 * the position-keyed fragments and hands them to a FragmentsPagerAdapter on the child fragment
 * manager. When the user lands on a page, onPageSelected reports the matching section to the
 * activity held by AnalyticsManager, refreshes its options menu and shows the bankroll only for
 * registered users. Other code can look up a page index and jump to it through indexOfFragment and
 * selectPage, which need setupViewPager to have run first.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;
import unnamed.FragmentsPagerAdapter;
import unnamed.AppPreferences;

/**
 * Affiche les liens d'accès aux fragments matchs/pronos
 */
public class MatchsPronosPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * Maps pager position to page fragment; createFragments replaces it with a fresh array each
     * time the view is built, and setupViewPager passes that new array to the adapter.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();
    View rootView;
    private ViewPager viewPager;
    /**
     * Public so other code can reach the adapter; it stays null until setupViewPager runs.
     */
    public FragmentsPagerAdapter pagerAdapter;

    /**
     * Position to mode: 0→1, 1→2, 2→11, 3→10. Modes 10 and 11 are stored in reverse of their
     * creation order. onPageSelected must mirror this table.
     */
    private void createFragments() {
        Fragment matchesFragment;
        Bundle bundle;
        matchesFragment = new MatchListFragment();
        bundle = new Bundle();
        bundle.putInt("mode", 1);
        matchesFragment.setArguments(bundle);

        Fragment pronosFragment;
        // Each page gets its own Bundle, because a single shared Bundle would leave every page
        // with the mode written last.
        bundle = new Bundle();
        pronosFragment = new MatchListFragment();
        bundle.putInt("mode", 2);
        pronosFragment.setArguments(bundle);

        Fragment rankFragment;
        bundle = new Bundle();
        rankFragment = new MatchListFragment();
        bundle.putInt("mode", 10);
        rankFragment.setArguments(bundle);

        Fragment monthRankFragment;
        bundle = new Bundle();
        monthRankFragment = new MatchListFragment();
        bundle.putInt("mode", 11);
        monthRankFragment.setArguments(bundle);

        fragments = new SparseArray<>();
        fragments.put(0, matchesFragment);
        fragments.put(1, pronosFragment);
        fragments.put(2, monthRankFragment);
        fragments.put(3, rankFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_viewpager_matchs_pronos2, null);

        setupViewPager();

        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int position) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        // Any position outside 0 to 3 leaves the section unchanged but still refreshes the menu
        // and bankroll below.
        if (position==0) {
            AnalyticsManager.getInstance().mainActivity.setSection(1);
        }
        else if (position==1) {
            AnalyticsManager.getInstance().mainActivity.setSection(2);
        }
        else if (position==3) {
            AnalyticsManager.getInstance().mainActivity.setSection(10);
        }
        else if (position==2) {
            AnalyticsManager.getInstance().mainActivity.setSection(11);
        }

        // Rebuilds the activity's options menu so its items can follow the newly reported section.
        AnalyticsManager.getInstance().mainActivity.supportInvalidateOptionsMenu();

        // Bankroll visibility is decided again on every page change, and registered users also
        // trigger a refresh through AnalyticsManager.
        if (AppPreferences.getInstance().isMypronoRegistered()) {
            AnalyticsManager.getInstance().mainActivity.setBankrollVisible(true);
            AnalyticsManager.getInstance().refresh();
        }
        else
            AnalyticsManager.getInstance().mainActivity.setBankrollVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Restores the section AnalyticsManager last recorded; any exception here is printed
            // and swallowed so resuming carries on.
            AnalyticsManager.getInstance().mainActivity.setSection(AnalyticsManager.getInstance().currentSection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int indexOfFragment(int sectionId) {
        // Looks the argument up among the SparseArray keys, which are pager positions 0 to 3, so
        // the returned index equals the key, or is negative when the key is absent.
        return fragments.indexOfKey(sectionId);
    }

    public void selectPage(int index) {
        // Does nothing before setupViewPager has assigned the pager; otherwise scrolls smoothly to
        // the page.
        if (viewPager!=null)
            viewPager.setCurrentItem(index,true);
    }

    @Override
    public String toString() {
        String message = "FmtPagerMatchsPronosRank{";
        message += ", viewPager=" + viewPager;
        message += ", pagerAdapter=" + pagerAdapter;
        message += '}';
        return message;
    }

    public ViewPager getViewPager() {
        return this.viewPager;
    }

    public void setupViewPager() {
        createFragments();

        this.viewPager = rootView.findViewById(R.id.fragment_matchs_pronos_viewpager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        this.pagerAdapter = new FragmentsPagerAdapter(getChildFragmentManager(), fragments);
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive, so neighbouring lists are already
        // built when swiped to.
        this.viewPager.setOffscreenPageLimit(1);
    }
}
