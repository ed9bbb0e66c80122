/*
 * Makes HTTP requests with HttpURLConnection: downloading e-book and other files, posting forms
 * and sending bare POSTs, while carrying one session cookie between them. A static sessionId is
 * taken from the first Set-Cookie seen in any response and, unless noSession is set, is added to
 * download URLs as a ";jsessionid=" path parameter. restoreSessionId, saveSessionId,
 * updateSessionIdUserPref and clearSessionId copy that value to and from shared preferences under
 * "Session", so calling restoreSessionId before requests lets them reuse a stored session. Every
 * request reopens its connection up to five times while the response code is negative, then reads
 * the body, using the error stream when the input stream throws.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MMISNetworkUtils {

	/**
	 * Cookie text such as "JSESSIONID=abc", or null when no session is known; one value for the
	 * whole process, shared by every request.
	 */
	private static String sessionId;
	/**
	 * Set only by updateSessionIdUserPref and never reset, not even by clearSessionId, so that
	 * method writes to preferences at most once per process.
	 */
	private static String cachedPrefSessionId;

	/**
	 * Only the first cookie is kept. Later responses never replace it until clearSessionId() nulls
	 * it. The value is the text before the first ';', e.g. "JSESSIONID=abc; Path=/" gives
	 * "JSESSIONID=abc", and a cookie with no ';' is kept whole.
	 */
	private static void setSessionId(HttpURLConnection sourceConnection) {
		if(sessionId==null&&sourceConnection.getHeaderFields().containsKey("set-cookie"))
		{
			String temp = sourceConnection.getHeaderFields().get("set-cookie").get(0);
			sessionId = temp.indexOf(";") < 0 ? temp : temp.substring(0,temp.indexOf(";"));
		}
	}

	public static void updateSessionIdUserPref(Context mContext) {
		// Writes only when nothing is cached yet, a context is given, no session is stored and one
		// is known; an already stored session is never overwritten here, only by saveSessionId.
		if(cachedPrefSessionId==null&&mContext!=null&&getSessionIdUserPref(mContext)==null&&sessionId!=null) {
			setSessionIdUserPref(mContext,sessionId);
			cachedPrefSessionId = sessionId;
		}
	}

	public static String getSessionIdUserPref(Context mContext) {
		// The session lives under key "Session" in the app's shared preferences file.
		SharedPreferences userSettings = mContext.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, Context.MODE_PRIVATE);
		// Returns null when the key is absent, which callers use as "no stored session".
		return userSettings.getString("Session", null);
	}

	private static void setSessionIdUserPref(Context mContext, String sessionId) {
		SharedPreferences userSettings = mContext.getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userSettings.edit();
		// A null session removes the key instead of storing null; commit() writes synchronously
		// before returning.
		if(sessionId !=null)
			editor.putString("Session",sessionId);
		else
			editor.remove("Session");
		editor.commit();
	}

	public static void restoreSessionId(Context mContext) {
		// Only a stored non-null value replaces the field, so with an empty store the current
		// in-memory session stays.
		if(mContext!=null&&getSessionIdUserPref(mContext)!=null)
		{
			sessionId = getSessionIdUserPref(mContext);
		}
	}

	public static void saveSessionId(Context mContext) {
		if(sessionId!=null&&mContext!=null)
		{
			setSessionIdUserPref(mContext,sessionId);
		}
	}

	/**
	 * The preference is cleared only when a context is given, but the field is always nulled, so
	 * the next response's cookie can become the new session.
	 */
	public static void clearSessionId(Context mContext) {
		if(mContext!=null)
			setSessionIdUserPref(mContext, null);
		sessionId=null;
	}

	private static String addSessionAppendParamMapToURL(String URL,
			Map<String, String> params) {
		if(sessionId!=null)
			return appendParamMapToURL(URL+";" +sessionId.replace("JSESSIONID", "jsessionid"),params);
		else
			return appendParamMapToURL(URL,params);
	}

	/**
	 * Values are appended without URL encoding; a null map returns URL unchanged and a null value
	 * gives "key=". For example, "u" with a=1 and b=null gives "u?a=1&b=", in the map's iteration
	 * order.
	 */
	public static String appendParamMapToURL(String URL, Map<String, String> params) {

		if(params != null) {

			StringBuilder sb = new StringBuilder();
			sb.append(URL);

			if(URL.indexOf('?') == -1) {

				sb.append('?');
				for(String key : params.keySet()) {

					// Only the first pair follows '?' directly; an empty map leaves the URL ending
					// in '?'.
					if(!sb.toString().endsWith("?"))
						sb.append("&");
					sb.append(key);
					sb.append('=');
					sb.append(params.get(key) == null ? "" : params.get(key));
				}
			}
			else {

				for(String key : params.keySet()) {

					// A key is skipped when "key=" occurs anywhere in the URL, a substring test,
					// so key "id" is also skipped when the URL contains "uid=".
					if(URL.indexOf(key + "=") == -1) {

						sb.append("&");
						sb.append(key);
						sb.append('=');
						sb.append(params.get(key) == null ? "" : params.get(key));
					}
				}
			}

			URL = sb.toString();
		}

		return URL;
	}

	public static File retrieveEbookFile(String url, Map<String, String> params, File root) throws IOException {
		// Session is included by default.
		return retrieveEbookFile(url, params, root, false);
	}

	public static File retrieveEbookFile(String url, Map<String, String> params, File root, boolean noSession) throws IOException {
		HttpURLConnection sourceConnection = null;
		// The case-sensitive scheme test decides whether getSourceConnection casts to
		// HttpsURLConnection.
		boolean isSSL = url.startsWith("https");
		String urlWithParams =  noSession ? appendParamMapToURL(url, params) : addSessionAppendParamMapToURL(url, params);
		Log.d("jmarsh",url);
		try 
		{
			final int RETRY_LIMIT = 5;
			URL sourceURL = new URL(urlWithParams);
			sourceConnection = getSourceConnection(sourceURL,isSSL);
			String ebookName = null;
			sourceConnection.addRequestProperty("Connection", "Keep-Alive");
			sourceConnection.addRequestProperty("Accept-Encoding", "identity");
			sourceConnection.setRequestMethod("GET");
			sourceConnection.connect();
			Log.d("jmarsh", "responseCode " + sourceConnection.getResponseCode());
			int attempt = 0;
			// A negative code means no valid HTTP response. The request is reopened, up to
			// RETRY_LIMIT times, with a 10 s read timeout.
			while(sourceConnection.getResponseCode() < 0 && attempt < RETRY_LIMIT) {
				sourceConnection.disconnect();
				sourceConnection = getSourceConnection(sourceURL,isSSL);
				sourceConnection.addRequestProperty("Connection", "Keep-Alive");
				sourceConnection.addRequestProperty("Accept-Encoding", "identity");
				sourceConnection.setRequestMethod("GET");
				sourceConnection.setReadTimeout(10000);
				sourceConnection.connect();
				attempt++;
			}
			


			//Retrieve session id
			setSessionId(sourceConnection);
			
			String contentDispositionName = "filename=";
			String contentDisposition = sourceConnection.getHeaderField("Content-Disposition");
			if(contentDisposition != null && contentDisposition.contains(contentDispositionName))
				ebookName = contentDisposition.substring(contentDisposition.indexOf(contentDispositionName) + contentDispositionName.length()).replaceAll("\"", "");
			// Without a file name in the header, the last part of the URL's path names a file that
			// came; an error answer is left unnamed and fails.
			if(ebookName == null && sourceConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				ebookName = new File(sourceURL.getPath()).getName();
			
			// Throws IOException when the name would resolve outside root, such as "../x".
			File outputFile = fileInsideFolder(root, ebookName);

			// A non-empty file already on disk counts as downloaded: null is returned and the body
			// is not read, so callers must tell null apart from a returned file.
			if(outputFile.exists() && outputFile.length() > 0) {
				Log.d(MMISNetworkUtils.class.toString(), "skipping download for " + outputFile.getName());
				return null;
			}

			InputStream rawIs = null;
			try {
				// getInputStream throws for error statuses; the error stream is then copied, so an
				// error page can end up in the output file.
				rawIs = sourceConnection.getInputStream();
			} catch (IOException e) {
				rawIs = sourceConnection.getErrorStream();
			}
			try {
				downloadStream(rawIs, outputFile);
			} catch (IOException e) {
				Log.d(MMISNetworkUtils.class.toString(), "problem downloading for " + outputFile.getName());
				if(outputFile.exists())
					outputFile.delete();
				e.printStackTrace();
			}
			return outputFile;
		}
		finally {
			if(sourceConnection != null) sourceConnection.disconnect();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix check.
	 */
	private static File fileInsideFolder(File root, String name) throws IOException {
		File file = new File(root, name);
		String base = (root != null ? root : new File("")).getCanonicalPath();
		// The trailing separator keeps root "/data/books" from accepting "/data/books2/x".
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		if(!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid file name: " + name);
		return file;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; both streams are closed in finally, and a
	 * partial file is left for the caller to delete.
	 */
	private static void downloadStream(InputStream rawIs, File outputFile)
			throws IOException {
		BufferedInputStream is = null;
		FileOutputStream fileWriter = null;
		try
		{
			is = new BufferedInputStream(rawIs);
			fileWriter = new FileOutputStream(outputFile);
			byte[] buff = new byte[1024];

			int bytesRead = 0;

			while((bytesRead = is.read(buff, 0, buff.length)) > 0) {

				fileWriter.write(buff, 0, bytesRead);
			}
		}
		finally
		{
			if(is != null) is.close();
			if(fileWriter != null) {
				fileWriter.flush();
				fileWriter.close();
			}
		}
	}

	public static File retrieveFileFromURL(String url, Map<String, String> params, File file) throws IOException {
		return retrieveFileFromURL(url, params, file, false);
	}

	/**
	 * Unlike retrieveEbookFile, there is no file-name lookup and no skip for an existing file: the
	 * given file is always written and returned.
	 */
	public static File retrieveFileFromURL(String url, Map<String, String> params, File file, boolean noSession) throws IOException {
		HttpURLConnection sourceConnection = null;
		BufferedInputStream is = null;
		FileOutputStream fileWriter = null;
		boolean isSSL = url.startsWith("https");
		String urlWithParams =  noSession ? appendParamMapToURL(url, params) : addSessionAppendParamMapToURL(url, params);
		Log.d("jmarsh",url);
		try 
		{
			final int RETRY_LIMIT = 5;
			URL sourceURL = new URL(urlWithParams);
			sourceConnection = getSourceConnection(sourceURL,isSSL);
			sourceConnection.addRequestProperty("Connection", "Keep-Alive");
			sourceConnection.addRequestProperty("Accept-Encoding", "identity");
			sourceConnection.setRequestMethod("GET");
			sourceConnection.connect();
			Log.d("jmarsh", "responseCode " + sourceConnection.getResponseCode());
			int attempt = 0;
			while(sourceConnection.getResponseCode() < 0 && attempt < RETRY_LIMIT) {
				sourceConnection.disconnect();
				sourceConnection = getSourceConnection(sourceURL,isSSL);
				sourceConnection.addRequestProperty("Connection", "Keep-Alive");
				sourceConnection.addRequestProperty("Accept-Encoding", "identity");
				sourceConnection.setRequestMethod("GET");
				sourceConnection.setReadTimeout(10000);
				sourceConnection.connect();
				attempt++;
			}


			//Retrieve session id
			setSessionId(sourceConnection);

			InputStream rawIs = null;
			try {
				rawIs = sourceConnection.getInputStream();
			} catch (IOException e) {
				rawIs = sourceConnection.getErrorStream();
			}
			is = new BufferedInputStream(rawIs);
			// Opening the stream truncates any existing content of file.
			fileWriter = new FileOutputStream(file);
			byte[] buff = new byte[1024];

			int bytesRead = 0;

			while((bytesRead = is.read(buff, 0, buff.length)) > 0) {

				fileWriter.write(buff, 0, bytesRead);
			}

			return file;
		}
		finally
		{
			if(is != null) is.close();
			if(fileWriter != null) {
				fileWriter.flush();
				fileWriter.close();
			}
			if(sourceConnection != null) sourceConnection.disconnect();
		}
	}

	/**
	 * POSTs params as a form body to url without the session path parameter, though a returned
	 * cookie is still captured. params must not be null, and neither may its values, because
	 * URLEncoder.encode needs a string. Returns true only when the whole body, decoded as UTF-8,
	 * equals "OK" ignoring case: "ok" gives true, "OK\n" gives false.
	 */
	public static boolean sendRequest(String url, Map<String, String> params, boolean noSession) throws IOException {
		HttpURLConnection sourceConnection = null;
		boolean isSSL = url.startsWith("https");
		Log.d("jmarsh",url);
		try 
		{
			final int RETRY_LIMIT = 5;
			URL sourceURL = new URL(url);
			sourceConnection = getSourceConnection(sourceURL,isSSL);
			sourceConnection.addRequestProperty("Connection", "Keep-Alive");
			sourceConnection.addRequestProperty("Accept-Encoding", "identity");
			sourceConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			sourceConnection.setRequestMethod("POST");
			sourceConnection.setDoOutput(true);
			sourceConnection.setDoInput(true);
			// Getting the output stream opens the connection, so the body is written before
			// connect(), which then does nothing more.
			OutputStream os = sourceConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for(String key : params.keySet()) {
				if(first) 
					first = false;
				else
					sb.append("&");
				// Keys and values are form-encoded, e.g. "a b" becomes "a+b".
				sb.append(URLEncoder.encode(key, "UTF-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(params.get(key), "UTF-8"));
			}


			// An empty map sends an empty body.
			if(sb.length()>0)
				writer.write(sb.toString());

			writer.flush();
			writer.close();
			os.close();


			sourceConnection.connect();
			Log.d("jmarsh", "responseCode " + sourceConnection.getResponseCode());
			int attempt = 0;
			while(sourceConnection.getResponseCode() < 0 && attempt < RETRY_LIMIT) {
				sourceConnection.disconnect();
				sourceConnection = getSourceConnection(sourceURL,isSSL);
				sourceConnection.addRequestProperty("Connection", "Keep-Alive");
				sourceConnection.addRequestProperty("Accept-Encoding", "identity");
				sourceConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				sourceConnection.setRequestMethod("POST");
				sourceConnection.setDoOutput(true);
				sourceConnection.setReadTimeout(10000);
				// The form is written again, since the new connection has none.
				writer = new BufferedWriter(new OutputStreamWriter(sourceConnection.getOutputStream(), "UTF-8"));
				writer.write(sb.toString());
				writer.close();
				sourceConnection.connect();
				attempt++;
			}
			
			//Retrieve session id
			setSessionId(sourceConnection);

			InputStream rawIs = null;
			try {
				rawIs = sourceConnection.getInputStream();
			} catch (IOException e) {
				rawIs = sourceConnection.getErrorStream();
			}
			BufferedInputStream fis = new BufferedInputStream(rawIs);
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];

			int bytesRead = 0;

			while((bytesRead = fis.read(buff, 0, buff.length)) > 0) {

				fos.write(buff, 0, bytesRead);
			}

			// Bytes are buffered fully in memory before comparing, so a multibyte character is
			// never split across chunk boundaries.
			return "OK".equalsIgnoreCase(fos.toString("UTF-8"));
		}
		finally
		{
			if(sourceConnection != null) sourceConnection.disconnect();
		}
	}

	/**
	 * Sends a POST with no body to url as given, without the session parameter. The response body
	 * is read into memory and discarded, so only an IOException signals failure.
	 */
	public static void sendURLRequest(String url) throws IOException {
		HttpURLConnection sourceConnection = null;
		boolean isSSL = url.startsWith("https");
		Log.d("jmarsh",url);
		try 
		{
			final int RETRY_LIMIT = 5;
			URL sourceURL = new URL(url);
			sourceConnection = getSourceConnection(sourceURL,isSSL);
			sourceConnection.addRequestProperty("Connection", "Keep-Alive");
			sourceConnection.addRequestProperty("Accept-Encoding", "identity");
			sourceConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			sourceConnection.setRequestMethod("POST");
			sourceConnection.setDoOutput(true);
			sourceConnection.setDoInput(true);
			sourceConnection.connect();
			Log.d("jmarsh", "responseCode " + sourceConnection.getResponseCode());
			int attempt = 0;
			while(sourceConnection.getResponseCode() < 0 && attempt < RETRY_LIMIT) {
				sourceConnection.disconnect();
				sourceConnection = getSourceConnection(sourceURL,isSSL);
				sourceConnection.addRequestProperty("Connection", "Keep-Alive");
				sourceConnection.addRequestProperty("Accept-Encoding", "identity");
				sourceConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				sourceConnection.setRequestMethod("POST");
				sourceConnection.setReadTimeout(10000);
				sourceConnection.connect();
				attempt++;
			}

			//Retrieve session id
			setSessionId(sourceConnection);

			InputStream rawIs = null;
			try {
				rawIs = sourceConnection.getInputStream();
			} catch (IOException e) {
				rawIs = sourceConnection.getErrorStream();
			}
			BufferedInputStream fis = new BufferedInputStream(rawIs);
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];

			int bytesRead = 0;

			while((bytesRead = fis.read(buff, 0, buff.length)) > 0) {

				fos.write(buff, 0, bytesRead);
			}
		}
		finally
		{
			if(sourceConnection != null) sourceConnection.disconnect();
		}
	}

	/**
	 * openConnection only creates the connection object; nothing is sent until connect() or a
	 * stream is requested. A MalformedURLException is rethrown unchanged.
	 */
	private static HttpURLConnection getSourceConnection(URL sourceURL, boolean isSSL)
			throws IOException {
		try {
			HttpURLConnection sourceConnection;

			if(isSSL) sourceConnection = (HttpsURLConnection) sourceURL.openConnection();
			else sourceConnection = (HttpURLConnection) sourceURL.openConnection();
			return sourceConnection;
		} catch(MalformedURLException exc) {

			throw exc;
		}
	}



}
