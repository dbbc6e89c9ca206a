/*
 * Wraps the app's default SharedPreferences in one process-wide instance, with a typed getter and
 * setter per stored setting. The instance is created empty, and init(Context) must run first,
 * because every accessor reads the preferences field that init fills. Getters return a fixed
 * default when a key is absent, and some also catch read errors and return a fallback. Lists are
 * stored as a size key plus indexed keys, and saving a list first removes the keys of the previous
 * list. The rewarded-video and rate-reminder checks compare stored wall-clock timestamps and a
 * counter against the current time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppPreferences {
    public static final String[] testDeviceIds = {"3EAE6D5A103FC3BFF0469AEB1F9F47EF","29B1E5B8A5F2EA8A4DAF37070BC050A2","9D25E12EEF1427936B938D1A808AB7F9"
            ,"C102970994C1437B614BC727CA10435D"};
    /**
     * Static cache for getUniqueId, shared by the whole process; once set, it is returned without
     * reading preferences again.
     */
    private static String uniqueId = null;
    /**
     * Null until init(Context) runs. Before that, most accessors throw NullPointerException; those
     * wrapped in try/catch return their fallback instead.
     */
    SharedPreferences preferences;

    /**
     * Private, so the holder's INSTANCE is the only instance.
     */
    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        // The holder class is initialized on first call, and JVM class initialization ensures all
        // threads see the same single instance.
        return InstanceHolder.INSTANCE;
    }

    private SharedPreferences getPrefs() {
        return preferences;
    }

    public void saveRewardedVideoLastDate() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Wall-clock millis read back by getRewardedVideoLastDate to start the two-hour window in
        // isRewardedVideoAvailable.
        editor.putLong("rewarded_video_last_date", System.currentTimeMillis());
        editor.commit();
    }



    public void clearProvider() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // After both edits the key is gone, so getProvider returns its null default.
        editor.putString("provider", null).apply();
        editor.remove("provider").apply();
    }




    public Integer getLastTimestamp(Integer timestamp) {
        try {
            // Integer 5 builds the key "last_timestamp_5", the same key as int 5 or String "5", so
            // all overloads share entries. A null argument or a non-int stored value throws inside
            // the try and yields 0.
            return getPrefs().getInt("last_timestamp_" + timestamp.intValue(), 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public Integer getLastTimestamp(String id) {
        try {
            // A null id builds the key "last_timestamp_null" rather than failing.
            return getPrefs().getInt("last_timestamp_" + id, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * On ajoute lancement de matchs au total
     */
    public void incrementItemOpenedMatchCounter() {
        int count = getPrefs().getInt("item_opened_match_counter", 0);
        SharedPreferences.Editor editor = getPrefs().edit();
        // Pre-increment stores count + 1. A stored 4 becomes 5, and an absent key becomes 1.
        editor.putInt("item_opened_match_counter", ++count);
        editor.commit();
    }

    public void setLastTimestamp(int id,Integer timestamp) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // putInt unboxes the Integer, so a null timestamp throws NullPointerException.
        editor.putInt("last_timestamp_" + id, timestamp);
        editor.commit();
    }

    public void setNotificationsEnabled(int id, boolean notificationsEnabled) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Id 3 gives the key "notifications_enable_3", the same format isNotificationsEnabled
        // reads with default false.
        editor.putBoolean(String.format("%s_%d", "notifications_enable", id), notificationsEnabled);

        editor.commit();
    }

    public void init(Context context) {
        // Only the first context is used; later calls keep the existing preferences object.
        if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLastTimestamp(String id, Integer timestamp) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("last_timestamp_" + id, timestamp);
        editor.commit();
    }

    public void saveCredentials(String login, String password) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("myprono_user", login);
        editor.putString("myprono_password", password);
        // apply updates memory at once and writes to disk asynchronously, so getCredentials sees
        // the values immediately.
        editor.apply();
    }

    public void saveFilteredCompetitions(Map<String, Boolean> competitions) {
        SharedPreferences.Editor editor = getPrefs().edit();
        List<String> competitionsUrl = new ArrayList<>();
        for (Map.Entry<String, Boolean> c : competitions.entrySet()) {
            // Only entries mapped to true are kept, and a null value throws NullPointerException.
            // For example, {a=true, b=false} stores just "a".
            if (c.getValue().equals(true)) {
                competitionsUrl.add(c.getKey());
            }
        }
        try {
            // Old indexed keys are removed by the previous size first, so a shorter new list
            // leaves no stale entries. If the size read throws, the old keys are left in place.
            int size = getPrefs().getInt("filtre_competitions_size", 0);
            for (int i = 0; i < size; i++) {
                editor.remove("filtre_competitions_" + i);
            }
        } catch (Exception e) {
        }
        // With a previous size of 3 and one enabled entry, keys _0 to _2 are removed, then size 1
        // and _0 are written.
        editor.putInt("filtre_competitions_size", competitionsUrl.size());
        for (int i = 0; i < competitionsUrl.size(); i++) {
            editor.putString("filtre_competitions_" + i, competitionsUrl.get(i));
        }
        editor.commit();
    }

    public void setMypronoRegistered(boolean isRegistered) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("myprono_registered", isRegistered);
        editor.apply();
    }

    public boolean isNotificationsEnabled(int id) {
        return getPrefs().getBoolean(String.format("%s_%d", "notifications_enable", id), false);
    }

    public boolean saveSources(List<String> sourcesUrls) {
        SharedPreferences.Editor editor = getPrefs().edit();
        try {
            // Same size-plus-index scheme as the competition filter, under the "sources_" prefix.
            int size = getPrefs().getInt("sources_size", 0);
            for (int i = 0; i < size; i++) {
                editor.remove("sources_" + i);
            }
        } catch (Exception e) {
        }
        editor.putInt("sources_size", sourcesUrls.size());
        for (int i = 0; i < sourcesUrls.size(); i++) {
            editor.putString("sources_" + i, sourcesUrls.get(i));
        }
        // Returns commit's result, which is true only when the write reached storage.
        return editor.commit();
    }

    public Map<String, Boolean> getFilteredCompetitions() {
        Map<String, Boolean> result = new HashMap<>();
        String competitionStr;
        // An absent size gives 0, so the result is an empty map. Indexed keys that are missing
        // read as "" and are skipped.
        int size = getPrefs().getInt("filtre_competitions_size", 0);
        for (int i = 0; i < size; i++) {
            competitionStr = getPrefs().getString("filtre_competitions_" + i, "");
            if (!competitionStr.equals("")) {
                result.put(competitionStr, true);
            }
        }
        return result;
    }

    public void setRewardedVideoCount(int rewardedVideoCount) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("rewarded_video_count", rewardedVideoCount);
        editor.commit();
    }

    public boolean isMatchNotified(Integer id) {
        // id.toString() throws NullPointerException for a null id; markMatchNotified builds the
        // same "id_match_" key.
        return getPrefs().getBoolean("id_match_" + id.toString(), false);
    }

    public boolean getBooleanFlag(String key) {
        // Default is true, so a key that was never written reads as enabled.
        return getPrefs().getBoolean(key, true);
    }

    public int getInterstitialFreq() {
        int value = 10;
        try {
            // Returns 10 both when the key is absent and when reading fails.
            value = getPrefs().getInt("intersticiel_freq", 10);
        } catch (Exception e) {
            // return 10 instead of 0
        }
        return value;
    }

    public void setInterstitialFreq(Integer freq) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("intersticiel_freq", freq);
        editor.commit();
    }

    public boolean isNotificationSent(String id) {
        return getPrefs().getBoolean("notification_sent_" + id, false);
    }

    public Integer getInterstitialMode() {
        try {
            // An absent key and a failed read return two different Defaults constants.
            return getPrefs().getInt("intersticiel_mode", Defaults.DEFAULT_INTERSTITIAL_MODE);
        } catch (Exception e) {
            return Defaults.FALLBACK_INTERSTITIAL_MODE;
        }
    }

    public void setInterstitialMode(Integer mode) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("intersticiel_mode", mode);
        editor.commit();
    }

    public boolean isInstantMessageEnabled(String id) {
        return getPrefs().getBoolean("instant-msg-" + id, false);
    }

    public int getItemOpenedMatchCounter() {
        try {
            return getPrefs().getInt("item_opened_match_counter", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setNotationMode(Integer mode) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("notation_mode", mode);
        editor.commit();
    }

    public void markNotificationSent(String id) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("notification_sent_" + id, true);
        editor.commit();
    }

    public Integer getNotationMode() {
        try {
            // Unlike getInterstitialMode, the same constant covers both an absent key and a failed
            // read.
            return getPrefs().getInt("notation_mode", Defaults.DEFAULT_NOTATION_MODE);
        } catch (Exception e) {
            return Defaults.DEFAULT_NOTATION_MODE;
        }
    }

    public void markMatchNotified(Integer id) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("id_match_" + id.toString(), true);
        editor.commit();
    }

    public void setProvider(String baseUrl) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("provider", baseUrl);
        editor.commit();
    }

    public int getRewardedVideoCount() {
        // Defaults to 1 when never set, not 0.
        return getPrefs().getInt("rewarded_video_count", 1);
    }

    public void setAdmobSize(Integer taille) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("taille_admob", taille);
        editor.commit();
    }

    public void setInstantMessageEnabled(String id) {
        getPrefs().edit().putBoolean("instant-msg-" + id,true).apply();
    }

    public Long getRewardedVideoLastDate() {
        // With no saved date this defaults to now, so the elapsed time in isRewardedVideoAvailable
        // is about 0.
        return getPrefs().getLong("rewarded_video_last_date", System.currentTimeMillis());
    }

    public String getProvider() {
        // Null when no provider has been set.
        return getPrefs().getString("provider",null);
    }

    public int getAdmobSize() {
        try {
            return getPrefs().getInt("taille_admob", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Synchronized so two threads cannot each create and store a different UUID. It checks the
     * static cache, then the stored value, and only then creates and commits a random UUID. It
     * uses the preferences field directly, so it needs init(Context) first.
     */
    public synchronized String getUniqueId() {
        if(uniqueId == null) {
            uniqueId = preferences.getString("PREF_UNIQUE_ID",null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("PREF_UNIQUE_ID",uniqueId);
                editor.commit();
            }
        }

        return uniqueId;
    }

    /**
     *
     * @return URL des sources
     *
     * @deprecated use {@link SourceRegistry#getSourceUrls()} instead
     */
    @Deprecated
    public List<String> getSources() {
        return SourceRegistry.getSourceUrls();
    }

    public Map<String, String> getCredentials() {
        Map<String, String> result = new HashMap<>();
        // Both keys are always present in the map, with null values until saveCredentials has run.
        result.put("user", getPrefs().getString("myprono_user", null));
        result.put("password", getPrefs().getString("myprono_password", null));
        return result;
    }

    public boolean isFirstLaunch() {
        // True until markFirstLaunchDone writes false.
        return getPrefs().getBoolean("PREF_IS_FIRST_LAUNCH",true);
    }

    public boolean isMypronoRegistered() {
        return getPrefs().getBoolean("myprono_registered", false);
    }

    public boolean isTokenSentToServer() {
        return getPrefs().getBoolean("sentTokenToServer", false);
    }

    /**
     *
     * @return true if it's time to ask for a rate reminder
     */
    public boolean isRateReminderDue() {
        // With no stored day, lastDay defaults to now, so this stays false until setRateLastDay
        // has been called and more than 172,800,000 ms have passed.
        Long lastDay = getPrefs().getLong("PREF_RATE_LASTDAY", System.currentTimeMillis());
        // 2 days later
        long delay = 2 * 24 * 3600000L;
        return (System.currentTimeMillis() - lastDay) > delay;
    }

    /**
     *
     * @return true if it counts at most 5 showings
     */
    public boolean isRewardedVideoAvailable() {
        // 2h
        long delay = 2 * 3600 * 1000L;
        Long lastDate = getRewardedVideoLastDate();
        // Last date 1 h ago with count 5 gives true, and count 6 gives false. Last date 3 h ago
        // resets the count to 0 and gives true. With no saved date, the default date is now and
        // the default count is 1, so the result is true.
        if ((System.currentTimeMillis() - lastDate) < delay) {
            // if [0, 5] return true
            return (getRewardedVideoCount() <= 5);
        } else {
            // we reset the counter
            setRewardedVideoCount(0);
            return true;
        }
    }

    public boolean isAlreadyRated() {
        return getPrefs().getBoolean("PREF_ALREADY_RATE_THIS_APP",false);
    }

    public boolean isNeverRate() {
        return getPrefs().getBoolean("PREF_NEVER_RATE_THIS_APP", false);
    }



    public void resetItemOpenedMatchCounter() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("item_opened_match_counter", 0);
        editor.commit();
    }

    public void setAlreadyRated() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("PREF_ALREADY_RATE_THIS_APP", true);
        editor.commit();
    }

    public void markFirstLaunchDone() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("PREF_IS_FIRST_LAUNCH", false);
        editor.commit();
    }

    public void setNeverRate() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("PREF_NEVER_RATE_THIS_APP", true);
        editor.commit();
    }

    public void setRateLastDay() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("PREF_RATE_LASTDAY", System.currentTimeMillis());
        editor.commit();
    }

    public void setRateLater() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("PREF_RATE_LATER", true);
        editor.commit();
    }

    private static class InstanceHolder {
        private static final AppPreferences INSTANCE = new AppPreferences();
    }
}
