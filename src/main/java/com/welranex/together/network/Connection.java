/*
 * Logs in to the server and sends authenticated JSON requests. Each static factory POSTs
 * credentials to the session endpoint through doCreateSession and wraps the resulting Session,
 * together with the credentials, in a Connection, so resetSession can log in again later. The
 * instance request methods open connections through openConnection, which adds the app headers,
 * the uid of the global session and this connection's cookie; they write an optional body and pass
 * the response text to HttpCallback hooks. A 203 reply whose CODE is 401 replaces this
 * connection's session by logging in again from stored preferences. The static upload helpers send
 * a single multipart file and return the "path" the server reports.
 */
package com.welranex.together.network;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.sdk.platformtools.Log;
import com.welranex.together.Together;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.Session;
import com.welranex.together.log.LogUtils;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Connection {

	private static final String POST = "POST";
	private static final String GET = "GET";
	private static final String PUT = "PUT";
	private static final String DELETE = "DELETE";

	public static final String TYPE = "type";

	/**
	 * Sent as a string under the "type" key of the login body. loginType keeps one of these
	 * values, and only TYPE_QQ changes what resetSession does.
	 */
	private final static int TYPE_NORMAL = 0;
	private final static int TYPE_REGISTER = 1;
	private final static int TYPE_QQ = 2;
	private final static int TYPE_RESET_PASSWORD = 3;

	/**
	 * Set by the factories and replaced by resetSession and by request on an expired-session
	 * reply; openConnection sends its cookie with every request. It stays null after the public
	 * constructor, so such a connection sends no Cookie header.
	 */
	private Session session;

	private int loginType;
	/**
	 * Account credentials are kept only so resetSession can log in again; for QQ logins they stay
	 * null and the three token fields below are used instead.
	 */
	private String userName;
	private String userPassword;
	private String userToken;
	private String userNickname;
	private String userAvatar;

	public static Connection newInstance(String userName, String password) {
		return newInstance(userName, password, null);
	}

	/**
	 * The factory returns null only when doCreateSession yields null; a failed login normally
	 * comes back as a Session carrying an error message, so callers must inspect that message as
	 * well as the null check. A non-null verifyCode turns the call into a registration (type 1).
	 */
	public static Connection newInstance(String userName, String password, String verifyCode) {
		Session session = createSession(userName, password, verifyCode);
		return session != null ? new Connection(session, userName, password, Connection.TYPE_NORMAL) : null;
	}

	/**
	 * Registers with a nickname (type 1 on the wire) but records TYPE_NORMAL, so a later
	 * resetSession logs in with the plain account and password.
	 */
	public static Connection newInstanceWithNickName(String userName, String nickName, String password, String verifyCode) {
		Session session = createSessionWithNickName(userName, nickName, password, verifyCode);
		return session != null ? new Connection(session, userName, password, Connection.TYPE_NORMAL) : null;
	}

	/**
	 * Sends type 3 with the new password; afterwards the new password is the one resetSession logs
	 * in with.
	 */
	public static Connection newInstanceWithNewPassword(String userName, String password, String verifyCode) {
		Session session = createSessionWithNewPassword(userName, password, verifyCode);
		return session != null ? new Connection(session, userName, password, Connection.TYPE_RESET_PASSWORD) : null;
	}

	/**
	 * The avatar is a local file reference that gets uploaded before login, and it is stored as
	 * given so a reset can upload it again.
	 */
	public static Connection newInstanceWithQQUser(String token, String userNickname, String userAvatar) {
		Session session = createSessionWithQQUser(token, userNickname, userAvatar);
		return session != null ? new Connection(session, token, userNickname, userAvatar, Connection.TYPE_QQ) : null;
	}

	public Connection() {
	}

	private Connection(Session session, String userName, String userPassword, int loginType) {
		super();
		this.session = session;
		this.userName = userName;
		this.userPassword = userPassword;
		this.loginType = loginType;
	}

	private Connection(Session session, String userToken, String userNickname, String userAvatar, int loginType) {
		super();
		this.session = session;
		this.userToken = userToken;
		this.userNickname = userNickname;
		this.userAvatar = userAvatar;
		this.loginType = loginType;
	}

	/**
	 * Replaces the session field in place; non-QQ connections, including registered and
	 * reset-password ones, log in again as type 0 without a verify code. The returned session may
	 * carry an error message instead of a valid login.
	 */
	public Session resetSession() {
		LogUtils.i("session expired and reconnect", "*");
		if (loginType == Connection.TYPE_QQ) {
			session = createSessionWithQQUser(userToken, userNickname, userAvatar);
		} else {
			session = createSession(userName, userPassword);
		}
		return session;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * uploadFile returns null when the avatar is null or the upload fails, so the login then goes
	 * out without a usable avatar path; each resetSession repeats this upload.
	 */
	private static Session createSessionWithQQUser(String token, String userNickname, String userAvatar) {
		HashMap<String, String> loginInfo = new HashMap<String, String>();
		loginInfo.put("token", token);
		loginInfo.put("nickname", userNickname);
		loginInfo.put("avatar", uploadFile(userAvatar));
		return doCreateSession(loginInfo, TYPE_QQ);
	}

	private static Session createSession(String userName, String password) {
		return createSession(userName, password, null);
	}

	private static Session createSessionWithNewPassword(String userName, String password, String verifyCode) {
		HashMap<String, String> loginInfo = new HashMap<String, String>();
		loginInfo.put("account", userName);
		loginInfo.put("password", password);
		if (verifyCode != null) {
			loginInfo.put("verifyCode", verifyCode);
		}
		return doCreateSession(loginInfo, TYPE_RESET_PASSWORD);
	}

	/**
	 * The type follows the verify code: createSession("a", "p", "1234") sends type 1, and
	 * createSession("a", "p", null) sends type 0 with no verifyCode key.
	 */
	private static Session createSession(String userName, String password, String verifyCode) {
		HashMap<String, String> loginInfo = new HashMap<String, String>();
		loginInfo.put("account", userName);
		loginInfo.put("password", password);
		if (verifyCode != null) {
			loginInfo.put("verifyCode", verifyCode);
		}
		return doCreateSession(loginInfo, verifyCode != null ? TYPE_REGISTER : TYPE_NORMAL);
	}

	private static Session createSessionWithNickName(String userName, String nickName, String password, String verifyCode) {
		HashMap<String, String> loginInfo = new HashMap<String, String>();
		loginInfo.put("account", userName);
		loginInfo.put("password", password);
		loginInfo.put("nickname", nickName);
		if (verifyCode != null) {
			loginInfo.put("verifyCode", verifyCode);
		}
		return doCreateSession(loginInfo, TYPE_REGISTER);
	}

	/**
	 * Returns a Session on every path that completes: a parsed one on 200, or an empty one whose
	 * error message is set on a 203 reply, on any other status, on a timeout or on an exception.
	 */
	private static Session doCreateSession(HashMap<String, String> loginInfo, int type) {
		HttpURLConnection connection = null;
		Session session = new Session();
		// Writes into the caller's map, so the "type" key becomes part of the serialized JSON
		// body.
		loginInfo.put(TYPE, String.valueOf(type));
		try {
			URL url = new URL("https://api.example/session");
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod(POST);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Encoding", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("appId", Together.getInstance().getAppid());
			connection.setRequestProperty("version", "1.0");

			connection.connect();

			// The JSON body is written after connect(), and the response code is read only after
			// the writer is closed, which finishes the request body.
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
			String postJson = new Gson().toJson(loginInfo);
			out.write(postJson);
			out.flush();
			out.close();

			int code = connection.getResponseCode();
			if (code == 200) {
				LogUtils.i("connection success", "*");

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				session = new Gson().fromJson(reader, Session.class);
				// The server's _id and account fields are copied into uid and name, which
				// openConnection and other callers read.
				session.setUid(session.get_id());
				session.setName(session.getAccount());
				// getHeaderField returns only the last value of a repeated header, so just one
				// Set-Cookie line is kept as the session cookie.
				session.setCookie(connection.getHeaderField("set-cookie"));
				reader.close();
			} else if (code == 203) {
				LogUtils.e("connection error", "*");

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String errorJson = convertStreamToString(reader);
				LogUtils.d("error info", errorJson);
				session.setErrorMsg("系统错误 #1");
				if (!TextUtils.isEmpty(errorJson)) {
					JSONObject obj = new JSONObject(errorJson);
					// getInt throws when "code" is missing or not a number; the generic catch
					// below then puts that exception's message into the session.
					int errorCode = obj.getInt("code");
					String errorMsg = NetworkConfig.getErrorMsg(errorCode);
					session.setErrorMsg(errorMsg);
				}
			} else {
				session.setErrorMsg("未知错误");
			}
		} catch (SocketTimeoutException e) {
			session.setErrorMsg("网络超时");
		} catch (Exception e) {
			LogUtils.e("error detail", e);
			session.setErrorMsg("系统错误 #2");
			// An exception's own message, when there is one, replaces the fixed fallback text.
			if (!TextUtils.isEmpty(e.getMessage())) {
				session.setErrorMsg(e.getMessage());
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return session;
	}

	/**
	 * Lines are joined without their line breaks, and a read failure returns whatever was
	 * collected before it.
	 */
	public static String convertStreamToString(BufferedReader reader) {
		StringBuilder sb = new StringBuilder();
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Deletes the server session using this connection's cookie; it returns true only for status
	 * 200, and false on any other code or an I/O error. The session field is left as it is.
	 */
	public boolean destroySession() {

		boolean result = false;
		HttpURLConnection connection = null;
		try {
			connection = openConnection("https://api.example/session", DELETE);
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.connect();
			if (200 == connection.getResponseCode()) {
				result = true;
			} else {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * The query is appended after a "?", so an empty params map leaves a URL ending in "?", and a
	 * URL that already has a query gains a second "?".
	 */
	public int request(String urlStr, NameValues params, String method, String content, HttpCallback httpCallback) throws Exception {
		return request(urlStr + "?" + prepareQuery(params), method, content, httpCallback);
	}

	/**
	 * Returns the HTTP status code; afterResponse receives the body only when the status is not a
	 * 203 with CODE 401. HttpURLConnection throws from getInputStream for error statuses such as
	 * 404 or 500, so those propagate to the caller and skip the callback.
	 */
	public int request(String urlStr, String method, String content, HttpCallback httpCallback) throws Exception {
		int responseCode = 0;
		Log.d("http info", "url: " + urlStr);
		Log.d("http info", "method: " + method);
		Log.d("http info", "content: " + content);
		HttpURLConnection connection = null;
		try {
			// A body is written, and doOutput set, only when content is non-empty; a null or empty
			// method falls back to GET.
			boolean doOutput = !TextUtils.isEmpty(content);
			connection = openConnection(urlStr, TextUtils.isEmpty(method) ? GET : method, doOutput);
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);
			connection.setRequestProperty("Content-Encoding", "UTF-8");

			// beforeConnect runs before connect() so the callback can still change request headers
			// or the method.
			if (httpCallback != null) {
				httpCallback.beforeConnect(connection);
			}
			connection.connect();
			if (doOutput) {
				// beforeOutput runs after connect() and before the body is written.
				if (httpCallback != null) {
					httpCallback.beforeOutput(connection);
				}
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				out.write(content);
				out.flush();
				out.close();
			}
			responseCode = connection.getResponseCode();
			Log.d("http info", "statusCode: " + responseCode);
			String responseString = com.welranex.together.utils.TextUtils.readTextFile(connection.getInputStream());
			Log.d("http info", "response: " + responseString);
			// CODE is read with optInt, so a missing key gives 0 and falls through to
			// afterResponse; a body that is not JSON throws out of this method.
			if (responseCode == 203) {
				JSONObject obj = new JSONObject(responseString);
				int errorCode = obj.optInt("CODE");
				if (errorCode == 401) {
					// session expired: log in again with the stored, shifted password
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Together.getInstance().getContext());
					String loginAccount = sp.getString("userAccount", "");
					// The stored value must be longer than 8 characters; if it is 8 or shorter,
					// loginPass stays empty and the login goes out with an empty password.
					String tmpPass = sp.getString("userPassword", "");
					String loginPass = "";
					if (tmpPass.length() > 8) {
						loginPass = tmpPass.substring(8);
					}
					if (!TextUtils.isEmpty(loginPass)) {
						StringBuffer tmp = new StringBuffer("");
						// After the first 8 characters are dropped, even positions lose 1 and odd
						// positions lose 2 from their char value: stored "ABCDEFGHbd" gives "bd",
						// then 'b' - 1 = 'a' and 'd' - 2 = 'b', so "ab".
						for (int i = 0; i < loginPass.length(); i++) {
							char ch = loginPass.charAt(i);
							if (i % 2 == 0) {
								ch -= 1;
							} else {
								ch -= 2;
							}
							tmp.append(ch);
						}
						loginPass = tmp.toString();
					}
					// This replaces only this connection's session, not the global one whose uid
					// openConnection sends. The original request is not retried: the 203 code is
					// returned without calling afterResponse, so the caller must send the request
					// again.
					session = createSession(loginAccount, loginPass);
					return responseCode;
				}
			}
			if (httpCallback != null) {
				httpCallback.afterResponse(responseString, responseCode);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return responseCode;
	}

	/**
	 * The get, post, put and delete helpers only fix the method; get and delete pass a null body,
	 * so nothing is written.
	 */
	public int get(String urlStr, NameValues params, HttpCallback httpCallback) throws Exception {
		return get(urlStr + "?" + prepareQuery(params), httpCallback);
	}

	public int get(String urlStr, HttpCallback httpCallback) throws Exception {
		return request(urlStr, GET, null, httpCallback);
	}

	public int post(String urlStr, NameValues params, String content, HttpCallback httpCallback) throws Exception {
		return post(urlStr + "?" + prepareQuery(params), content, httpCallback);
	}

	public int post(String urlStr, String content, HttpCallback httpCallback) throws Exception {
		return request(urlStr, POST, content, httpCallback);
	}

	public int put(String urlStr, NameValues params, String content, HttpCallback httpCallback) throws Exception {
		return put(urlStr + "?" + prepareQuery(params), content, httpCallback);
	}

	public int put(String urlStr, String content, HttpCallback httpCallback) throws Exception {
		return request(urlStr, PUT, content, httpCallback);
	}

	public int delete(String urlStr, NameValues params, HttpCallback httpCallback) throws Exception {
		return delete(urlStr + "?" + prepareQuery(params), httpCallback);
	}

	public int delete(String urlStr, HttpCallback httpCallback) throws Exception {
		return request(urlStr, DELETE, null, httpCallback);
	}

	/**
	 * Builds "key=value" pairs joined by "&" in the iteration order of the key set; for example
	 * {a=1, b=2} gives "a=1&b=2". A null value appears as the text "null", and an empty map gives
	 * "".
	 */
	public static String prepareQuery(NameValues params) {
		StringBuffer query = new StringBuffer();
		Iterator<String> keyIter = params.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = keyIter.next();
			query.append(key);
			query.append("=");
			query.append(params.get(key));
			query.append("&");
		}
		if (query.length() > 0) {
			// Every pair is followed by "&", so the last one is removed when at least one pair was
			// added.
			query.deleteCharAt(query.length() - 1);// last &
		}
		return query.toString();
	}

	/**
	 * Mutable name and value pair; neither field is checked for null.
	 */
	public static class NameValue {

		private String name;
		private String value;

		public NameValue(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	private HttpURLConnection openConnection(String urlStr, String requestMethod) throws IOException {
		return openConnection(urlStr, requestMethod, false);
	}

	/**
	 * Every request gets the app id and version headers, plus a JSON content type even when no
	 * body is sent.
	 */
	private HttpURLConnection openConnection(String urlStr, String requestMethod, boolean doOutput) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(requestMethod);
		connection.setDoOutput(doOutput);
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("Content-Encoding", "UTF-8");
		
		connection.setRequestProperty("appId", Together.getInstance().getAppid());
		connection.setRequestProperty("version", "1.0");
		// The uid comes from the global app session while the cookie comes from this connection's
		// session, and the two are checked for null independently.
		if (Together.getInstance().getSession() != null) {
			connection.setRequestProperty("uid", "" + Together.getInstance().getSession().getUid());
		}
		if (session != null) {
			connection.setRequestProperty("Cookie", session.getCookie());
		}
		connection.setRequestProperty("Content-Type", "application/json");
		return connection;
	}

	/**
	 * Sends one file as the multipart part "file1", named as an AMR file. fileUri is read through
	 * Uri.getPath, so it should be a file URI or a path. Returns the response's "path" string, or
	 * null on a non-200 status, a missing or JSON-null path, or any exception.
	 */
	public static String uploadVoiceFile(String fileUri) {
		String retUrl = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL("https://api.example/_upload_files");
			httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");

			httpConn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary in this header must match the one written around the part below, or the
			// server cannot split the body.
			httpConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			httpConn.setRequestProperty("Charset", "UTF-8");
			
			httpConn.setRequestProperty("appId", Together.getInstance().getAppid());
			httpConn.setRequestProperty("version", "1.0");
			// Being static, this upload sends no session cookie, only the uid of the global
			// session when one exists.
			if(Together.getInstance().getSession() != null){
				httpConn.setRequestProperty("uid", "" + Together.getInstance().getSession().getUid());
			}

			DataOutputStream ds = new DataOutputStream(httpConn.getOutputStream());
			// The part opens with "--" plus the boundary, then its header and a blank line; after
			// the bytes, a CRLF and "--boundary--" close the body.
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; " + "name=\"file1\";filename=\"" + "tempvoicefile.amr" + "\"" + end);
			ds.writeBytes(end);
			Uri uri = Uri.parse(fileUri);
			InputStream is = new FileInputStream(uri.getPath());
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				ds.write(buffer, 0, len);
			}
			is.close();

			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.flush();
			ds.close();
			if (200 == httpConn.getResponseCode()) {

				BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
				JsonParser parser = new JsonParser();
				JsonElement je = parser.parse(responseReader);
				JsonObject responseObject = je.getAsJsonObject();
				if (responseObject.has("path") && !responseObject.get("path").isJsonNull()) {
					retUrl = responseObject.get("path").getAsString();
				}

				responseReader.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return retUrl;
	}

	/**
	 * Uploads an image as "file1" named as a JPEG and returns the server's "path", or null when
	 * fileUri is null, the status is not 200, the path is missing or any step inside the try
	 * throws.
	 */
	public static String uploadFile(String fileUri) {
		// a picture that could not be stored has no file to send
		if (fileUri == null) {
			return null;
		}
		// The file is compressed before the try block, so anything thrown here reaches the caller
		// instead of producing null.
		fileUri = FileUtils.compressFile(fileUri).getAbsolutePath();
		String retUrl = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL("https://api.example/_upload_files");
			httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");

			httpConn.setRequestProperty("Connection", "Keep-Alive");
			httpConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			httpConn.setRequestProperty("Charset", "UTF-8");
			
			httpConn.setRequestProperty("appId", Together.getInstance().getAppid());
			httpConn.setRequestProperty("version", "1.0");
			if(Together.getInstance().getSession() != null){
				httpConn.setRequestProperty("uid", "" + Together.getInstance().getSession().getUid());
			}

			DataOutputStream ds = new DataOutputStream(httpConn.getOutputStream());
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; " + "name=\"file1\";filename=\"" + "tempfile.jpg" + "\"" + end);
			ds.writeBytes(end);
			// A path starting with "http" is streamed from that URL; anything else is read as a
			// local file.
			if (fileUri.startsWith("http")) {
				InputStream is = new BufferedInputStream(new URL(fileUri).openStream(), 10240);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					ds.write(buffer, 0, len);
				}
				is.close();
			} else {
				Uri uri = Uri.parse(fileUri);
				byte[] newbuffer = CommonTools.decodeAndCompressBitmap(uri.getPath());
				// When decodeAndCompressBitmap returns null, the raw file bytes are sent unchanged
				// instead.
				if (newbuffer == null) {
					InputStream is = new FileInputStream(uri.getPath());
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						ds.write(buffer, 0, len);
					}
					is.close();
				} else {
					ds.write(newbuffer, 0, newbuffer.length);
				}
			}
			ds.writeBytes(end);
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			ds.flush();
			ds.close();
			if (200 == httpConn.getResponseCode()) {

				BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));

				JsonParser parser = new JsonParser();
				JsonElement je = parser.parse(responseReader);
				JsonObject responseObject = je.getAsJsonObject();
				if (responseObject.has("path") && !responseObject.get("path").isJsonNull()) {
					retUrl = responseObject.get("path").getAsString();
				}

				responseReader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return retUrl;
	}
}
