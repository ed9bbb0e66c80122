/*
 * Static helpers for an Android viewer app. They keep the user's language choice and other string
 * settings in one private SharedPreferences file, map that choice to a Locale for app resources
 * and for the offline ebook viewer URI, and update each item's download status in the database
 * from marker files that the download service leaves in the item's external cache folder.
 * setUserLocale, getUserLocale and getEbookOfflineViewer all use the same three language codes, so
 * the stored codes and the Locale constants must stay in step. cleanUpFiles deletes cached
 * thumbnails and text caches by file name pattern, except the names it is given.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEBookDowloadService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MMISUtils {
    public static final String MMIS_SHARED_PREF = "mmisViewer";
    /**
     * Byte count of 20 MiB, that is 20 × 1024 × 1024 = 20,971,520.
     */
    public static int DOWNLOAD_LIMIT = 20 * 1024 * 1024;
    public static String LANG_EN_GB = "en_GB";
    public static String LANG_ZH_TW = "zh_TW";
    public static String LANG_ZH_CN = "zh_CN";
    public static String OFFLINE_EBOOK_VIEWER_BASE_URL = "mmis://play?type=ebook&from_app=true";

    public static String CALLING_INTENT_TAG = "MMISTAB";
    public static String CALLING_INTENT_TAB_SHELF = "SF-";
    public static String CALLING_INTENT_TAB_SEARCH = "SR-";
    public static String CALLING_INTENT_TAB_HIGLIGHT = "HG-";

    /**
     * Gives a 14-digit timestamp in the default time zone: four-digit year, then two digits each
     * for month, day, 24-hour hour, minute and second, with no separators, so such strings sort in
     * time order.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date currentDate = Calendar.getInstance().getTime();
        return sdf.format(currentDate);
    }

    public static Uri getEbookOfflineViewer(Context ctx, String itemId, String tabTag) {
        // Same per-item folder under the external cache that updateDownloadStatus checks for
        // marker files.
        File itemDir = new File(ctx.getExternalCacheDir(), itemId);
        String uri = "";
        String lang;
        Locale loc = getUserLocale(ctx);
        // getUserLocale returns exactly these constants, so a stored en_GB maps back here to en_GB
        // and a stored zh_CN to zh_CN; anything else becomes zh_TW.
        if (Locale.ENGLISH.equals(loc)) {
            lang = MMISUtils.LANG_EN_GB;
        } else if (Locale.SIMPLIFIED_CHINESE.equals(loc)) {
            lang = MMISUtils.LANG_ZH_CN;
        } else {
            lang = MMISUtils.LANG_ZH_TW;
        }

        // The inner query is encoded as a whole below, so its own '&' and '=' stay inside the src
        // parameter instead of splitting the outer query.
        String src = "offlineMode=Y&folderPath=" + itemDir.getAbsolutePath() + "&item=" + itemId + "&locale=" + lang;
        try {
            uri = MMISUtils.OFFLINE_EBOOK_VIEWER_BASE_URL + "&" +CALLING_INTENT_TAG+"="+ URLEncoder.encode(tabTag,"UTF-8")+"&src=" + URLEncoder.encode(src, "UTF-8") + "&item=" + itemId;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Uri.parse(uri);
    }

    public static Locale getUserLocale(Context ctx) {

        SharedPreferences userSettings = ctx.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, ctx.MODE_PRIVATE);
        // If no value is stored yet, zh_TW is used, and any unknown stored value also falls
        // through to Traditional Chinese.
        String loc = userSettings.getString("Locale", MMISUtils.LANG_ZH_TW);
        Locale locale;
        if (MMISUtils.LANG_ZH_TW.equals(loc)) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (MMISUtils.LANG_ZH_CN.equals(loc)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (MMISUtils.LANG_EN_GB.equals(loc)) {
            locale = Locale.ENGLISH;
        } else {
            locale = Locale.TRADITIONAL_CHINESE;
        }
        return locale;
    }

    public static void setUserLocale(Context ctx, Locale loc) {
        SharedPreferences userSettings = ctx.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        // Locale.equals also compares country, so only the exact ENGLISH and SIMPLIFIED_CHINESE
        // constants are matched; for example, Locale.UK (en_GB) is not equal to ENGLISH and is
        // saved as zh_TW.
        if (Locale.ENGLISH.equals(loc)) {
            editor.putString("Locale", MMISUtils.LANG_EN_GB);
        } else if (Locale.SIMPLIFIED_CHINESE.equals(loc)) {
            editor.putString("Locale", MMISUtils.LANG_ZH_CN);
        } else {
            editor.putString("Locale", MMISUtils.LANG_ZH_TW);
        }
        // commit writes synchronously, so a getUserLocale call made right after sees the new
        // value.
        editor.commit();
    }

    /**
     * Applies the locale to the configuration of the context's resources.
     *
     * @return the same context
     */
    @SuppressLint("NewApi")
    public static Context setDeviceLocale(Context context, Locale locale) {

        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final Configuration conf = res.getConfiguration();
        // setLocale is used from API 24 on; older versions only have the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        // This changes the context's Resources in place, which is why the same context can be
        // returned to the caller.
        res.updateConfiguration(conf, dm);
        return context;
    }

    // Applies the locale on Android O and above; otherwise returns the context unchanged
    @SuppressLint("NewApi")
    public static Context updateActivityContextLocale(Context context, Locale locale) {
        // Below API 26 the context is returned without any change, so its resources keep their
        // current locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return setDeviceLocale(context, locale);
        } else {
            return context;
        }
    }

    @SuppressLint("NewApi")
    public static Locale getDeviceLocale(Context ctx) {
        // Reads the application context's configuration, so it reflects the app-wide locale rather
        // than any per-activity setting.
        Resources res = ctx.getApplicationContext().getResources();
        Configuration configuration = res.getConfiguration();
        Locale currLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and later the configuration holds a list of locales, and the first one is
            // the primary locale.
            currLocale = configuration.getLocales().get(0);
        } else {
            currLocale = configuration.locale;
        }
        return currLocale;
    }

    public static void updateDownloadStatus(Context ctx, MMISDBHelper db, String itemId) {
        if (ctx != null) {
            File cacheDir = ctx.getExternalCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                File itemDir = new File(cacheDir, itemId);
                if (itemDir.exists() && itemDir.isDirectory()) {
                    File downloading = new File(itemDir, MMISEBookDowloadService.MMIS_EBOOK_DOWNLOAD_TMP_FILE);
                    File downloadSuccess = new File(itemDir, MMISEBookDowloadService.MMIS_EBOOK_SUCCESS_TMP_FILE);
                    File downloadFailed = new File(itemDir, MMISEBookDowloadService.MMIS_EBOOK_FAILED_TMP_FILE);

                    // The success marker is checked before the failed marker, so if both exist the
                    // item is marked "Y". An item the database already reports as downloaded is
                    // left unchanged. If neither marker exists, nothing is written and the pending
                    // key stays in place.
                    if (downloadSuccess.exists() && db != null && !db.itemDownloaded(itemId)) {
                        db.updateDownloadStatus(itemId, "Y");
                        // Removes the per-item "DOWNLOAD_" key only once a final status has been
                        // recorded.
                        removeSharedPreference(ctx, "DOWNLOAD_" + itemId);
                    } else if (downloadFailed.exists() && db != null && !db.itemDownloaded(itemId)) {
                        db.updateDownloadStatus(itemId, "N");
                        removeSharedPreference(ctx, "DOWNLOAD_" + itemId);
                    }
                }
            }
        }
    }

    public static void setSharedPreference(Context ctx, String key, String value) {
        SharedPreferences userSettings = ctx.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void removeSharedPreference(Context ctx, String key) {
        SharedPreferences userSettings = ctx.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, ctx.MODE_PRIVATE);
        SharedPreferences.Editor editor = userSettings.edit();
        editor.remove(key);
        editor.commit();
    }

    public static String getSharedPreference(Context ctx, String key) {
        SharedPreferences userSettings = ctx.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, ctx.MODE_PRIVATE);
        // Returns null when the key has never been set or has been removed.
        return userSettings.getString(key, null);
    }

    public static void cleanUpFiles(Context ctx, ArrayList<String> exceptFilenames) {
        File cacheDir = ctx.getExternalCacheDir();
        if (cacheDir != null) {
            File[] files = cacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Because && binds tighter than ||, the .png check applies to both thumb
                    // prefixes together. Only direct entries of the cache folder are tested, not
                    // files inside item subfolders.
                    return (name.startsWith("hgthumb") ||
                            name.startsWith("searchthumb")) && name.endsWith(".png") ||
                            (name.startsWith("ebook_") && name.endsWith(".txt")) ||
                            name.endsWith("highlight_cache.txt") ||
                            name.equals("usage_stat_cache.txt") ||
                            name.equals("url_cache.txt");
                }
            });
            for (File fl : files) {
                try {
                    // An exception matches only the exact file name, with no path and with case
                    // taken into account.
                    if (exceptFilenames.contains(fl.getName())) {
                        Log.d(MMISMainActivity.class.toString(), "Skip delete cache file:" + fl.getName());
                    } else {
                        Log.d(MMISMainActivity.class.toString(), "Deleting cache file:" + fl.getName());
                        // The result of delete is ignored, so a file that cannot be deleted is
                        // left in place without any log entry.
                        fl.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
