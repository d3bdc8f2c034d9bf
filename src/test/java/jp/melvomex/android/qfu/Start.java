package jp.melvomex.android.qfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import standin.StandInServer;

/**
 * The start (see README): plays Android's part. Without -Dqfu.file it launches MainActivity as
 * the launcher does and prints the settings screen and any dialog; with -Dqfu.file=PATH it shares
 * that file with MainActivity as a share sheet does, runs the QfuService that MainActivity starts
 * and prints the notifications posted, the URL offered and the result returned.
 */
@RunWith(QfuTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StandInServer.start();
		String file = System.getProperty("qfu.file");
		if (file == null) {
			MainActivity activity = Host.main(Host.launcher()).get();
			print(activity.getPreferenceScreen(), "");
		} else {
			ShadowActivity activity = shadowOf(Host.main(Host.send(new File(file).getAbsoluteFile())).get());
			Intent service = activity.getNextStartedService();
			if (service != null) {
				for (String text : Host.runService(service)) {
					System.out.println("notification: " + text);
				}
				Intent offered = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("offered: " + offered.getAction() + " " + (offered.getData() != null
						? offered.getDataString() : offered.getStringExtra(Intent.EXTRA_TEXT)));
				System.out.println("result: " + activity.getResultCode() + " newfile="
						+ activity.getResultIntent().getStringExtra("newfile")
						+ " url=" + activity.getResultIntent().getStringExtra("url"));
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getSummary() != null ? " — " + p.getSummary() : "")
					+ (p.isEnabled() ? "" : " (disabled)"));
			if (p instanceof PreferenceGroup) {
				print((PreferenceGroup) p, indent + "  ");
			}
		}
	}
}
