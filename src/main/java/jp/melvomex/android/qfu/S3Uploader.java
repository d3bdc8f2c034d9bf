/*
 * Uploads a local file to Amazon S3 through one AmazonS3Client created with each instance; the
 * Context is used only to look up the upload's content type. Upload builds a single put request
 * with public-read access, reduced-redundancy storage and optional progress reporting to a
 * QfuService, then reports the outcome as a boolean instead of throwing.
 */
package jp.melvomex.android.qfu;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.StorageClass;

import java.io.File;

public class S3Uploader {
	private Context con;
    public S3Uploader(Context con) {
    	this.con = con;
    }
    private static final String TAG = "S3Uploader";
    private AmazonS3Client s3Client;
    {
    	// Instance initializer that runs before the constructor body, so every S3Uploader gets its
    	// own client built with the fixed credentials.
    	s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_KEY"));
    }

    public boolean Upload(String orgfile, final long size, String newfilename, final QfuService callback, boolean usecallbackflag) {
    	boolean success = false;
    	try{
    	// The regional endpoint is set again on every call, before the request is built and sent.
    	s3Client.setEndpoint("s3-ap-northeast-1.amazonaws.com");
    	PutObjectRequest por = new PutObjectRequest("", "" + newfilename, new File(orgfile)); 
    	ObjectMetadata newObjectMetadata = new ObjectMetadata();
        newObjectMetadata.setContentType(Utils.getMimeByFilename(con,orgfile));
        
        por.withCannedAcl(CannedAccessControlList.PublicRead)
        .withMetadata(newObjectMetadata).withStorageClass(StorageClass.ReducedRedundancy);
        if(callback != null && usecallbackflag){
	        por.setProgressListener(new ProgressListener() {  
	              int bytesTransferred = 0;
	              @Override  
	              public void progressChanged(ProgressEvent progressEvent) {  
	                bytesTransferred += progressEvent.getBytesTransfered();
	                if (progressEvent.getEventCode() == ProgressEvent.STARTED_EVENT_CODE) {   
	                	// Percent is bytes so far times 100 over the expected size, e.g. 512 of
	                	// 2048 bytes gives 25; a size of zero reports 100 instead of dividing by
	                	// zero.
	                	callback.onProgress(size == 0 ? 100 : (int) (bytesTransferred * 100 / size));
	                }  
	              }  
	            });  
        }
        s3Client.putObject(por);
        // Reached only when putObject returns normally; any exception above is printed and leaves
        // the result false.
        success = true;
    	}catch(Exception e){e.printStackTrace();}
		return success;
    }


    protected void displayAlert(String title, String message) {
        Log.i(TAG, message);
    }

    public class S3UploadProgressCallback {
        private long mSize;
        private long mTrans;

        public S3UploadProgressCallback(long size) {
            mSize = size;
        }

        public void setProgress(long trans) {
            mTrans = trans;
        }

        public int getProgress() {
            // mSize must be nonzero; e.g. 300 transferred of 1200 gives 25.
            return (int) (mTrans * 100 / mSize);
        }
    }
}
