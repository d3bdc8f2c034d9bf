/*
 * Uploads one local file to Dropbox and creates a share link for it. Upload stores the service
 * that will receive progress reports, then hands the folder from the dropbox_folder setting to
 * uploadFile. uploadFile first rebuilds and checks the client through setupApi, then streams the
 * file with a listener that turns byte counts into percentages for that service. Finally it shares
 * the stored entry and keeps the link in publicUrl.
 */
package jp.melvomex.android.qfu;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxUploader{
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private Context mContext;
	/**
	 * Link from the latest successful share; a failed upload or share leaves the earlier value in
	 * place.
	 */
	public String publicUrl = "";
	/**
	 * Only Upload sets this, so progress goes to the service from the most recent Upload call.
	 */
	private QfuService mCallback;
	public static final String TAG = "DropboxUploader";

	public DropboxUploader(Context con){
		mContext = con;
	}
	/**
	 * The target folder comes from the dropbox_folder setting; service receives the progress
	 * reports.
	 */
	public String Upload(String orgfile,long size, QfuService service, boolean useCallback){
		mCallback = service;
		// Callers get the stored file name, null when the transfer fails, or an empty string when
		// the token check fails.
		return uploadFile(Utils.getValue(mContext, mContext.getString(R.string.dropbox_folder)), orgfile);
	}

	/**
	 * Runs on every upload and returns true only if an account-info request with the saved token
	 * pair succeeds.
	 */
	public boolean setupApi(){
		SharedPreferences key = mContext.getSharedPreferences("drop_box_auth", Context.MODE_PRIVATE);
		String userKey = key.getString("access_tokem", "");
		String userSecret = key.getString("access_token_secret", "");
		AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY",
	            "YOUR_APP_SECRET");
	    AndroidAuthSession session =
	    		new AndroidAuthSession(appKeys, Constants.ACCESS_TYPE);
	    mDBApi = new DropboxAPI<AndroidAuthSession>(session);
	    AccessTokenPair pairAccess = new AccessTokenPair(userKey, userSecret);
	    mDBApi.getSession().setAccessTokenPair(pairAccess);
	    // Fetching the account info verifies that the stored token is usable
	    try{
	        mDBApi.accountInfo();
	    }catch(DropboxException e){
	    	e.printStackTrace();
	    	return false;
	    }
	    return true;
	}

	public String uploadFile(String folder,String orgFile) {
		if(setupApi()){
			// 最後がスラッシュで終わってなければ付ける
			String path = folder;
			// Example: "/photos" becomes "/photos/", so "a.jpg" is stored at "/photos/a.jpg".
			if(!folder.endsWith("/")){
				path = folder + "/";
			}

			File file = new File(orgFile);
			String orgfilename = file.getName();

			InputStream is = null;
			String filename = null;
			try{
				is = new BufferedInputStream(new FileInputStream(file));
				ProgressListener mListener = new PutFileProgressListener();
				DropboxAPI.Entry entry = mDBApi.putFile(path + orgfilename, is,
						file.length(), null, mListener);
				filename = entry.fileName();

				// The link is made from the path Dropbox returned rather than the requested one.
				DropboxAPI.DropboxLink link = mDBApi.share(entry.path);
				publicUrl = link.url;
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if(is != null){
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return filename;

		} else {
			return "";
		}
	}
	/**
	 * Dropbox転送進捗
	 *
	 */
	private class PutFileProgressListener extends ProgressListener{

		@Override
		public void onProgress(long processed, long total) {
			// 転送の進捗
			int prog = total == 0 ? 100 : (int)(processed * 100 / total);
			mCallback.onProgress(prog);
		}
	}
}
