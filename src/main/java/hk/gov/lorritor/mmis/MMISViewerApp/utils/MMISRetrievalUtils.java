package hk.gov.lorritor.mmis.MMISViewerApp.utils;

import android.content.Context;
import android.util.Log;

import hk.gov.lorritor.mmis.MMISViewerApp.android.download.EbookDownloadItem;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.HighlightGridItem;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Client of the catalogue server. Every request goes through MMISNetworkUtils, and every answer
 * lands in a cache file of the external cache dir that MMISUtils.cleanUpFiles removes. The server
 * answers in JSON; a connection failure or an answer that is not the expected JSON surfaces as
 * IOException.
 */
public class MMISRetrievalUtils {

	/**
	 * The server's base URL, ending in "/", from the system property mmis.portal.url. The other
	 * paths are relative to it.
	 */
	public static String PORTAL_BASE_URL = System.getProperty("mmis.portal.url", "http://localhost:8080/");
	public static String MORE_TOPIC_URL = "topics";
	public static String FEEDBACK_URL = "api/feedback";
	// The adapters download thumbnails as given, so these are absolute.
	public static String MORE_TOPIC_EN_IMG_URL = PORTAL_BASE_URL + "thumbs/more_en.png";
	public static String MORE_TOPIC_TC_IMG_URL = PORTAL_BASE_URL + "thumbs/more_tc.png";
	public static String MORE_TOPIC_SC_IMG_URL = PORTAL_BASE_URL + "thumbs/more_sc.png";

	// Rows per page of a paged item list.
	public static final String ROW_DOWNLOAD_MAX = "20";

	// retrieveDownloadUrl returns ERR_TAG followed by the server's error code instead of a URL.
	public static final String ERR_TAG = "ERR:";
	public static final String ERR_CONTENT_NOT_AVAILABLE = "CONTENT_NOT_AVAILABLE";

	public static final String USAGE_STAT_ACTION_VIEW_ONLINE = "view";
	public static final String USAGE_STAT_ACTION_PLAY = "play";
	public static final String USAGE_STAT_ACTION_DOWNLOAD = "download";
	public static final String USAGE_STAT_ACTION_BOOKMARK = "bookmark";

	/**
	 * The topics in the user's language. noSession leaves the session id out of the request
	 * (the catalogue lists are public); a session cookie in the answer is still kept.
	 */
	public static Vector<HighlightGridItem> retrieveHighlights(Context ctx, boolean noSession) throws IOException {
		String lang = getLang(ctx);
		JSONObject answer = getJson(ctx, ctx.getExternalCacheDir(), "api/topics", params("lang", lang),
				lang + "_highlight_cache.txt", noSession);
		Vector<HighlightGridItem> out = new Vector<HighlightGridItem>();
		try {
			JSONArray topics = answer.getJSONArray("topics");
			for(int i = 0; i < topics.length(); i++) {
				JSONObject t = topics.getJSONObject(i);
				out.add(new HighlightGridItem(t.getString("topicId"), t.getString("title"),
						t.optString("description", ""), t.optString("thumbnailUrl", "")));
			}
		} catch (JSONException e) {
			throw new IOException("Unexpected topic list", e);
		}
		return out;
	}

	/**
	 * All items of a topic (topicId) or of a search text (searchString, already URL-encoded).
	 */
	public static Vector<SearchItemDetail> retrieveSearchDetails(Context ctx, boolean noSession, String topicId,
			String searchString, StringBuilder sbTopic) throws IOException {
		return retrieveSearchDetails(ctx, noSession, topicId, searchString, sbTopic, null, null, null);
	}

	/**
	 * Page pageNo of ROW_DOWNLOAD_MAX items, or of downloadCount items when given, of a topic or a
	 * search text. sbTopic receives the topic's title and sbMaxCount the total number of items,
	 * when not null. A null pageNo asks for all items.
	 */
	public static Vector<SearchItemDetail> retrieveSearchDetails(Context ctx, boolean noSession, String topicId,
			String searchString, StringBuilder sbTopic, String pageNo, StringBuilder sbMaxCount,
			String downloadCount) throws IOException {
		Map<String, String> params = params("lang", getLang(ctx));
		if(topicId != null)
			params.put("topicId", topicId);
		else
			params.put("search", searchString == null ? "" : searchString);
		if(pageNo != null && pageNo.length() > 0) {
			params.put("page", pageNo);
			params.put("rows", downloadCount != null && downloadCount.length() > 0 ? downloadCount : ROW_DOWNLOAD_MAX);
		}
		// Topic and search lists have their own cache file.
		JSONObject answer = getJson(ctx, ctx.getExternalCacheDir(), "api/items", params,
				(topicId != null ? "topic" : "search") + "_items_highlight_cache.txt", noSession);
		Vector<SearchItemDetail> out = new Vector<SearchItemDetail>();
		try {
			if(sbTopic != null)
				sbTopic.append(answer.optString("topicTitle", ""));
			if(sbMaxCount != null)
				sbMaxCount.append(answer.getInt("totalCount"));
			JSONArray items = answer.getJSONArray("items");
			for(int i = 0; i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i);
				out.add(new SearchItemDetail(
						it.optString("author", ""),
						it.optString("coverpageURL", ""),
						it.optString("title", ""),
						it.optString("viewerType", ""),
						it.optString("publicationPlace", ""),
						it.optString("description", ""),
						it.optString("itemType", ""),
						it.getString("itemId"),
						it.optString("publicationDate", ""),
						it.optString("thumbnailURL", ""),
						it.optString("publisher", ""),
						it.optString("fileSize", "")));
			}
		} catch (JSONException e) {
			throw new IOException("Unexpected item list", e);
		}
		return out;
	}

	/**
	 * The viewer URL for the item, or ERR_TAG + the server's error code.
	 */
	public static String retrieveDownloadUrl(Context ctx, String itemId, String viewerType) throws IOException {
		JSONObject answer = getJson(ctx, ctx.getExternalCacheDir(), "api/viewer",
				params("itemId", itemId, "viewerType", viewerType), "url_cache.txt", false);
		if(answer.has("errorCode"))
			return ERR_TAG + answer.optString("errorCode");
		try {
			return answer.getString("url");
		} catch (JSONException e) {
			throw new IOException("Unexpected viewer answer", e);
		}
	}

	/**
	 * The files of an ebook. The list is kept in ebook_<itemId>.txt of cacheDir.
	 */
	public static Vector<EbookDownloadItem> retrieveDownloadFiles(File cacheDir, String itemId) throws IOException {
		JSONObject answer = getJson(null, cacheDir, "api/ebook", params("itemId", itemId),
				"ebook_" + itemId + ".txt", false);
		Vector<EbookDownloadItem> out = new Vector<EbookDownloadItem>();
		try {
			JSONArray files = answer.getJSONArray("files");
			for(int i = 0; i < files.length(); i++) {
				JSONObject f = files.getJSONObject(i);
				out.add(new EbookDownloadItem(f.optString("resourceType", ""), f.getString("downloadUrl")));
			}
		} catch (JSONException e) {
			throw new IOException("Unexpected file list of item " + itemId, e);
		}
		return out;
	}

	/**
	 * Downloads one ebook file into saveLocation under the name the server gives. Returns true on
	 * error; a file that is already there counts as done.
	 */
	public static boolean getEbookFile(EbookDownloadItem item, File saveLocation, String itemId) {
		try {
			File file = MMISNetworkUtils.retrieveEbookFile(item.getDownloadUrl(), null, saveLocation);
			// null: already downloaded; a file that is gone was deleted after a failed read.
			return file != null && !file.exists();
		} catch (Exception e) {
			Log.d(MMISRetrievalUtils.class.toString(), "Problem downloading " + item.getDownloadUrl() + " of item " + itemId, e);
			return true;
		}
	}

	/**
	 * Reports one use (one of the USAGE_STAT_ACTION_ values) of the item to the server.
	 */
	public static void updateUsageStatistics(Context ctx, String action, String itemId) throws IOException {
		if(ctx == null)
			return;
		File cache = new File(ctx.getExternalCacheDir(), "usage_stat_cache.txt");
		MMISNetworkUtils.retrieveFileFromURL(PORTAL_BASE_URL + "api/usage", params("action", action, "itemId", itemId), cache);
		MMISNetworkUtils.updateSessionIdUserPref(ctx);
	}

	/**
	 * The cache file for the thumbnail at url, named <prefix>thumb<md5 of url>.png; null for a
	 * null or empty url. The file need not exist.
	 */
	public static File getDownloadedThumbnail(Context ctx, String prefix, String url) {
		if(url == null || url.length() == 0)
			return null;
		return new File(ctx.getExternalCacheDir(), prefix + "thumb" + md5(url) + ".png");
	}

	private static JSONObject getJson(Context ctx, File cacheDir, String path, Map<String, String> params,
			String cacheName, boolean noSession) throws IOException {
		File cache = new File(cacheDir, cacheName);
		MMISNetworkUtils.retrieveFileFromURL(PORTAL_BASE_URL + path, params, cache, noSession);
		if(ctx != null)
			MMISNetworkUtils.updateSessionIdUserPref(ctx);
		try {
			return new JSONObject(readFile(cache));
		} catch (JSONException e) {
			throw new IOException("Unexpected answer from " + path, e);
		}
	}

	private static Map<String, String> params(String... keyValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for(int i = 0; i + 1 < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return params;
	}

	private static String getLang(Context ctx) {
		Locale loc = MMISUtils.getUserLocale(ctx);
		if(Locale.ENGLISH.equals(loc))
			return "en";
		if(Locale.SIMPLIFIED_CHINESE.equals(loc))
			return "sc";
		return "tc";
	}

	private static String readFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int read;
			while((read = is.read(buff)) > 0)
				bytes.write(buff, 0, read);
			return bytes.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always available.
			throw new IllegalStateException(e);
		}
	}
}
