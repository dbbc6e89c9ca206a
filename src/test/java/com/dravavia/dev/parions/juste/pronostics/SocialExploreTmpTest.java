package com.dravavia.dev.parions.juste.pronostics;

import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PronoAuthManager;

public class SocialExploreTmpTest extends AppTestBase {
    private View visiblePage() {
        for (Fragment f : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getUserVisibleHint()) return f.getView();
        }
        throw new AssertionError("no visible page");
    }
    private void frags(String what) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) System.out.println(what + " FRAG " + f.getTag() + " " + f.getClass().getSimpleName() + " " + (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null ? ((DialogFragment) f).getDialog().isShowing() : ""));
        System.out.println(what + " TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println(what + " ALERT " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())));
    }
    private View dlg(String tag) {
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return d == null ? null : d.getView();
    }

    @Test
    public void explore4() {
        startMain();
        selectDrawerRow(activity.getString(R.string.drawer_pronostics));
        RecyclerView list = find(visiblePage(), RecyclerView.class);
        rows(list);
        View detail = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Lyon")) {
                list.getChildAt(i).findViewById(R.id.match_row_equipes).performClick();
                settle();
                rows(list);
                detail = list.getChildAt(i + 1);
                break;
            }
        }
        System.out.println("DETAIL " + texts(detail));
        detail.findViewById(R.id.match_detail_consulter_myprono_from_bookmaker).performClick();
        settle();
        frags("RECO");
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f.getClass().getSimpleName().startsWith("Recommended")) {
            System.out.println("RECO " + texts(f.getView()));
            RecyclerView rl = find(f.getView(), RecyclerView.class);
            for (String r : rows(f.getView())) System.out.println("  ROW " + r);
            for (int i = 0; i < rl.getChildCount(); i++) { com.filippudak.ProgressPieView.ProgressPieView pie = find(rl.getChildAt(i), com.filippudak.ProgressPieView.ProgressPieView.class); if (pie != null) System.out.println("  PIE " + i + " " + pie.getText() + " " + pie.getProgress()); }
            rl.getChildAt(2).findViewById(R.id.item_row_recommended_prono_layout).performClick();
            settle();
            for (String r : rows(f.getView())) System.out.println("  ROW2 " + r);
            rl.getChildAt(3).findViewById(R.id.item_follow_button).performClick();
            settle();
            frags("RECO-PLAYER");
        }
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_voir_user_pronos")).dismiss();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f.getClass().getSimpleName().startsWith("Recommended")) ((DialogFragment) f).dismiss();
        settle();
        selectDrawerRow(activity.getString(R.string.drawer_matchs));
        list = find(visiblePage(), RecyclerView.class);
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Lyon")) {
                list.getChildAt(i).findViewById(R.id.match_row_equipes).performClick();
                settle();
                rows(list);
                detail = list.getChildAt(i + 1);
                break;
            }
        }
        System.out.println("MDETAIL " + texts(detail));
        detail.findViewById(R.id.match_detail_voir_prono_from_bookmaker).performClick();
        settle();
        System.out.println("PAGE " + rows(visiblePage()));
        System.out.println("PAGER " + ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.fragment_matchs_pronos_viewpager)).getCurrentItem());
    }
}
