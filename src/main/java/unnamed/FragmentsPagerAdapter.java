package unnamed;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of the main pager, keyed 0 to n-1. The one-argument super constructor keeps the
 * setUserVisibleHint calls that start a page's load when it becomes visible.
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
}
