package jp.melvomex.android.qfu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Plays Android's part for the tests and the start. */
final class Host {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in server, and sets a mail address and the upload service. */
	static Context prepare(String service) throws Exception {
		StandInServer.start();
		Utils.setValue(app(), "mailaddress", "user@example.com");
		Utils.setValue(app(), "service", service);
		return app();
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** What a share sheet hands over for a file. */
	static Intent send(File file) {
		return new Intent(Intent.ACTION_SEND).setType(Utils.getMimeByFilename(app(), file.getName()))
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}

	static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** The newest version of what the stand-in S3 stores under the key. */
	static StandInServer.StoredObject stored(String key) {
		List<StandInServer.StoredObject> versions = StandInServer.objects.get(key);
		return versions.get(versions.size() - 1);
	}

	static ActivityController<MainActivity> main(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Shares the file with MainActivity and returns the intent it starts QfuService with. */
	static Intent share(File file) {
		return shadowOf(main(send(file)).get()).getNextStartedService();
	}

	/**
	 * Runs QfuService with the intent as Android would, until it posts the success or failure
	 * notification; returns the texts of the notifications posted on the way.
	 */
	static List<String> runService(Intent intent) {
		Robolectric.buildService(QfuService.class, intent).create().startCommand(0, 1);
		return notificationsUntilDone();
	}

	static List<String> notificationsUntilDone() {
		List<String> texts = new ArrayList<>();
		List<String> done = List.of(app().getString(R.string.qfu_success), app().getString(R.string.qfu_failed));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		Notification last = null;
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			Notification n = shadowOf(nm).getNotification(R.string.qfu_app_name);
			if (n != last) {
				texts.add(shadowOf(n).getContentText().toString());
				last = n;
			}
			if (!texts.isEmpty() && done.contains(texts.get(texts.size() - 1))) {
				break;
			}
			assertTrue("no end of the upload", System.currentTimeMillis() < deadline);
			if (main.isIdle()) {
				sleep();
			} else {
				main.runOneTask();
			}
		}
		return texts;
	}

	/** Runs the main looper until the condition holds, while other threads work. */
	static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
