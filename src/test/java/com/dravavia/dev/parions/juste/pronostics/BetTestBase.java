package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

/** Helpers of the bet tests (issue 6): the visible list and its views, logging in. */
public abstract class BetTestBase extends AppTestBase {
    /** The list of the visible page of the main pager. */
    protected RecyclerView list() {
        for (Fragment f : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getUserVisibleHint()) {
                return find(f.getView(), RecyclerView.class);
            }
        }
        return null;
    }

    /** The first visible view with this id (and this tag, if not null) in the list's rows, after a layout. */
    protected View inList(RecyclerView list, int id, Object tag) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = withId(list.getChildAt(i), id, tag);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " in " + rows(list));
    }

    private static View withId(View root, int id, Object tag) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id && (tag == null || tag.equals(root.getTag()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withId(((ViewGroup) root).getChildAt(i), id, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the teams of the match row showing text (opens or closes its detail). */
    protected void tapMatch(RecyclerView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                tap(list.getChildAt(i).findViewById(R.id.match_row_equipes));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    protected void tap(View v) {
        v.performClick();
        settle();
    }

    /** Logs in through the sign-in dialog with the stub server's password (name-pw); an open sign-in dialog is closed first. */
    protected void logIn(String name) {
        Fragment open = activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_auth");
        if (open != null) {
            ((DialogFragment) open).dismiss();
            settle();
        }
        login(name, name + "-pw");
    }
}
