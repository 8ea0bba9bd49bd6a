/*
 * Resolves ad unit IDs for six ad formats from Firebase Remote Config, falls back to a
 * SharedPreferences cache when the fetch fails, and tells waiting callers when the IDs are
 * settled. initialize sets fetch settings and empty-string defaults, then fetches. Its completion
 * callback picks the IDs (remote values, then cache, then empties), copies some of them into
 * static fields of other classes, and finally calls markReady. Any ID starting with the test
 * publisher prefix becomes an empty string on both the remote and the cache path. The getters read
 * plain fields that hold final values only once isReady returns true.
 */
package com.obdevia.pdfutilities.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdConfigManager {

    public static final String TAG = "AdConfigManager";

    /**
     * Remote Config parameter names; the same strings are also the SharedPreferences keys for the
     * cached IDs, so renaming one changes both the fetched parameter and its cache entry.
     */
    public static final String KEY_BANNER = "android_banner_ad_id";
    public static final String KEY_INTERSTITIAL = "android_interstitial_ad_id";
    public static final String KEY_NATIVE = "android_native_ad_id";
    public static final String KEY_REWARDED = "android_rewarded_ad_id";
    public static final String KEY_APP_OPEN = "android_app_open_ad_id";
    public static final String KEY_REWARDED_INTERSTITIAL = "android_rewarded_interstitial_ad_id";

    private static final String PREFS_NAME = "ad_config_cache";
    /**
     * Only the presence of the timestamp key decides whether loadFromCache treats a cache as
     * existing.
     */
    private static final String PREF_FETCH_TIMESTAMP = "fetch_timestamp";
    private static final String PREF_FETCH_STATUS = "fetch_status";

    private static final String FETCH_STATUS_SUCCESS = "success";
    private static final String FETCH_STATUS_FAILED = "failed";

    /**
     * Matched with startsWith by isTestAdUnitId; IDs under this publisher are rejected whether
     * they come from Remote Config or from the cache.
     */
    private static final String GOOGLE_TEST_PUBLISHER_PREFIX = "ca-app-pub-3940256099942544";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AdConfigManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Set by markReady; read without locking by isReady and under the class lock by runWhenReady.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Callbacks held until markReady posts them to the main thread and clears the list;
     * copy-on-write lets the initialize overload add to it without holding the lock.
     */
    private final CopyOnWriteArrayList<Runnable> readyListeners = new CopyOnWriteArrayList<>();

    /**
     * An empty string means that format has no usable ID; all fields stay empty until the fetch
     * callback has run.
     */
    private String bannerAdId = "";
    private String interstitialAdId = "";
    private String nativeAdId = "";
    private String rewardedAdId = "";
    private String appOpenAdId = "";
    private String rewardedInterstitialAdId = "";

    private AdConfigManager() { }

    /**
     * The unsynchronized first check skips the lock after creation; the second check stops two
     * threads that both saw null from building two instances.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the one passed in, so the singleton does not hold
     * an Activity; getPrefs needs this field, so no cache method can run before initialize.
     */
    public void initialize(Context context) {
        appContext = context.getApplicationContext();

        // Initializes Firebase only when no app exists yet, so repeated calls do not initialize it
        // twice.
        if (FirebaseApp.getApps(appContext).isEmpty()) {
            FirebaseApp.initializeApp(appContext);
            Log.d(TAG, "Firebase initialized");
        } else {
            Log.d(TAG, "Firebase initialized");
        }

        remoteConfig = FirebaseRemoteConfig.getInstance();
        Log.d(TAG, "Remote Config initialized");

        // With a 3600 s minimum interval, a fetch within an hour of the last one is answered from
        // Remote Config's stored values instead of the network.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(settings);

        // Empty defaults make getString return "" for any parameter not set remotely, which
        // resolveFromFirebase treats as no ID and removes from the cache.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(KEY_BANNER, "");
        defaults.put(KEY_INTERSTITIAL, "");
        defaults.put(KEY_NATIVE, "");
        defaults.put(KEY_REWARDED, "");
        defaults.put(KEY_APP_OPEN, "");
        defaults.put(KEY_REWARDED_INTERSTITIAL, "");

        // The fetch is chained inside the defaults callback so the defaults are in place before
        // values are activated and read.
        remoteConfig.setDefaultsAsync(defaults).addOnCompleteListener(setDefaultsTask -> {
            Log.d(TAG, "Fetch started");
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
                // fetchAndActivate also succeeds when nothing new was activated; getString then
                // returns the previously active values.
                boolean fetchSuccessful = task.isSuccessful();
                if (fetchSuccessful) {
                    Log.d(TAG, "Fetch successful");
                    Log.d(TAG, "Activate successful");
                } else {
                    Log.w(TAG, "Fetch failed: "
                            + (task.getException() != null ? task.getException().getMessage() : "unknown"));
                }

                // Order matters: IDs are resolved, then copied to the static fields, then
                // listeners run, so every listener sees the final IDs.
                applyResolvedAdUnitIds(fetchSuccessful);
                syncLegacyAdConstants();
                markReady();
            });
        });
    }

    /**
     * Queues onReady before starting, so it runs when the fetch callback finishes; a null onReady
     * just starts initialization.
     */
    public void initialize(Context context, Runnable onReady) {
        if (onReady != null) {
            readyListeners.add(onReady);
        }
        initialize(context);
    }

    /**
     * Goes through runWhenReady, so once ready the listener runs at once on the calling thread.
     */
    public void addReadyListener(Runnable listener) {
        runWhenReady(listener);
    }

    /**
     * Picks IDs in three tiers. Example: the fetch fails but an earlier run wrote the timestamp,
     * so the cached IDs load. The fetch fails and no timestamp exists, so all IDs become empty and
     * the timestamp with a failed status is written; the next failed run then takes the cache
     * branch and loads empty IDs.
     */
    private void applyResolvedAdUnitIds(boolean fetchSuccessful) {
        if (fetchSuccessful) {
            bannerAdId = resolveFromFirebase(KEY_BANNER,
                    remoteConfig.getString(KEY_BANNER));
            interstitialAdId = resolveFromFirebase(KEY_INTERSTITIAL,
                    remoteConfig.getString(KEY_INTERSTITIAL));
            nativeAdId = resolveFromFirebase(KEY_NATIVE,
                    remoteConfig.getString(KEY_NATIVE));
            rewardedAdId = resolveFromFirebase(KEY_REWARDED,
                    remoteConfig.getString(KEY_REWARDED));
            appOpenAdId = resolveFromFirebase(KEY_APP_OPEN,
                    remoteConfig.getString(KEY_APP_OPEN));
            rewardedInterstitialAdId = resolveFromFirebase(KEY_REWARDED_INTERSTITIAL,
                    remoteConfig.getString(KEY_REWARDED_INTERSTITIAL));

            // With storeFirebaseIds true, each non-empty ID is written and keys whose ID resolved
            // to empty are removed, so the cache mirrors the remote result.
            updateCache(FETCH_STATUS_SUCCESS, true);
            Log.d(TAG, "Loaded from Firebase");
            return;
        }

        if (loadFromCache()) {
            Log.d(TAG, "Loaded from Cache");
            return;
        }

        clearAllAdUnitIds();
        updateCache(FETCH_STATUS_FAILED, false);
        Log.d(TAG, "Remote Config fetch failed and no cache available - ads disabled (release build)");
    }

    private void clearAllAdUnitIds() {
        bannerAdId = "";
        interstitialAdId = "";
        nativeAdId = "";
        rewardedAdId = "";
        appOpenAdId = "";
        rewardedInterstitialAdId = "";
    }

    /**
     * Returns the trimmed remote value, or "" for an empty or test ID, also deleting that key's
     * cache entry so a later failed fetch cannot bring the old ID back. Example: " abc " becomes
     * "abc"; a value that starts with the test prefix after trimming becomes "".
     */
    private String resolveFromFirebase(String key, String firebaseId) {
        if (TextUtils.isEmpty(firebaseId)) {
            clearCacheKey(key);
            Log.d(TAG, "Cache cleared for key: " + key);
            return "";
        }

        String trimmed = firebaseId.trim();

        if (isTestAdUnitId(trimmed)) {
            clearCacheKey(key);
            Log.d(TAG, "Release build: rejected test Ad Unit ID for key: " + key);
            return "";
        }

        Log.d(TAG, "Loaded from Firebase: " + key);
        return trimmed;
    }

    private void applyTestAdUnitIds() {
        bannerAdId = safeTestId(strAdBannerTest());
        interstitialAdId = safeTestId(strAdFullTest());
        nativeAdId = safeTestId(strAdNativeTest());
        rewardedAdId = safeTestId(strAdRewardedTest());
        appOpenAdId = safeTestId(strAdAppOpenTest());
        rewardedInterstitialAdId = safeTestId(strAdRewardedInterstitialTest());
    }

    private String safeTestId(String value) {
        return value != null ? value.trim() : "";
    }

    /**
     * Returns false only when no timestamp was ever written; otherwise fills all six fields, with
     * missing keys becoming empty, and returns true even if every ID ends up empty.
     */
    private boolean loadFromCache() {
        SharedPreferences prefs = getPrefs();
        if (!prefs.contains(PREF_FETCH_TIMESTAMP)) {
            return false;
        }

        bannerAdId = prefs.getString(KEY_BANNER, "");
        interstitialAdId = prefs.getString(KEY_INTERSTITIAL, "");
        nativeAdId = prefs.getString(KEY_NATIVE, "");
        rewardedAdId = prefs.getString(KEY_REWARDED, "");
        appOpenAdId = prefs.getString(KEY_APP_OPEN, "");
        rewardedInterstitialAdId = prefs.getString(KEY_REWARDED_INTERSTITIAL, "");

        bannerAdId = sanitizeCachedId(bannerAdId);
        interstitialAdId = sanitizeCachedId(interstitialAdId);
        nativeAdId = sanitizeCachedId(nativeAdId);
        rewardedAdId = sanitizeCachedId(rewardedAdId);
        appOpenAdId = sanitizeCachedId(appOpenAdId);
        rewardedInterstitialAdId = sanitizeCachedId(rewardedInterstitialAdId);

        return true;
    }

    /**
     * Unlike resolveFromFirebase, cached values are not trimmed; null, empty and test IDs all map
     * to "".
     */
    private String sanitizeCachedId(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (isTestAdUnitId(value)) {
            Log.d(TAG, "Release build: cleared cached test Ad Unit ID");
            return "";
        }
        return value;
    }

    private boolean isTestAdUnitId(String adUnitId) {
        return adUnitId != null && adUnitId.startsWith(GOOGLE_TEST_PUBLISHER_PREFIX);
    }

    /**
     * Writes the time, the status and the IDs in one edit saved with apply, so the disk write may
     * finish after this method returns.
     */
    private void updateCache(String status, boolean storeFirebaseIds) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(PREF_FETCH_TIMESTAMP, System.currentTimeMillis());
        editor.putString(PREF_FETCH_STATUS, status);

        putCacheValue(editor, KEY_BANNER, bannerAdId, storeFirebaseIds);
        putCacheValue(editor, KEY_INTERSTITIAL, interstitialAdId, storeFirebaseIds);
        putCacheValue(editor, KEY_NATIVE, nativeAdId, storeFirebaseIds);
        putCacheValue(editor, KEY_REWARDED, rewardedAdId, storeFirebaseIds);
        putCacheValue(editor, KEY_APP_OPEN, appOpenAdId, storeFirebaseIds);
        putCacheValue(editor, KEY_REWARDED_INTERSTITIAL, rewardedInterstitialAdId, storeFirebaseIds);

        editor.apply();
        Log.d(TAG, "Cache updated");
    }

    /**
     * With storeFirebaseIds true an empty ID removes the key; with false an empty ID leaves any
     * existing entry untouched. A non-empty ID is written in both cases.
     */
    private void putCacheValue(SharedPreferences.Editor editor, String key, String value, boolean storeFirebaseIds) {
        if (storeFirebaseIds && TextUtils.isEmpty(value)) {
            editor.remove(key);
            return;
        }

        if (!TextUtils.isEmpty(value)) {
            editor.putString(key, value);
        }
    }

    /**
     * Each call saves its own edit with apply, separate from the batch written by updateCache.
     */
    private void clearCacheKey(String key) {
        getPrefs().edit().remove(key).apply();
        Log.d(TAG, "Cache cleared");
    }

    /**
     * Dereferences appContext, so calling it before initialize throws a NullPointerException.
     */
    private SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Copies the resolved IDs into static fields of other classes for code that reads those fields
     * instead of the getters; it runs before markReady so they are set when listeners fire. The
     * rewarded and rewarded interstitial IDs are not copied.
     */
    private void syncLegacyAdConstants() {
        Ad_Constants.AD_Banner = bannerAdId;
        Ad_Constants.AD_Full = interstitialAdId;
        Ad_Constants.AD_Native = nativeAdId;

        Ad_Global.AD_Banner = bannerAdId != null ? bannerAdId : "";
        Ad_Global.AD_Full = interstitialAdId != null ? interstitialAdId : "";
        Ad_Global.AD_Native = nativeAdId != null ? nativeAdId : "";
        Ad_Global.AD_AppOpen = appOpenAdId != null ? appOpenAdId : "";
        AppOpenManager.AD_OPEN = appOpenAdId != null ? appOpenAdId : "";
    }

    /**
     * Synchronized with runWhenReady, so a listener is either queued before this runs and posted
     * here, or sees ready as true. Each posted listener is wrapped so an exception is logged
     * instead of crashing, and clearing the list keeps any of them from running twice.
     */
    private synchronized void markReady() {
        ready.set(true);
        Log.d(TAG, "AdConfigManager Ready");
        for (Runnable listener : readyListeners) {
            mainHandler.post(() -> {
                try {
                    listener.run();
                } catch (Exception e) {
                    Log.e(TAG, "Ready listener error", e);
                }
            });
        }
        readyListeners.clear();
    }

    public boolean isReady() {
        return ready.get();
    }

    /**
     * When ready, runs the listener at once on the caller's thread, without the try/catch that
     * queued listeners get; otherwise queues it for markReady.
     */
    public synchronized void runWhenReady(Runnable listener) {
        if (ready.get()) {
            listener.run();
        } else {
            readyListeners.add(listener);
        }
    }

    public String getBannerAdId() {
        return bannerAdId;
    }

    public String getInterstitialAdId() {
        return interstitialAdId;
    }

    public String getNativeAdId() {
        return nativeAdId;
    }

    public String getRewardedAdId() {
        return rewardedAdId;
    }

    public String getAppOpenAdId() {
        return appOpenAdId;
    }

    public String getRewardedInterstitialAdId() {
        return rewardedInterstitialAdId;
    }

    /**
     * Null or empty counts as missing, so callers can skip loading a format whose ID was cleared.
     */
    public boolean hasBannerAdId() {
        return !TextUtils.isEmpty(bannerAdId);
    }

    public boolean hasInterstitialAdId() {
        return !TextUtils.isEmpty(interstitialAdId);
    }

    public boolean hasNativeAdId() {
        return !TextUtils.isEmpty(nativeAdId);
    }

    public boolean hasAppOpenAdId() {
        return !TextUtils.isEmpty(appOpenAdId);
    }

    public void logSkippedEmptyAd(String adUnitId) {
        Log.d(TAG, "Ad loading skipped because Ad Unit ID is empty: " + adUnitId);
    }

    static {
        // Runs when the class is first loaded; if the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    private static native String strAdBannerTest();
    private static native String strAdFullTest();
    private static native String strAdNativeTest();
    private static native String strAdRewardedTest();
    private static native String strAdAppOpenTest();
    private static native String strAdRewardedInterstitialTest();

    private static native String StrADBANNER();
    private static native String strAdAppOpen();
}
