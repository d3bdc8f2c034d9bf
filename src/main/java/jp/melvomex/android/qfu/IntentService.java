package jp.melvomex.android.qfu;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Queues each start intent and hands it to onHandleIntent on one worker thread, one at a time;
 * the service stops when the queue is empty. clearQueue drops the intents still waiting.
 */
public abstract class IntentService extends Service {
	private final String mName;
	private volatile Looper mServiceLooper;
	private volatile Handler mServiceHandler;
	private volatile int mClearedStartId;

	public IntentService(String name) {
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper) {
			@Override
			public void handleMessage(Message msg) {
				// intents queued up to a cleared start id are dropped unhandled
				if (msg.arg1 > mClearedStartId) {
					onHandleIntent((Intent) msg.obj);
				}
				stopSelf(msg.arg1);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceHandler.sendMessage(mServiceHandler.obtainMessage(0, startId, 0, intent));
		return START_NOT_STICKY;
	}

	/**
	 * Drops every intent still waiting whose start id is startId or lower.
	 */
	protected void clearQueue(int startId) {
		mClearedStartId = startId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
