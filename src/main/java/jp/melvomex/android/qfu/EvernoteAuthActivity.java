/*
 * Runs an Evernote sign-in round trip and records the outcome in the boolean setting
 * evernote_auth. If that flag is already true, onCreate clears it and closes. Otherwise, half a
 * second later on the UI thread, it builds a session and either logs out an existing login or
 * starts authentication, showing a waiting dialog meanwhile. The first onResume follows onCreate
 * and is skipped through mFirsttime. A later onResume, after returning from authentication,
 * completes it in the background, stores the result and closes.
 */
package jp.melvomex.android.qfu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.evernote.client.conn.ApplicationInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Authenticates the user with Evernote and records whether it succeeded.
 */
public class EvernoteAuthActivity extends Activity {
  private static final String TAG = "EvernoteAuth";
  /**
   * Created during construction on the UI thread, so runnables posted to it run there.
   */
  Handler handler = new Handler();
  // UI Items
  private Button                    btnAuth;
  private Button btnSelect;
  private Button btnSave;
  private TextView            msgArea;

  private String fileName;
  private String filePath;
  private String mimeType;

	/** ネットワークが使えるか */
	private boolean mNetworkEnable;
	/**
	 * Marks the onResume that directly follows onCreate, which must not try to complete
	 * authentication.
	 */
	private boolean mFirsttime;

	// The session object from the Evernote SDK
  private EvernoteSession mSession;
  private EvernoteAuthActivity mActivity;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
	mActivity = this;
	mNetworkEnable = true;
	mFirsttime = true;

    // ネットワーク
	if (!Utils.checkNetworkMain(mActivity)) {
		mNetworkEnable = false;
		// The button closes the activity, but the rest of onCreate keeps running until it is
		// pressed.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 終了
				finish();
			}
		};
		Utils.messageDialog(mActivity, R.string.qfu_nonetwork, R.string.qfu_nonetwork_desc, listener);
	}

	// A stored true is reset to false and the activity closes, so the next launch starts a fresh
	// sign-in.
	if(Utils.getBool(mActivity, "evernote_auth")) {
		Utils.setBool(mActivity, "evernote_auth", false);
		finish();
	} else {
		// The task cancels this non-daemon timer after posting, so its thread does not linger.
		Timer timerConfirm = new Timer(false);
		/* 0.5秒後に実行 */
		timerConfirm.schedule(new TimerTask() {
		    public void run() {
		          /* 通信処理だと,そのままでUIスレッドがアクセス出来ないので、Handlerを介する */
		          handler.post(new Runnable() {
		                public void run() {
	              			setupSession();
	              			if (mSession.isLoggedIn()) {
	              				mSession.logOut(getPreferencesForAuthData());
	      	              	} else {
	      	              		mSession.authenticate(mActivity);
	      	              	}
		            	}
		          });
		          timerConfirm.cancel();
		    }
		}, 500);
		// Shown at once and dismissed in onResume when the user comes back.
		Utils.ProgressShow(mActivity, getString(R.string.qfu_evernote_waiting), null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if(mFirsttime){
    	mFirsttime = false;
    } else {
    	Utils.DismissProgress();
    	// completeAuthentication runs in doInBackground, off the UI thread; onPostExecute runs on
    	// the UI thread.
    	new AsyncTask<Void, Void, Boolean>() {
            private boolean mAuth;
            @Override
            protected Boolean doInBackground(Void... nothing) {
                return mSession.completeAuthentication(
                        getPreferencesForAuthData());
            }
            @Override
            protected void onPostExecute(Boolean res) {
                // A failed completion and a completion that leaves the session logged out both
                // store false.
                if (!res) {
                	Utils.setBool(mActivity, "evernote_auth", false);
                } else if (mSession.isLoggedIn()) {
                	Utils.setBool(mActivity, "evernote_auth", true);
                } else {
                	Utils.setBool(mActivity, "evernote_auth", false);
                }
                finish();
            }
        }.execute();
    }
  }

  private SharedPreferences getPreferencesForAuthData() {
    return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }
  
  private void setupSession() {
	  
	  ApplicationInfo info = new ApplicationInfo("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", "www.evernote.com",
				"quickfileuploader", "1.0");
    // A new session is built each time the timer fires; onResume relies on this field having been
    // set.
    mSession = new EvernoteSession(info, getPreferencesForAuthData(), getTempDir());
  }
  
  private File getTempDir() {
    // Example: external storage root plus /Android/data/com.evernote.android.sample/temp/.
    return new File(Environment.getExternalStorageDirectory(),
            String.format("/Android/data/%s/temp/", 
              "com.evernote.android.sample"));
  }
}
