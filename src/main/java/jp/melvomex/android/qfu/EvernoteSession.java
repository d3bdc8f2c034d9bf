/*
 * Holds an Evernote sign-in and opens the note store with it. authenticate fetches a temporary
 * token and secret on a background task and sends the user to the authorization page.
 * completeAuthentication is called after that page; it trades them for the access token and note
 * store URL, keeps both in fields and saves them with the web API prefix. The constructor reloads
 * a saved token and URL, and logOut clears them. createNoteStore builds a Thrift binary client
 * over HTTP against the saved URL, so it needs a finished sign-in.
 */
package jp.melvomex.android.qfu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evernote.auth.EvernoteAuth;
import com.evernote.auth.EvernoteService;
import com.evernote.client.conn.ApplicationInfo;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * Signs in to Evernote with OAuth 1.0a (PLAINTEXT signatures over HTTPS) at the ApplicationInfo's
 * host, and keeps the token, the note store URL and the web API prefix in the given preferences.
 */
public class EvernoteSession {
	private static final String TAG = "EvernoteSession";
	private static final String KEY_AUTH_TOKEN = "evernote_token";
	private static final String KEY_NOTE_STORE_URL = "evernote_notestore";
	private static final String KEY_WEB_API_URL_PREFIX = "webApiUrlPrefix";

	/**
	 * Supplies the host and the consumer key and secret used in every request.
	 */
	private final ApplicationInfo mInfo;
	private String mAuthToken;
	private String mNoteStoreUrl;
	// the temporary credentials between authenticate and completeAuthentication
	private volatile String mRequestToken;
	private volatile String mRequestTokenSecret;

	public EvernoteSession(ApplicationInfo info, SharedPreferences pref, File tempDir) {
		mInfo = info;
		// A missing key gives null, so isLoggedIn stays false until completeAuthentication stores
		// a token.
		mAuthToken = pref.getString(KEY_AUTH_TOKEN, null);
		mNoteStoreUrl = pref.getString(KEY_NOTE_STORE_URL, null);
	}

	public boolean isLoggedIn() {
		return mAuthToken != null;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public void logOut(SharedPreferences pref) {
		mAuthToken = null;
		mNoteStoreUrl = null;
		pref.edit().remove(KEY_AUTH_TOKEN).remove(KEY_NOTE_STORE_URL).remove(KEY_WEB_API_URL_PREFIX).commit();
	}

	/**
	 * Gets a temporary token off the UI thread, then opens the authorization page in the browser.
	 */
	public void authenticate(final Context context) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... nothing) {
				// oob asks for no callback redirect: the authorization page ends in the browser,
				// and the exchange happens when the app is back.
				String res = oauth("oauth_callback=oob", "");
				if (res == null) {
					return null;
				}
				// The answer is a form-encoded query string, so each value is decoded before use.
				Map<String, String> answer = Utils.getQueryMap(res);
				mRequestToken = Uri.decode(answer.get("oauth_token"));
				mRequestTokenSecret = Uri.decode(answer.get("oauth_token_secret"));
				return mRequestToken;
			}

			@Override
			protected void onPostExecute(String token) {
				// A null token means the request failed, and no page is opened.
				if (token != null) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://"
							+ mInfo.getEvernoteHost() + "/OAuth.action?oauth_token=" + Uri.encode(token))));
				}
			}
		}.execute();
	}

	/**
	 * Exchanges the temporary token for the access token and stores it; false when that fails.
	 */
	public boolean completeAuthentication(SharedPreferences pref) {
		// Without a temporary token from authenticate there is nothing to exchange.
		if (mRequestToken == null) {
			return false;
		}
		try {
			String res = oauth("oauth_token=" + Uri.encode(mRequestToken), mRequestTokenSecret);
			// The parser is given the service that matches the configured host: the sandbox host
			// picks SANDBOX, and any other host picks PRODUCTION.
			EvernoteService service = mInfo.getEvernoteHost().equals(EvernoteService.SANDBOX.getHost())
					? EvernoteService.SANDBOX : EvernoteService.PRODUCTION;
			EvernoteAuth auth = EvernoteAuth.parseOAuthResponse(service, res);
			mAuthToken = auth.getToken();
			mNoteStoreUrl = auth.getNoteStoreUrl();
			pref.edit().putString(KEY_AUTH_TOKEN, mAuthToken).putString(KEY_NOTE_STORE_URL, mNoteStoreUrl)
					.putString(KEY_WEB_API_URL_PREFIX, auth.getWebApiUrlPrefix()).commit();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "access token", e);
			return false;
		} finally {
			// The temporary token is cleared on success and on failure alike, so a second call
			// without a new authenticate returns false.
			mRequestToken = null;
		}
	}

	public NoteStore.Client createNoteStore() throws TTransportException {
		return new NoteStore.Client(new TBinaryProtocol(new THttpClient(mNoteStoreUrl)));
	}

	/**
	 * Builds a signed OAuth 1.0a request as query parameters. With PLAINTEXT, the signature is the
	 * encoded consumer secret and the encoded token secret joined by &, and the whole is encoded
	 * once more as a parameter value. The timestamp is in seconds and the nonce is a random UUID,
	 * so each call differs.
	 */
	private String oauth(String params, String tokenSecret) {
		return Utils.getHttp("https://" + mInfo.getEvernoteHost() + "/oauth?" + params
				+ "&oauth_consumer_key=" + Uri.encode(mInfo.getConsumerKey())
				+ "&oauth_signature=" + Uri.encode(Uri.encode(mInfo.getConsumerSecret()) + "&" + Uri.encode(tokenSecret))
				+ "&oauth_signature_method=PLAINTEXT"
				+ "&oauth_timestamp=" + System.currentTimeMillis() / 1000
				+ "&oauth_nonce=" + UUID.randomUUID()
				+ "&oauth_version=1.0");
	}
}
