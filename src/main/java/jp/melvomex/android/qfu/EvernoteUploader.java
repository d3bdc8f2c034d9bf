package jp.melvomex.android.qfu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evernote.client.conn.ApplicationInfo;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.util.EDAMUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Creates one note per uploaded file and returns its public share URL; it relies on the login that
 * EvernoteAuthActivity stored in the default preferences.
 */
public class EvernoteUploader  {
  private static final String TAG = "EvernoteAuth";
  
  // The path where this applications temporary files are created
  private static final String APP_DATA_PATH = "/Android/data/com.evernote.android.sample/temp/";
  
  private static final String APP_NAME = "quickfileuploader";
  private static final String APP_VERSION = "1.0";

  // Use "sandbox.evernote.com" for your test/development work
  private static final String EVERNOTE_HOST = "sandbox.evernote.com";
    
  

  private static final int SELECT_IMAGE = 1;


  /** XML prefix for a note */
  private static final String NOTE_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		  "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
		  "<en-note>";
  
  /** XML suffix for a note */
  private static final String NOTE_SUFFIX = "</en-note>";
   
  // The session object from the Evernote SDK
  public EvernoteSession mSession;
  private Context mContext;
  
  
  
  /**
   * The session is built once here, from whatever auth data is stored at construction time.
   */
  EvernoteUploader(Context context){
	  mContext = context;
	  setupSession();
  }
  
  public boolean isLoggedIn(){
	  return mSession.isLoggedIn();
  }
  
  private void setupSession() {
	    ApplicationInfo info = new ApplicationInfo(
	      "YOUR_CONSUMER_KEY", 
	      "YOUR_CONSUMER_SECRET", 
	      EVERNOTE_HOST,
	      APP_NAME, 
	      APP_VERSION);
	    mSession = new EvernoteSession(info, getPreferencesForAuthData(), getTempDir());
	  }
  
  private SharedPreferences getPreferencesForAuthData() {
	    return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
  private File getTempDir() {
	    return new File(Environment.getExternalStorageDirectory(), APP_DATA_PATH);
	  }
  
  
  public String Upload(String path, long size, QfuService callback, boolean usecallback){
	    File file = new File(path);
	    String filepath = file.getAbsolutePath();
	    String fileName = file.getName();
	    String mimeType = Utils.getMimeByFilename(mContext, path);
		// The dropbox_folder setting doubles as the note's tag, so changing it affects both
		// uploaders.
		String tagName = Utils.getValue(mContext, mContext.getString(R.string.dropbox_folder));
		return saveImage(filepath, fileName, mimeType, tagName);
  }
  
  
  

  /**
   * Save the image to a new note, and then store the note in Evernote
   * @param filePath The location of the stored image
   * @param fileName The name of the stored image
   * @param mimeType The mime type of the stored image
   * @param tagName The string representing a tag to be added to the note that will be created
   * @return the public share URL of the created note, or an empty string on failure
   */
  public String saveImage(String filePath, String fileName, String mimeType, String tagName) {
	// Stays empty unless every step through sharing succeeds; any failure is logged and swallowed,
	// so callers only see the empty string.
	String url = "";
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(filePath));
      //Resource holds the data of the image as well as other info.
      FileData
      	data = new FileData(EDAMUtil.hash(is), new File(filePath));
      is.close();
      Resource resource = new Resource();
      resource.setData(data);
      resource.setMime(mimeType);
      
      Note note = new Note();
      /*
       * Hook up the tag. No check is made for duplication of the tag name here.
       */
      note.addToTagNames(tagName); 
      
      note.setTitle(fileName);    
      //Add the new Resource to the note's resources
      note.addToResources(resource);
      
      //To display the Resource as part of the note's content, include an <en-media> tag in the note's ENML content
      //The en-media tag identifies the corresponding Resource using the MD5 hash.
      String hash = EDAMUtil.bytesToHex(resource.getData().getBodyHash());
      /*
       * The content of an Evernote note is represented using Evernote Markup Language
       * (ENML).
       */
      String content = NOTE_PREFIX + "<p>This note was uploaded from Quick File Upload.</p>" + "<en-media type=\"" + mimeType + "\" hash=\"" + hash + "\"/>"+ NOTE_SUFFIX;
      note.setContent(content);
      
      // Finally, send the new note to Evernote using the createNote method
      // The new Note object that is returned will contain server-generated
      // attributes such as the new note's unique GUID.
      NoteStore.Client ns = mSession.createNoteStore();
      String at = mSession.getAuthToken();
      // The note is created first because sharing needs the GUID the server assigns.
      Note res = ns.createNote(at, note);
      String noteGuid = res.getGuid();
      
      String shareKey = ns.shareNote(at, noteGuid);
      // The stored webApiUrlPrefix must end with a slash, because "sh/" is appended directly,
      // giving prefix + "sh/" + guid + "/" + shareKey.
      url = Utils.getValue(mContext, "webApiUrlPrefix")
          + "sh/" + noteGuid + "/" + shareKey;

      
    }  catch (Throwable t) {
      Log.e(TAG, "evernote error", t);
    }
    
    return url;
  }
}
