package jp.melvomex.android.qfu;

import com.dropbox.client2.session.Session.AccessType;

public class Constants {
	/** The Dropbox session's access type: the app's own folder. */
	public static final AccessType ACCESS_TYPE = AccessType.APP_FOLDER;
}
