/*
 * Tests the Dropbox path end to end: signing in from the settings screen, uploading a shared file
 * into the configured folder, and two kinds of failure. setUp starts the test server and selects
 * service value 2, the one that enables the Dropbox screen. Most tests sign in by building
 * DropBoxAuthActivity, whose finished sign-in writes the token pair. They then share a file
 * through MainActivity and run QfuService until its last notification. Uploaded files land under
 * the directory named by the dropbox.root system property, and status pages are read back from
 * StandInServer.objects.
 */
package jp.melvomex.android.qfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;

@RunWith(QfuTestRunner.class)
public class DropboxTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare("2");
	}

	@Test
	public void signInSavesTheTokenPair() {
		ActivityController<MainActivity> main = Host.main(Host.launcher());
		// Before sign-in, the Dropbox item shows the not-signed-in summary.
		assertEquals(app.getString(R.string.qfu_dropbox_ng), main.get().findPreference("dropbox").getSummary());
		Host.click(main.get(), "dropbox");
		Intent auth = shadowOf(main.get()).getNextStartedActivity();
		// setup runs onCreate and onResume. Because the sign-in succeeds at once here, onResume
		// saves the pair and finishes.
		assertTrue(Robolectric.buildActivity(DropBoxAuthActivity.class, auth).setup().get().isFinishing());
		SharedPreferences pair = app.getSharedPreferences("drop_box_auth", Context.MODE_PRIVATE);
		assertFalse(pair.getString("access_tokem", "").isEmpty());
		assertFalse(pair.getString("access_token_secret", "").isEmpty());
		// The summary is recomputed on resume, so a pause and resume pick up the saved pair.
		main.pause().resume();
		assertEquals(app.getString(R.string.qfu_dropbox_ok), main.get().findPreference("dropbox").getSummary());
	}

	@Test
	public void uploadStoresTheFileInTheFolderAndLinksIt() throws Exception {
		Robolectric.buildActivity(DropBoxAuthActivity.class).setup();
		File file = File.createTempFile("notes", ".txt");
		Files.write(file.toPath(), "hello dropbox".getBytes());
		Intent intent = Host.share(file);
		List<String> posted = Host.runService(intent);
		// runService stops at success or failure, so only the last notification is checked.
		assertEquals(app.getString(R.string.qfu_success), posted.get(posted.size() - 1));
		File stored = new File(System.getProperty("dropbox.root"), "QuickFileUploader/" + file.getName());
		assertArrayEquals("hello dropbox".getBytes(), Files.readAllBytes(stored.toPath()));
		String page = new String(Host.stored(intent.getStringExtra("newfile") + ".html").body);
		// The page's link points at the uploaded file's own location, which here is its file URI
		// under dropbox.root.
		assertTrue(page.contains("<a href=\"" + stored.toURI() + "\">"));
		Intent progress = null;
		// Keeps the last broadcast whose status is uploading; its progress must have reached 100.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			progress = "uploading".equals(sent.getStringExtra("status")) ? sent : progress;
		}
		assertEquals(100, progress.getIntExtra("progress", -1));
	}

	@Test
	public void unreadableFileFailsTheUpload() throws Exception {
		Robolectric.buildActivity(DropBoxAuthActivity.class).setup();
		// A path that cannot be read still gets a status page, which now shows the error image.
		Intent intent = Host.share(new File("/nonexistent/notes.txt"));
		List<String> posted = Host.runService(intent);
		assertEquals(app.getString(R.string.qfu_failed), posted.get(posted.size() - 1));
		assertTrue(new String(Host.stored(intent.getStringExtra("newfile") + ".html").body).contains("error.png"));
	}

	@Test
	public void folderWithTrailingSlash() throws Exception {
		Robolectric.buildActivity(DropBoxAuthActivity.class).setup();
		// A folder given with both a leading and a trailing slash still stores the file at box/
		// plus the file name.
		Utils.setValue(app, app.getString(R.string.dropbox_folder), "/box/");
		File file = File.createTempFile("notes", ".txt");
		Host.runService(Host.share(file));
		assertTrue(new File(System.getProperty("dropbox.root"), "box/" + file.getName()).isFile());
	}

	@Test
	public void refusedPairFailsTheUpload() throws Exception {
		// With a pair the server refuses, the upload fails before any status page is written, so
		// the page key has no entry.
		app.getSharedPreferences("drop_box_auth", Context.MODE_PRIVATE).edit()
				.putString("access_tokem", "key").putString("access_token_secret", "secret").commit();
		Intent intent = Host.share(File.createTempFile("notes", ".txt"));
		List<String> posted = Host.runService(intent);
		assertEquals(app.getString(R.string.qfu_failed), posted.get(posted.size() - 1));
		assertNull(StandInServer.objects.get(intent.getStringExtra("newfile") + ".html"));
	}
}
