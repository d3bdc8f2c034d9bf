/*
 * Runs queued uploads on IntentService's worker thread, one request at a time. onStartCommand
 * broadcasts a "start" status as soon as each request arrives, or clears the queue for
 * DELETE_QUEUE, before IntentService later calls onHandleIntent. onHandleIntent copies the extras
 * into fields shared by the helpers, and uploadFile picks an uploader from the "service"
 * preference. Each uploader puts a placeholder HTML page at the new name plus ".html", may call
 * the mail endpoint, uploads the file, then rewrites the page with the result or an error.
 * Progress and outcome go out as ACTION_RESPONSE broadcasts with status "uploading", "success" or
 * "failed".
 */
package jp.melvomex.android.qfu;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class QfuService extends IntentService  {
    private static final String UPLOADING = "";
	/**
	 * Used both as the displayed name and as a sentinel URL that createInterstitialPage matches to
	 * choose the error image.
	 */
	private static final String ERROR = "error";
	/**
	 * Set per request in onHandleIntent and read by the helpers on the same worker thread; they
	 * hold only the request currently being processed.
	 */
	private volatile String  mOrgfile;
	private volatile String  mNewfile;
	private volatile String  mDownloadurl;
    private String mOrgfilename;
	private String mTargetUrl;
 
    public QfuService() {
        super("QfuService");
    }
     
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        String action = intent.getAction();
        if (action != null && action.equals(BroadcastMessage.DELETE_QUEUE)) {
            clearQueue(startId);
        } else {
        	Intent i = new Intent();
        	i.setAction(BroadcastMessage.ACTION_RESPONSE);
        	i.putExtra("status", "start");
			// Only the base name of the path is broadcast for display.
			i.putExtra("file", new File(intent.getExtras().getString("file")).getName());
			i.putExtra("newfile", intent.getExtras().getString("newfile"));
			i.putExtra("url", intent.getExtras().getString("url"));
			i.putExtra("id", startId);
			sendBroadcast(i);
        }
        // The superclass queues the intent for onHandleIntent; without this call no upload would
        // run.
        return super.onStartCommand(intent, flags, startId);
    }
     
	@Override
	protected void onHandleIntent(Intent intent) {
		mOrgfile = intent.getExtras().getString("file");
		mOrgfilename = new File(mOrgfile).getName();
		mNewfile = intent.getExtras().getString("newfile");
		mDownloadurl = intent.getExtras().getString("url");
		if (uploadFile(this)){
			onSuccess();
		}else{
			onFailed();
		}
       
	}

	/**
	 * Public so the uploaders, which receive this service, can report progress; p travels as the
	 * "progress" extra.
	 */
	public void onProgress(int p){
		Intent i = new Intent(BroadcastMessage.ACTION_RESPONSE);
		i.putExtra("status", "uploading");
		i.putExtra("file",mOrgfilename);
		i.putExtra("progress",p);
		sendBroadcast(i);
	}

	private void onSuccess() {
		Intent i = new Intent();
		i.setAction(BroadcastMessage.ACTION_RESPONSE);
		i.putExtra("status", "success");
		i.putExtra("file", mOrgfilename);
		i.putExtra("url", mDownloadurl);
		sendBroadcast(i);
		
	}
	private void onFailed() {
		Intent i = new Intent();
		i.setAction(BroadcastMessage.ACTION_RESPONSE);
		i.putExtra("status", "failed");
		// Unlike the success broadcast, this carries the full path rather than the base name.
		i.putExtra("file", mOrgfile);
		sendBroadcast(i);

	}
	
	
	private boolean uploadFile(QfuService qfuService) {
		boolean ret = false; 
		// File.length() returns 0 for a missing file, so size may be 0.
		long size = new File(mOrgfile).length();

		// 1 selects S3Uploader, 2 DropboxUploader and 3 EvernoteUploader; any other value leaves
		// ret false, so onFailed is broadcast.
		int service = Integer.valueOf(Utils.getValue(getApplicationContext(), "service"));
		switch(service){
		case 1:
			ret=uploadFileByS3(qfuService, size);
			break;
		case 2:
			ret=uploadFileByDropBox(qfuService, size);
			break;
		case 3:
			ret=uploadFileByEvernote(qfuService, size);
			break;
		default:
		}
		
		return ret;
	}

	
	private boolean uploadFileByS3(QfuService qfuService, long size) {
		// The placeholder page goes up first, so the URL MainActivity already shared shows an
		// "uploading" page with a reload link; the empty targeturl selects that branch.
		createInterstitialPage(mOrgfile, mNewfile, "Uploading...","");
		// first sendmail
		sendmail(mDownloadurl, mNewfile);
		
		S3Uploader s3u = new S3Uploader(this);
		// On success the page links to mDownloadurl, the same URL MainActivity returned to its
		// caller.
		boolean ret = s3u.Upload(mOrgfile, size, mNewfile, this, true);
		if (ret ) {
			createInterstitialPage(mOrgfile, mNewfile, mNewfile,  mDownloadurl);
		}else{
			createInterstitialPage(mOrgfile, mNewfile, ERROR, ERROR);
		}
		return ret;
	}


	private boolean uploadFileByDropBox(QfuService qfuService, long size) {
		DropboxUploader db = new DropboxUploader(this);
		// If the API cannot be set up, the method returns before any page or mail request is made.
		if (! db.setupApi()){
			return false;
		}
		createInterstitialPage(mOrgfile, mNewfile, "Uploading...","");
		sendmail(mDownloadurl, mNewfile);

		 
		// The returned string is shown as the new name on the page, while db.publicUrl becomes the
		// link.
		String r = db.Upload(mOrgfile, size, this, true);
		if (r != "")
			mTargetUrl = db.publicUrl;
		boolean ret =  (r != null && r != "");

		// upload the page a second time with the result
		if (ret ) {
			createInterstitialPage(mOrgfile, mNewfile, r, mTargetUrl);
		}else{
			createInterstitialPage(mOrgfile, mNewfile, ERROR, ERROR);
		}
		return ret;
	}
	

	private boolean uploadFileByEvernote(QfuService qfuService, long size) {
		EvernoteUploader en = new EvernoteUploader(this);
		// Without a logged-in session nothing is uploaded: no page and no mail request.
		if (! en.mSession.isLoggedIn()){
			return false;
		}
		createInterstitialPage(mOrgfile, mNewfile, "Uploading...","");
		sendmail(mDownloadurl, mNewfile);
		mTargetUrl  = en.Upload(mOrgfile, size, this, true);
		boolean ret =  (mTargetUrl != "");
		
		// upload the page a second time with the result
		if (ret ) {
			// The page shows the original file name and links to the URL the uploader returned.
			createInterstitialPage(mOrgfile, mNewfile, mOrgfilename,  mTargetUrl);
		}else{
			createInterstitialPage(mOrgfile, mNewfile, ERROR, ERROR);
		}
		return ret;
	}

	/**
	 * Calls the mail endpoint only when the "sendmail" preference is on and Utils.enc returns a
	 * non-null address. The query carries the encoded download URL, a delete URL built from the
	 * new file's base name, and "&a=" plus the address. When mail is off, mailaddress keeps the ""
	 * literal and no request is made.
	 */
	private void sendmail(String url, String newfilename) {
		final String TARGETURL = "http://www.uploader.example/mail.php?check=qwe&url=";
		String delfile="http://www.uploader.example/del.php?url="+Utils.enc(new File(newfilename).getName());
		String madr = Utils.getValue(getApplicationContext(), "mailaddress");
		Boolean sendmail = Utils.getBool(getApplicationContext(), "sendmail");
		String mailaddress = "";
		if (sendmail){
			mailaddress = Utils.enc(madr);
			if (mailaddress != null){
				mailaddress="&a="+mailaddress;
			}else{
				mailaddress="";
			}
		}
		if (mailaddress!=""){
			String tplurl = TARGETURL+Uri.encode(mDownloadurl)+"&del="+Uri.encode(delfile)+mailaddress;
			Utils.getHttp(tplurl);
		}
	}

	/**
	 * Fills the page template and uploads it via S3Uploader as newFileName plus ".html", with no
	 * progress target. Names are HTML-escaped, and any exception is only printed, so a page
	 * failure never changes the upload's result.
	 */
	private void createInterstitialPage(String orgFileName,String newFileName, String generatedFilename,String targeturl) {
		String tpl ="<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"><title>Quick File Uploader</title><style type=\"text/css\">body{font-family:Helvetica,Arial,'ヒラギノ角ゴ Pro W3','メイリオ','ＭＳ Ｐゴシック',sans-serif;}.main{width:100%;text-align:center;}.main div{width:80%;margin:0 auto;}</style><script type=\"text/javascript\">var _gaq=_gaq||[];_gaq.push(['_setAccount','UA-XXXXXXXX-1']);_gaq.push(['_trackPageview']);(function(){var ga=document.createElement('script');ga.type='text/javascript';ga.async=true;ga.src=('https:'==document.location.protocol?'https://ssl':'http://www')+'.google-analytics.com/ga.js';var s=document.getElementsByTagName('script')[0];s.parentNode.insertBefore(ga,s);})();</script><script type=\"text/javascript\">var _gaq = _gaq || [];_gaq.push(['_setAccount', 'UA-YYYYYYYY-1']);_gaq.push(['_setDomainName', 'uploader.example']);_gaq.push(['_trackPageview']);(function() { var ga = document.createElement('script'); ga.type = 'text/javascript'; ga.async = true;ga.src = ('https:' == document.location.protocol ? 'https://ssl' : 'http://www') + '.google-analytics.com/ga.js';var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(ga, s);})();</script></head><body><div class=\"main\"><a href=\"http://www.uploader.example/\"><img src=\"###LOGO###\"/></a><p>###ORGFILE###</p><p>###NEWFILE###</p><a href=\"###NEWFILEURL###\"><img src=\"###DOWNLOADBUTTON###\"/></a><p><a href=\"https://play.google.com/store/apps/details?id=jp.melvomex.android.ubiwa.dtmf\"><img src=\"http://www.apps.example/img/android.png\"></a></p><hr><!-- AMoAd Zone: [WEB_ユーティリティ_全面フッター__ユーティリティ_APP_PUBLISHER ] --><div class=\"ad_frame sid_YOUR_AMOAD_SID container_div color_#0000CC-#444444-#FFFFFF-#0000FF-#009900 sp fit\"></div><hr></div><script src='http://j.amoad.com/js/aa.js' type='text/javascript' charset='utf-8'></script></body></html>";
		tpl=tpl.replace("###LOGO###", "http://uploader.example/icon.png");
		tpl=tpl.replace("###ORGFILE###", "Orignal : "+TextUtils.htmlEncode(new File(orgFileName).getName()));
		// String.valueOf turns a null name into the text "null" instead of throwing.
		tpl=tpl.replace("###NEWFILE###", "New : "+   TextUtils.htmlEncode(String.valueOf(generatedFilename)));
		if (targeturl.equals("")){
			// The replacement closes the href and adds an attribute, producing href="#"
			// onClick="location.reload();" so a tap reloads while the upload runs.
			tpl = tpl.replace("###NEWFILEURL###", "#\" onClick=\"location.reload();").replace("###DOWNLOADBUTTON###", "http://uploader.example/uploading.png");
		}else if (targeturl.equals(ERROR)){
			tpl = tpl.replace("###NEWFILEURL###", "#").replace("###DOWNLOADBUTTON###", "http://uploader.example/error.png");
		}else{
			tpl=tpl.replace("###NEWFILEURL###", TextUtils.htmlEncode(targeturl)).replace("###DOWNLOADBUTTON###", "http://uploader.example/0dl.png");
		}
		try {
			File tempFile = File.createTempFile("tmp", ".html");
			String path = tempFile.getPath(); 
			OutputStream os = new FileOutputStream(tempFile);
			os.write(tpl.getBytes());
			os.close();
			S3Uploader s3u = new S3Uploader(this);
			s3u.Upload(path, tpl.length(), newFileName+".html", null, false);
		} catch (Exception e) {
			e.printStackTrace();
		} 

	}

}
