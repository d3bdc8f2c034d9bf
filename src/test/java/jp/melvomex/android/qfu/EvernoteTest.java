/*
 * Tests the Evernote path: signing in through the settings item and the OAuth browser step, then
 * uploading a shared file as a note. setUp starts the test server and picks service value 3.
 * signIn walks the whole exchange and returns the settings screen for further checks. The upload
 * tests read the created notes and share keys from StandInServer to rebuild the expected link.
 */
package jp.melvomex.android.qfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(QfuTestRunner.class)
public class EvernoteTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare("3");
	}

	/** Signs in through the settings screen's Evernote item. */
	private ActivityController<MainActivity> signIn() {
		ActivityController<MainActivity> main = Host.main(Host.launcher());
		Host.click(main.get(), "evernote");
		Intent auth = shadowOf(main.get()).getNextStartedActivity();
		// The auth activity requests the temporary token on a background task, so the test runs
		// the main looper until the browser intent appears.
		ActivityController<EvernoteAuthActivity> controller = Robolectric.buildActivity(EvernoteAuthActivity.class, auth).setup();
		Host.await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertTrue(browser.getDataString().startsWith("https://www.evernote.com/OAuth.action?oauth_token="));
		// The pause and resume play the return from the browser. The activity finishes only once
		// the exchange is done, which the test waits for.
		controller.pause().resume();
		Host.await(() -> controller.get().isFinishing());
		return main;
	}

	@Test
	public void signInStoresTheSession() {
		ActivityController<MainActivity> main = signIn();
		assertTrue(Utils.getBool(app, "evernote_auth"));
		// The saved web API prefix is the base from which the shared-note link is built.
		assertEquals("https://www.evernote.com/shard/s1/", Utils.getValue(app, "webApiUrlPrefix"));
		main.pause().resume();
		assertEquals(app.getString(R.string.qfu_evernote_ok), main.get().findPreference("evernote").getSummary());
	}

	@Test
	public void uploadSharesANote() throws Exception {
		signIn();
		File file = File.createTempFile("scan", ".pdf");
		Files.write(file.toPath(), "%PDF".getBytes());
		Intent intent = Host.share(file);
		List<String> posted = Host.runService(intent);
		assertEquals(app.getString(R.string.qfu_success), posted.get(posted.size() - 1));
		Note note = null;
		// Finds the note by its title, which is the file's name; if several match, the last one
		// wins.
		for (Note n : StandInServer.notes.values()) {
			if (n.getTitle().equals(file.getName())) {
				note = n;
			}
		}
		Resource resource = note.getResources().get(0);
		assertArrayEquals("%PDF".getBytes(), resource.getData().getBody());
		assertEquals("application/pdf", resource.getMime());
		// The note carries exactly one tag: the upload folder name with its leading slash.
		assertEquals(List.of("/QuickFileUploader"), note.getTagNames());
		// The shared link joins the web API prefix, sh, the note's GUID and the share key the
		// server issued for that note.
		String url = "https://www.evernote.com/shard/s1/sh/" + note.getGuid() + "/" + StandInServer.shareKeys.get(note.getGuid());
		String page = new String(Host.stored(intent.getStringExtra("newfile") + ".html").body);
		assertTrue(page.contains("<a href=\"" + url + "\">"));
	}

	@Test
	public void answerParameterWithoutAValue() {
		// A parameter without = maps to the empty string rather than being left out.
		Map<String, String> answer = Utils.getQueryMap("oauth_token=t&oauth_callback_confirmed");
		assertEquals("t", answer.get("oauth_token"));
		assertEquals("", answer.get("oauth_callback_confirmed"));
	}

	@Test
	public void notSignedInFailsTheUpload() throws Exception {
		// The flag says signed in, but no token is stored, so the upload fails before writing any
		// status page.
		Utils.setBool(app, "evernote_auth", true);
		Intent intent = Host.share(File.createTempFile("scan", ".pdf"));
		List<String> posted = Host.runService(intent);
		assertEquals(app.getString(R.string.qfu_failed), posted.get(posted.size() - 1));
		assertNull(StandInServer.objects.get(intent.getStringExtra("newfile") + ".html"));
	}

	@Test
	public void noteStoreErrorGivesTheErrorPage() throws Exception {
		signIn();
		// Replacing the stored token after sign-in makes the note store refuse the calls, and the
		// run ends on the error page.
		Utils.setValue(app, "evernote_token", "refused");
		Intent intent = Host.share(File.createTempFile("scan", ".pdf"));
		List<String> posted = Host.runService(intent);
		assertEquals(app.getString(R.string.qfu_failed), posted.get(posted.size() - 1));
		assertTrue(new String(Host.stored(intent.getStringExtra("newfile") + ".html").body).contains("error.png"));
	}
}
