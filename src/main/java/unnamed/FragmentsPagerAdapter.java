package unnamed;

import android.os.Parcelable;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of the main pager, keyed 0 to n-1. The one-argument super constructor keeps the
 * setUserVisibleHint calls that start a page's load when it becomes visible. The pages are new
 * instances on every setupViewPager run, so no page state is saved: restoring one into the new
 * pager (the pager fragment is re-added after another section) would name pages that are gone.
 */
public class FragmentsPagerAdapter extends FragmentStatePagerAdapter {
    private final SparseArray<Fragment> fragments;

    public FragmentsPagerAdapter(FragmentManager fragmentManager, SparseArray<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
