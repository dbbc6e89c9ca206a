package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/** What the social, friends and chat tests share: finding the open dialogs and tapping a list's rows. */
public abstract class SocialTestBase extends AppTestBase {
    /** The view of the shown dialog of that class (the last one opened). */
    protected View dialog(Class<? extends DialogFragment> type) {
        View found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                found = f.getView();
            }
        }
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName() + " shown");
        }
        return found;
    }

    /** The visible page of the main pager. */
    protected View visiblePage() {
        for (Fragment f : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        throw new AssertionError("no visible page");
    }

    /** Taps the view viewId of the first row under root whose texts contain text, and lets it run; returns the row's position. */
    protected int tapRow(View root, String text, int viewId) {
        RecyclerView list = find(root, RecyclerView.class);
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).findViewById(viewId).performClick();
                settle();
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The row at position i of the list under root, laid out as shown. */
    protected View rowAt(View root, int i) {
        RecyclerView list = find(root, RecyclerView.class);
        rows(list);
        return list.getChildAt(i);
    }
}
