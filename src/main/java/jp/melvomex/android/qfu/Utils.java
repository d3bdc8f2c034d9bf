/*
 * Static helpers shared across the app: one progress dialog and one message dialog kept in static
 * fields, preference getters and setters, HTTP fetches into a string, bytes or lines, a persistent
 * device id, query-string and MIME lookups, a key-based string encoder, and network and
 * authorization checks. Each dialog helper replaces the stored dialog, so dismissing acts only on
 * the most recent one. Preferences come from the default shared preferences, except the device id
 * and one authorization branch, which use their own named files. Only the private cache helpers
 * rely on the Context passed to the constructor.
 */
package jp.melvomex.android.qfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static final String DID = "did";
    private static String uniqueID = null;
    Context mContext;
    /**
     * Matches a whole string made of an http, https or ftp scheme, then :// and one or more URL
     * characters; the anchors make partial matches fail.
     */
    public static final String MATCH_URL = "^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";
    private static final String TAG = "LasyUpload";
    public Utils(Context c) {
        mContext = c;
    }
    /**
     * Shared by ProgressShow and DismissProgress; null after DismissProgress has run.
     */
    private static ProgressDialog mProgressDialog;

    public static void ProgressShow(final Context activity, String msg,  DialogInterface.OnCancelListener listener) {
    	// Closes any dialog left open by an earlier call before the static reference is
    	// overwritten, so only one spinner is tracked at a time.
    	Utils.DismissProgress();
    	mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(R.string.qfu_app_name);
        mProgressDialog.setMessage(msg);
        // The back button cancels the dialog and fires the caller's listener.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(listener);
        mProgressDialog.show();
    }

    public static void DismissProgress() {
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    	    mProgressDialog = null;
    	}
    }

    /**
     * Toast表示
     */

    public static void ToastShow(Context con, int msg, int length, boolean showanyway, boolean needLooper) {

    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	// Toasts appear only when the showToast preference is true; a missing value counts as
    	// false.
    	boolean enabled = pref.getBoolean("showToast", false);
    	try{
	    	if(enabled){
	    		// Posting to the main looper lets callers on background threads show a toast,
	    		// which needs a looper thread.
	    		if(needLooper){
	    			new Handler(Looper.getMainLooper()).post(new Runnable() {
	    				public void run() {
	    					Toast.makeText(con, msg, length).show();
	    				}
	    			});
	    		}else{
	    			Toast.makeText(con, msg, length).show();
	    		}
	    	}
    	}catch(Exception e){ e.printStackTrace(); }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Synchronized so concurrent first calls cannot each make a different id; after the first call
     * the static copy is returned without reading preferences.
     */
    public synchronized static String id(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                // A random UUID is made only when none is stored, and committed at once so later
                // launches read the same value.
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }


    /**
     * Holds the dialog from the latest messageDialog or messageDialogYN call, so
     * dismissMessageDialog can close only that one.
     */
    public static AlertDialog mMessageDialog;

    public static void messageDialog(Context ctx, int msg1, int msg2, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
            mMessageDialog = ab.create();
            // A single positive button with an empty label calls the caller's listener.
            mMessageDialog.setButton("", listener);
            mMessageDialog.setTitle(ctx.getString(msg1));
            mMessageDialog.setMessage(ctx.getString(msg2));
            mMessageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void messageDialog(Context ctx, int msg1, String msg2, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
            mMessageDialog = ab.create();
            mMessageDialog.setButton("", listener);
            mMessageDialog.setTitle(ctx.getString(msg1));
            mMessageDialog.setMessage(msg2);
            mMessageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void messageDialogYN(Context ctx, int title, int desc, int yesm, DialogInterface.OnClickListener listenerY, int nom, DialogInterface.OnClickListener listenerN) {
        try {
            AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
            mMessageDialog = ab.create();
            // The positive and negative slots each get their own label and listener.
            mMessageDialog.setButton(ctx.getString(yesm), listenerY);
            mMessageDialog.setButton2(ctx.getString(nom), listenerN);
            mMessageDialog.setTitle(ctx.getString(title));
            mMessageDialog.setMessage(ctx.getString(desc));
            mMessageDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismissMessageDialog() {
        try {
            // Before any dialog has been created mMessageDialog is null; the exception that
            // follows is caught and printed.
            if (mMessageDialog.isShowing()) {
                mMessageDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCache(String response) {
        setValue(mContext, "cache", response);
    }

    private boolean checkCache(String response) {
        String v = getValue(mContext, "cache");
        // True only when a value is stored under cache and equals response exactly; a missing
        // value gives false.
        if (v != null) {
            if (response.compareTo(v) == 0) {
                return true;
            }
        }
        return false;
    }

    public static String getHttp(String url) {
        String res = null;
        BufferedReader br = null;
        Log.d(TAG, "gethttp " + url);
        try {
            URL rssurl = new URL(url);
            // Lines are decoded as UTF-8 and joined without separators, so a body with lines a and
            // b returns ab; on any failure null is returned.
            br = new BufferedReader(new InputStreamReader(rssurl.openStream(), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String buf;
            while ((buf = br.readLine()) != null) {
                sb.append(buf);
            }
            res = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally runs on both success and failure; a close error is ignored so it
            // cannot replace the result.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return res;
    }

    public Bitmap http2bitmap(Context context, String path) throws Exception {
        byte[] w = http2data(path);
        // Fetch errors propagate from http2data; the bytes are then decoded as an image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(w, 0, w.length);
        return bitmap;
    }

    public static byte[] http2data(String path) throws Exception {
        byte[] buffer = new byte[1024];
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet dataGet = new HttpGet(path);
            HttpResponse response = client.execute(dataGet);
            in = response.getEntity().getContent();
            out = new ByteArrayOutputStream();
            int size;
            // Copies in 1024-byte chunks until read reports the end of the stream.
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            out.close();
            in.close();
            // Abort is called only after the whole body has been read, so it cannot cut the
            // transfer short.
            dataGet.abort();
            return out.toByteArray();
        } catch (Exception e) {
            // On failure the streams are closed with close errors ignored, and the original
            // exception is rethrown to the caller.
            try {
                if (in != null) { in.close(); }
                if (out != null) { out.close(); }
            } catch (Exception e2) {
            }
            throw e;
        }
    }

    public ArrayList<String> http2line(String path) throws Exception {
        ArrayList<String> ret = new ArrayList<String>();
        InputStream in = null;
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet dataGet = new HttpGet(path);
            HttpResponse response = client.execute(dataGet);
            in = response.getEntity().getContent();
            // Uses the platform default charset, unlike getHttp, and keeps each line as its own
            // element without terminators.
            BufferedReader buf = new BufferedReader(new InputStreamReader(in));
            String sbuf;
            while ((sbuf = buf.readLine()) != null) {
                ret.add(sbuf);
            }
            in.close();
            dataGet.abort();
            return ret;
        } catch (Exception e) {
            if (in != null) { in.close(); }
            throw e;
        }
    }

    public static String getValue(Context con, String string) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        // Returns null when nothing is stored under the key.
        return sp.getString(string, null);
    }

    public static void setValue(Context con, String string, String response) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(string, response);
        ed.commit();
    }

    public static boolean getBool(Context con, String string) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        // A missing key reads as false.
        return sp.getBoolean(string, false);
    }

    public static void setBool(Context con, String string, Boolean response) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(string, response);
        ed.commit();
    }

    public static String getActionName(Context ctx, String action) {
        // Looks up a string resource, named with a leading underscore, in another package's
        // namespace; an unknown name gives id 0, getString throws, and the empty string is
        // returned.
        String res = "jp.melvomex.android.ubiwacore:string/_" + action;
        int resid = ctx.getResources().getIdentifier(res, null, null);
        String s = "";
        try {
            s = ctx.getString(resid);
        } catch (Exception r) {}
        return s;
    }

    public static String buildCommandMsg(Context ctx, int action, String type, String url) {
        // Joins the resolved label, type and URL with colons, e.g. label Send and type img give
        // Send:img: followed by the URL.
        String msg = ctx.getString(action) + ":" + type + ":" + url;
        return msg;
    }

    public static Map<String, String> getQueryMap(String query) {
        // Everything after the first ? is split on &; with no ? indexOf gives -1, so the whole
        // string is parsed.
        String[] params = query.substring(query.indexOf("?") + 1).split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=")[0];
            // A parameter with no = maps to an empty string, only the text between the first and
            // second = is kept, and a repeated name keeps its last value; e.g. a?x=1&y gives x=1
            // and y empty.
            String value = param.split("=").length > 1 ? param.split("=")[1] : "";
                map.put(name, value);
        }
        return map;
    }

    public static String getMimeByFilename(Context con,String fn) {
        String result = "application/octet-stream"; int pos = fn.lastIndexOf('.');
        if (pos != -1) {
             // The text after the last dot becomes a string resource name with a _ prefix,
             // lowercased, e.g. photo.JPG looks up _jpg.
             String ext = "_" + fn.substring(pos+1);
             if (ext != null && ext.length() > 0) {
                 ext = ext.toLowerCase();
                 try {
                     int target_string_id = con.getResources().getIdentifier(ext, "string", con.getPackageName());
                     // When no resource has that name the lookup yields 0, getString throws, and
                     // the octet-stream default is returned.
                     result = con.getResources().getString(target_string_id);
                 } catch (Exception e) {
                 }
             }
         }
         return result;
    }

    public static String enc(String data) {
        return encode(data, "YOUR_ENCODE_KEY");
    }

    private static String encode(String data, String key) {

        // 入力文字列のバイト配列を取得
        String result = null;
        // Null or empty input returns null rather than an encoded string.
        if (null == data || 0 == data.length()) {
            return null;
        } else {
            byte[] src = data.getBytes();

            byte[] byteKeyArray = new byte[0];
            byte[] byteEncArray = new byte[src.length];
            // Repeats the key until it is at least as long as the input; e.g. a 5-byte input and a
            // 3-byte key grow the key array to 6 bytes, of which the first 5 are used.
            while(byteKeyArray.length < src.length) {
                byteKeyArray  = (new String(byteKeyArray) + key).getBytes();
            }

            for (int i = 0; i < src.length; i++) {
                // Each input byte is XORed with the key byte at the same position, so running the
                // same step again with the same key restores the input.
                byteEncArray[i] = (byte) (src[i] ^ byteKeyArray[i]);
            }
            // URL-safe Base64 with no line breaks keeps the output usable inside a URL or query
            // value.
            result = Base64.encodeToString(byteEncArray, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return result;
    }

    public static boolean checkNetworkMain(final Activity activity) {
        // Shows the no-network dialog by default.
        return checkNetworkMain(activity, true);
    }

    public static boolean checkNetworkMain(final Activity activity, boolean showdialog) {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // The dialog's button finishes the calling activity.
        DialogInterface.OnClickListener cfunc = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                activity.finish();

            }
        };
        // True only when an active network exists and reports connected; otherwise false, with the
        // dialog shown only when showdialog is set.
        if (ni != null) {
                if (cm.getActiveNetworkInfo().isConnected() == false) {
                    if (showdialog) {
                        Utils.messageDialog(activity, R.string.qfu_nonetwork, R.string.qfu_nonetwork_desc, cfunc);
                    }
                } else {

                    result = true;
                }

        } else if (showdialog) {
                    Utils.messageDialog(activity, R.string.qfu_nonetwork, R.string.qfu_nonetwork_desc, cfunc);


        }

        return result;
    }

    public static boolean checkAuth(Context con) {
    	boolean authorized = true;
    	// The service preference must hold an integer string; a missing or non-numeric value makes
    	// Integer.valueOf throw.
    	int val = Integer.valueOf(Utils.getValue(con,"service"));
    	switch(val){
    	case 2:
    		final SharedPreferences sp = con.getSharedPreferences("drop_box_auth", Context.MODE_PRIVATE);
    		String userKey = sp.getString("access_tokem", "");
    		String userSecret = sp.getString("access_token_secret", "");
    		// Service 2 counts as authorized only when both stored token strings in drop_box_auth
    		// are non-empty; missing entries read as empty.
    		if( userKey.equals("") || userSecret.equals("") ){
    			authorized = false;
    		}
    		break;
    	case 3:
    		// Service 3 uses the stored evernote_auth flag, which is false when absent.
    		authorized = Utils.getBool(con, "evernote_auth");
    		break;
    	}
    	// Any other service value is treated as authorized.
    	return authorized;
    }
}
