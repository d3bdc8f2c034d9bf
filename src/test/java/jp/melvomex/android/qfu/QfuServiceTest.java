/*
 * Tests QfuService's upload to the S3 service, which setUp chooses as value 1. It covers the
 * notification sequence, the stored file and its page versions, the optional mail notice,
 * failures, and the clearing of the queue. Host.runService drives the service and collects its
 * notifications. Results are read back from StandInServer: objects keeps every write of a key as a
 * version, and mails holds the notices sent.
 */
package jp.melvomex.android.qfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(QfuTestRunner.class)
public class QfuServiceTest {
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = Host.prepare("1");
	}

	@Test
	public void uploadsToS3WithTheMailNoticeAndThePage() throws Exception {
		Utils.setBool(app, "sendmail", true);
		File file = File.createTempFile("report", ".txt");
		Files.write(file.toPath(), "hello s3".getBytes());
		Intent intent = Host.share(file);
		// A full run posts exactly three notifications, in the order start, uploading, success.
		assertEquals(List.of(app.getString(R.string.qfu_start), app.getString(R.string.qfu_uploading),
				app.getString(R.string.qfu_success)), Host.runService(intent));

		String newfile = intent.getStringExtra("newfile");
		String url = intent.getStringExtra("url");
		assertArrayEquals("hello s3".getBytes(), Host.stored(newfile).body);
		assertEquals("text/plain", Host.stored(newfile).contentType);
		List<StandInServer.StoredObject> pages = StandInServer.objects.get(newfile + ".html");
		// The page is written twice: first with the uploading image, then with the download link.
		assertEquals(2, pages.size());
		assertEquals("text/html", pages.get(0).contentType);
		assertTrue(new String(pages.get(0).body).contains("uploading.png"));
		assertTrue(new String(pages.get(1).body).contains("<a href=\"" + url + "\"><img src=\"http://uploader.example/0dl.png\"/>"));

		Map<String, String> mail = mailFor(url);
		// The notice carries a fixed check value, the encoded mail address, and a deletion link
		// built from the encoded file name.
		assertEquals("qwe", mail.get("check"));
		assertEquals(Utils.enc("user@example.com"), mail.get("a"));
		assertEquals("http://www.uploader.example/del.php?url=" + Utils.enc(newfile), mail.get("del"));
	}

	@Test
	public void sendmailOffSendsNoMail() throws Exception {
		Intent intent = Host.share(File.createTempFile("report", ".txt"));
		Host.runService(intent);
		// With sendmail off, no mail refers to this upload's url.
		assertTrue(StandInServer.mails.stream().noneMatch(mail -> intent.getStringExtra("url").equals(mail.get("url"))));
	}

	@Test
	public void toastFromAWorkerThreadReturns() throws Exception {
		Utils.setBool(app, "showToast", true);
		// ToastShow called from a worker thread returns within the join timeout, and the toast
		// appears once the main looper is idled.
		Thread worker = new Thread(() -> Utils.ToastShow(app, R.string.qfu_success, Toast.LENGTH_SHORT, false, true));
		worker.setDaemon(true);
		worker.start();
		worker.join(5000);
		assertFalse(worker.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.qfu_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedUploadGivesTheErrorPage() {
		Intent intent = Host.share(new File("/nonexistent/report.txt"));
		List<String> posted = Host.runService(intent);
		assertEquals(app.getString(R.string.qfu_failed), posted.get(posted.size() - 1));
		String newfile = intent.getStringExtra("newfile");
		// A missing source stores nothing under newfile, but the page still ends with the error
		// image.
		assertNull(StandInServer.objects.get(newfile));
		assertTrue(new String(Host.stored(newfile + ".html").body).contains("error.png"));
	}

	@Test
	public void eachStatusPostsItsNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[][] statuses = { { "start", app.getString(R.string.qfu_start) },
				{ "uploading", app.getString(R.string.qfu_uploading) },
				{ "success", app.getString(R.string.qfu_success) }, { "failed", app.getString(R.string.qfu_failed) } };
		for (String[] status : statuses) {
			// Every status replaces the one notification kept under the app-name id, so only its
			// text is checked after each broadcast.
			app.sendBroadcast(new Intent(BroadcastMessage.ACTION_RESPONSE).putExtra("status", status[0])
					.putExtra("file", "report.txt"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(status[1], shadowOf(shadowOf(nm).getNotification(R.string.qfu_app_name)).getContentText());
		}
	}

	@Test
	public void deleteQueueDropsTheWaitingUploadAndLeavesTheRunningOne() throws Exception {
		File first = File.createTempFile("first", ".bin");
		Files.write(first.toPath(), "first file".getBytes());
		Intent upload = Host.share(first);
		Intent waiting = Host.share(File.createTempFile("second", ".txt"));
		Intent later = Host.share(File.createTempFile("later", ".txt"));
		// The worker looper is paused so that the start commands queue up as messages before any
		// of them runs.
		QfuService service = Robolectric.buildService(QfuService.class, upload).create().get();
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).pause();
		service.onStartCommand(upload, 0, 1);
		service.onStartCommand(waiting, 0, 2);
		// Runs only the first upload, start id 1; start id 2 stays queued.
		shadowOf(worker).runOneTask();
		// The delete request, start id 3, arrives after the waiting upload and before the later
		// one, so only the waiting upload is dropped.
		service.onStartCommand(new Intent(BroadcastMessage.DELETE_QUEUE), 0, 3);
		service.onStartCommand(later, 0, 4);
		shadowOf(worker).unPause();
		String laterPage = later.getStringExtra("newfile") + ".html";
		// The later upload's page reaching its second version shows that work queued after the
		// clear ran to the end.
		Host.await(() -> StandInServer.objects.containsKey(laterPage) && StandInServer.objects.get(laterPage).size() == 2);
		assertNull(StandInServer.objects.get(waiting.getStringExtra("newfile")));
		assertNull(StandInServer.objects.get(waiting.getStringExtra("newfile") + ".html"));
		assertArrayEquals("first file".getBytes(), Host.stored(upload.getStringExtra("newfile")).body);
		// The first upload, already running when the queue was cleared, still finishes with the
		// download image on its page.
		assertTrue(new String(Host.stored(upload.getStringExtra("newfile") + ".html").body).contains("0dl.png"));
	}

	/**
	 * Returns the mail whose url field is this upload's link, and fails the test if no such mail
	 * was sent.
	 */
	private static Map<String, String> mailFor(String url) {
		for (Map<String, String> mail : StandInServer.mails) {
			if (url.equals(mail.get("url"))) {
				return mail;
			}
		}
		throw new AssertionError("no mail for " + url);
	}
}
