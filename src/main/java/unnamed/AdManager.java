package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;

/**
 * Ad stand-in: no ad service is rebuilt. Banners and interstitials are no-ops; a rewarded video
 * "completes" at once and hands its reward to MainActivity.claimRewardedBonus().
 */
public class AdManager {
    private final Activity activity;
    private final Interstitial interstitial = new Interstitial();
    private final Banner banner = new Banner();

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void loadInto(Context context, FrameLayout container) {
    }

    public void refresh() {
    }

    public void showRewarded() {
        AppPreferences.getInstance().setRewardedVideoCount(AppPreferences.getInstance().getRewardedVideoCount() + 1);
        AppPreferences.getInstance().saveRewardedVideoLastDate();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).claimRewardedBonus();
        }
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    public Banner getBanner() {
        return banner;
    }

    public static class Interstitial {
        public void destroy(Context context) {
        }

        public void pause(Context context) {
        }

        public void resume(Context context) {
        }
    }

    public static class Banner {
        public void destroy() {
        }

        public void pause() {
        }

        public void setAdListener(Object listener) {
        }
    }
}
