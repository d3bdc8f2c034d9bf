/*
 * Shows the app's settings screen and, when started by anything other than the launcher, treats
 * the incoming intent as a file to upload. After the network and auth checks in Utils pass,
 * doHandleIntent resolves the intent's data URI, then EXTRA_STREAM, then a raw "file" extra, to a
 * local path. Content URIs go through getFile, which may copy provider data into private storage
 * via getFileFromProvider and in2file. It then generates a random upload name, starts QfuService
 * with file, newfile and url extras, and returns the same names as the activity result before
 * finishing or offering the page URL in a chooser.
 */
package jp.melvomex.android.qfu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.Window;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends PreferenceActivity {
	/**
	 * Constant gate for the last fallback in doHandleIntent, which reads a plain "file" extra as a
	 * path when no URI was found.
	 */
	private static final boolean ASLIBRARY = true;
	/**
	 * Base for every URL built here: the upload URL is this plus "/" plus the generated name, and
	 * the shared page adds ".html" to that.
	 */
	private static String UPLOAD_URL = "http://uploader.example/d";
	private Activity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and before preferences add
		// content, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		mActivity = this;

		// A launcher start only shows the settings; any other start, such as a share or view, is
		// handled as an upload request.
		if (!getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			// The && short-circuits, so auth is only checked once the network check passes; if
			// either check fails, the auth dialog is shown and no upload starts.
			if (Utils.checkNetworkMain(this, true)&&Utils.checkAuth(mActivity)) {
				doHandleIntent();
			}else{
				Utils.messageDialog(mActivity, R.string.qfu_dropbox_auth, R.string.qfu_dropbox_ng, null);
				
			}
		}
		// Listeners are wired on every start, including one where doHandleIntent has already
		// called finish.
		setEvent();

		String mail = Utils.getValue(mActivity, "mailaddress");
		// A null address or one under five characters, e.g. "a@b" at three, triggers the warning.
		if (mail == null || mail.length() < 5) {
			// warn when no usable mail address is set
			Utils.messageDialog(mActivity, R.string.qfu_mailaddress, R.string.qfu_mailaddress_no_desc, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns, for example from an auth activity, so the service
		// screens and auth summaries reflect the current state.
		setServiceSetting(Integer.valueOf(Utils.getValue(mActivity, "service")));
	}

	private void setEvent() {
		// Each key must exist in R.xml.pref; findPreference returns null for an unknown key, and
		// the listener call on the next line would throw.
		PreferenceScreen ps = (PreferenceScreen) findPreference("dropbox");
		ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(mActivity, DropBoxAuthActivity.class);
				startActivity(i);
				return true;
			}
		});
		PreferenceScreen ps1 = (PreferenceScreen)findPreference(getString(R.string.evernote));
		ps1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent();
				i.setClass(mActivity, EvernoteAuthActivity.class);
				// The request code reuses the R.string.qfu_evernote resource id.
				startActivityForResult(i,  R.string.qfu_evernote);
				return true;
			}
		});
		
		
		PreferenceScreen ps2 = (PreferenceScreen) findPreference("qa");
		ps2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://groups.google.com/forum/#!forum/uploader-forum"));
				startActivity(i);
				return true;
			}
		});
		
		PreferenceScreen ps3 = (PreferenceScreen) findPreference("version");
        try {
			// A NameNotFoundException is only logged, which leaves the version summary unset.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA); 
			ps3.setSummary(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		
		ListPreference pref = (ListPreference) findPreference("service");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A ListPreference delivers its new value as a String; returning true lets the
				// preference persist it, and setServiceSetting also stores it through Utils.
				int val = Integer.valueOf((String)newValue);
				setServiceSetting( val);

		
				return true;

			}
		});
	}
	
	/**
	 * Disables both service screens, then enables at most one: 2 enables the dropbox screen and 3
	 * the evernote screen, while any other value, e.g. 1, leaves both disabled. Both branches set
	 * their summary from the same Utils.checkAuth result.
	 */
	protected void setServiceSetting(int val) {
		PreferenceScreen ps_dropbox = (PreferenceScreen) findPreference("dropboxscreen");
		PreferenceScreen ps_evernote = (PreferenceScreen) findPreference("evernotescreen");
		ps_dropbox.setEnabled(false);
		ps_evernote.setEnabled(false);
		Utils.setValue(this, "service", String.valueOf(val));
		switch(val){
		case 2:
			ps_dropbox.setEnabled(true);
			PreferenceScreen ps_dropbox1 = (PreferenceScreen)findPreference(getString(R.string.dropbox));
			if (Utils.checkAuth(mActivity)){
				ps_dropbox1.setSummary(R.string.qfu_dropbox_ok);
			}else{
				ps_dropbox1.setSummary(R.string.qfu_dropbox_ng);
				
			}
			
			break;
		case 3:
			ps_evernote.setEnabled(true);
			PreferenceScreen ps_evernote1 = (PreferenceScreen)findPreference(getString(R.string.evernote));
			if (Utils.checkAuth(mActivity)){
				ps_evernote1.setSummary(R.string.qfu_evernote_ok);
			}else{
				ps_evernote1.setSummary(R.string.qfu_evernote_ng);
				
			}
		
			break;
		default:
		}
		
		
		
	}

	private void doHandleIntent() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String filename = null;
		Boolean noShow = false;
		String action = Intent.ACTION_VIEW;

		// contact data
		String type = intent.getType();

		// This type is not uploaded: the data is re-opened as a vCard viewer and the activity
		// finishes without setting a result.
		if (type != null && type.equals("application/force-download")) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(intent.getData(), "text/x-vcard");
			startActivity(i);
			finish();
		} else {
			try {
				// A missing data URI makes getData() null; the NullPointerException is swallowed
				// by the empty catch, leaving filename null so the EXTRA_STREAM fallback below is
				// tried.
				filename = intent.getData().toString();
				if (filename.startsWith("content://")) {

					filename = getFile(filename);
				} else {
					filename = Uri.parse(filename).getPath();
				}
			} catch (Exception e) {
			}
			// extras
			if (extras != null) {
				// getBoolean returns false when "noShow" is absent.
				noShow = extras.getBoolean("noShow");
				// An explicit "action" extra wins; otherwise the "share" preference picks between
				// SEND and VIEW. With no extras at all, action keeps its VIEW default.
				action = extras.getString("action");
				if (action == null) {
					
					// default action
					if (Utils.getBool(getApplicationContext(), "share")){
						action = Intent.ACTION_SEND;
					}else{
						action = Intent.ACTION_VIEW;
					}
				}
			}

			// no data uri: fall back to the shared stream
			if (filename == null && extras != null) {
				Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
				if (uri != null) {
					filename = uri.toString();
					if (filename.startsWith("content://")) {
						filename = getFile(filename);
					} else {
						filename = Uri.parse(filename).getPath();
					}
				}

				if (filename == null) {
					// Last resort: the extra's toString() is taken as the file path.
					if (ASLIBRARY && extras.get("file") != null) {
						filename = extras.get("file").toString();

					}
				}
			}

			Intent resultintent = new Intent();
			if (filename != null) {

				Intent sendintent = new Intent(this, QfuService.class);
				sendintent.putExtra("file", filename);
				// Name is nanoTime digits, the random double and the source extension; e.g.
				// nanoTime 123456, random 0.5 and "photo.jpg" give "1234560.5.jpg". A file without
				// an extension yields a name ending in ".".
				String newfilename = String.valueOf(System.nanoTime()) + String.valueOf(Math.random()) + "."
						+ getPrefix(filename);
				sendintent.putExtra("newfile", newfilename);
				sendintent.putExtra("url", UPLOAD_URL + "/" + newfilename);
				// startService returns null when the service component cannot be found, which
				// leads to RESULT_CANCELED below.
				ComponentName cnm = startService(sendintent);
				if (cnm != null) {
					resultintent.putExtra("newfile", newfilename);
					resultintent.putExtra("url", UPLOAD_URL + "/" + newfilename);
					setResult(Activity.RESULT_OK, resultintent);

					// With noShow the caller only gets the result intent with newfile and url; no
					// chooser is shown.
					if (noShow) {
						finish();
					} else {
						// The page URL matches the page QfuService uploads under the new name plus
						// ".html".
						String surl = UPLOAD_URL + "/" + newfilename + ".html";
						Intent i ;
						// SEND shares the page URL as plain text with the app name as subject; any
						// other action receives the URL as its data.
						if(action.equals(Intent.ACTION_SEND)){
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_SUBJECT, "#"+getString(R.string.qfu_app_name));
							i.putExtra(Intent.EXTRA_TEXT, surl);

						}else{
							i = new Intent(action);
							i.setData(Uri.parse(surl));
						}
						
						startActivity(Intent.createChooser(i,"Share URL by "+ getString(R.string.qfu_app_name)));
						finish();
					}
				} else {
					// service could not be started
					setResult(Activity.RESULT_CANCELED, resultintent);
				}

			} else {
				// Nothing could be resolved to a file, so the caller gets RESULT_CANCELED and the
				// settings screen stays open.
				setResult(Activity.RESULT_CANCELED, resultintent);
			}

		}

	}

	/**
	 * Copies the stream behind uri into the app's private files directory and returns the copy's
	 * absolute path, or null if opening or copying throws.
	 */
	private String getFileFromProvider(Context context, Uri uri, String fileName) {
		String path = "";
		InputStream in = null;
		// Only the base name is kept so the copy stays inside the files directory; e.g.
		// "a/b/card.vcf" becomes "card.vcf".
		fileName = new File(fileName).getName();
		try {
			in = context.getContentResolver().openInputStream(uri);
			path = context.getFilesDir().getAbsolutePath() + "/" + fileName;
			// openFileOutput writes into the same directory that getFilesDir names, so path points
			// at this copy; an existing file of that name is replaced.
			in2file(context, in, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			path = null;
		}
		return path;
	}

	/**
	 * Copies in 1024-byte chunks until read reports end of stream, then closes both streams; on
	 * failure it closes whichever is open and rethrows the original exception.
	 */
	private void in2file(Context context, InputStream in, String fileName) throws Exception {

		byte[] buffer = new byte[1024];
		OutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			int size;
			while ((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e1) {
			}
			throw e;
		}
	}

	/**
	 * Returns the text after the last dot of the base name, e.g. "a.tar.gz" gives "gz"; a name
	 * without a dot, or a directory, gives "". Dots in parent directories are ignored because only
	 * getName() is searched.
	 */
	private String getPrefix(String filename) {
		File path = new File(filename);
		String szExt = "";
		if (path.isDirectory()) {

		} else {
			String szName = path.getName();
			int nPosition = szName.lastIndexOf(".");
			if (nPosition != -1) {
				szExt = szName.substring(nPosition + 1);
			}
		}
		return szExt;
	}

	private String getFile(String filename) {
		String newFileName = filename;
		Uri uri = Uri.parse(filename);
		// Queried before the branches so the single close at the end covers every path, including
		// the contacts one that never reads it.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);

		// Contact URIs are exported to a private copy named card.vcf.
		if (filename.startsWith("content://com.android.contacts/")) {
			newFileName = getFileFromProvider(getApplicationContext(), uri, "card.vcf");
		} else {

			if (filename.startsWith("content://com.android.gallery3d.provider")) {
				// Only uri is rewritten; the cursor still comes from the original URI.
				uri = Uri.parse(filename.replace("com.android.gallery3d", "com.google.android.gallery3d"));

			}
			if (cursor != null) {
				cursor.moveToFirst();
				// DATA holds a file path; a missing column gives -1 and, in the else branch, a
				// null result.
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
					// copy the item locally, named after its display name
					index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					if (index != -1) {
						newFileName = getFileFromProvider(getApplicationContext(), uri, cursor.getString(index));

					}
				} else {
					newFileName = index != -1 ? cursor.getString(index) : null;
				}

			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return newFileName;
	}

}
