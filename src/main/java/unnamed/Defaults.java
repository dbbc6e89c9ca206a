package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The app configuration of the conf feed, and the default values of its settings.
 */
public class Defaults {
    public static final int NOTATION_DISABLED = 0;
    public static final int NOTATION_ON_REMINDER = 1;
    public static final int NOTATION_ON_SUCCESS_RATE = 2;
    public static final int DEFAULT_NOTATION_MODE = NOTATION_ON_REMINDER;
    public static final int DEFAULT_INTERSTITIAL_MODE = 1;
    public static final int FALLBACK_INTERSTITIAL_MODE = 0;

    public String version;
    public String appVersion;
    public int zone;
    public int notifFrequency;
    public int interstitialMode = DEFAULT_INTERSTITIAL_MODE;
    public int interstitialFreq;
    /** Source page URLs (decrypted conf "d" entries). */
    public List<String> sources = new ArrayList<>();
    public int notationMode = DEFAULT_NOTATION_MODE;
    public int admobSize = 0;

    @Override
    public String toString() {
        return "Defaults{" +
                "version='" + version + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", zone=" + zone +
                ", notifFrequency=" + notifFrequency +
                ", interstitialMode=" + interstitialMode +
                ", interstitialFreq=" + interstitialFreq +
                ", sources=" + sources +
                ", notationMode=" + notationMode +
                ", admobSize=" + admobSize +
                '}';
    }
}
