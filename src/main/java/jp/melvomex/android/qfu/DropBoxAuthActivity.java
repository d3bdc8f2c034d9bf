/*
 * Runs the Dropbox sign-in in two steps. onCreate builds an app-folder session and starts
 * authentication, which leaves this activity for the sign-in. On the return, onResume finishes the
 * sign-in, writes the token key and secret under access_tokem and access_token_secret, and closes.
 * If the sign-in did not succeed, onResume does nothing and the activity stays open.
 */
package jp.melvomex.android.qfu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

/**
 * Signs in to Dropbox and saves the token pair in drop_box_auth, where Utils.checkAuth and
 * DropboxUploader.setupApi read it.
 */
public class DropBoxAuthActivity extends Activity {
	private DropboxAPI<AndroidAuthSession> mDBApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
		mDBApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(appKeys, Constants.ACCESS_TYPE));
		mDBApi.getSession().startAuthentication(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the sign-in comes back here
		if (mDBApi.getSession().authenticationSuccessful()) {
			// The token pair is read only after finishAuthentication. commit writes it
			// synchronously, so it is stored before finish hands control back to the screen that
			// reads it.
			mDBApi.getSession().finishAuthentication();
			AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
			SharedPreferences.Editor ed = getSharedPreferences("drop_box_auth", MODE_PRIVATE).edit();
			ed.putString("access_tokem", tokens.key);
			ed.putString("access_token_secret", tokens.secret);
			ed.commit();
			finish();
		}
	}
}
