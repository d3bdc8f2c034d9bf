/*
 * Tests MainActivity's two roles. On a plain launch it is the settings screen. As the receiver of
 * shared or viewed files, it resolves the file to a path and starts QfuService with file, newfile
 * and url extras. It also returns the link as its result and offers the status page. FilesProvider
 * lets tests register content URIs whose query parameters decide the data path a query reports and
 * the file that openFile opens. Each test builds a fresh activity through Host.main and reads what
 * it started, returned or showed from Robolectric's shadows.
 */
package jp.melvomex.android.qfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(QfuTestRunner.class)
public class MainActivityTest {
	/**
	 * A provider whose item has the data path given as its query parameter data, if any; with the
	 * query parameter nodata it has no data column. It opens the item as the file at that path.
	 */
	public static class FilesProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The nodata parameter drops the data column, so a reader of MediaStore DATA finds
			// none and has to fall back to another source.
			MatrixCursor cursor = new MatrixCursor(uri.getBooleanQueryParameter("nodata", false)
					? new String[] { MediaStore.MediaColumns.DISPLAY_NAME }
					: new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME });
			// Adding by column name skips columns the cursor lacks, so the same row code serves
			// both layouts. data is null when the URI has no data parameter.
			cursor.newRow().add(MediaStore.MediaColumns.DATA, uri.getQueryParameter("data"))
					.add(MediaStore.MediaColumns.DISPLAY_NAME, uri.getLastPathSegment());
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens whatever real file the data parameter names, so a test chooses the served
			// bytes by writing that file.
			return ParcelFileDescriptor.open(new File(uri.getQueryParameter("data")), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void settingsScreenOnFirstStart() {
		MainActivity activity = Host.main(Host.launcher()).get();
		// A fresh install defaults the service to 1, which leaves both the Dropbox and the
		// Evernote screens disabled.
		assertEquals("1", ((ListPreference) activity.findPreference("service")).getValue());
		assertFalse(activity.findPreference("dropboxscreen").isEnabled());
		assertFalse(activity.findPreference("evernotescreen").isEnabled());
		assertEquals("1.0", activity.findPreference("version").getSummary());
		// With no mail address set, the launch asks for one in a dialog.
		assertEquals(activity.getString(R.string.qfu_mailaddress),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Host.click(activity, "qa");
		Intent forum = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forum.getAction());
		assertEquals("https://groups.google.com/forum/#!forum/uploader-forum", forum.getDataString());
		// A launch alone starts no upload.
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void mailAddressOfFiveCharactersSilencesTheWarning() {
		// A five-character address is accepted, and the warning dialog does not appear.
		Utils.setValue(Host.app(), "mailaddress", "a@b.c");
		Host.main(Host.launcher());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serviceChoiceEnablesItsScreen() {
		MainActivity activity = Host.main(Host.launcher()).get();
		ListPreference service = (ListPreference) activity.findPreference("service");
		// Calling the change listener directly plays a user's choice. The value is saved, only the
		// matching screen is enabled, and that screen's summary reads not signed in.
		service.getOnPreferenceChangeListener().onPreferenceChange(service, "3");
		assertTrue(activity.findPreference("evernotescreen").isEnabled());
		assertFalse(activity.findPreference("dropboxscreen").isEnabled());
		assertEquals(activity.getString(R.string.qfu_evernote_ng), activity.findPreference("evernote").getSummary());
		assertEquals("3", Utils.getValue(activity, "service"));
		service.getOnPreferenceChangeListener().onPreferenceChange(service, "2");
		assertTrue(activity.findPreference("dropboxscreen").isEnabled());
		assertFalse(activity.findPreference("evernotescreen").isEnabled());
		assertEquals(activity.getString(R.string.qfu_dropbox_ng), activity.findPreference("dropbox").getSummary());
	}

	@Test
	public void sharedFileStartsTheUploadAndOffersItsPage() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		MainActivity activity = Host.main(Host.send(file)).get();
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(QfuService.class.getName(), service.getComponent().getClassName());
		// For a file URI the path passes through unchanged. newfile is a generated name that keeps
		// the .jpg extension, and url is the download address built from it.
		assertEquals(file.getPath(), service.getStringExtra("file"));
		String newfile = service.getStringExtra("newfile");
		assertTrue(newfile.endsWith(".jpg"));
		String url = "http://uploader.example/d/" + newfile;
		assertEquals(url, service.getStringExtra("url"));
		// The result carries the same newfile and url, so a calling app gets the link without
		// waiting for the upload.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(newfile, shadowOf(activity).getResultIntent().getStringExtra("newfile"));
		assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("url"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, offered.getAction());
		// By default the chooser offers to view the status page, which is the url plus .html.
		assertEquals(url + ".html", offered.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSettingSendsThePageLink() throws Exception {
		Utils.setBool(Host.app(), "share", true);
		MainActivity activity = Host.main(Host.send(File.createTempFile("photo", ".jpg"))).get();
		String url = shadowOf(activity).getNextStartedService().getStringExtra("url");
		Intent offered = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With share on, the page link is sent as text instead of being opened.
		assertEquals(Intent.ACTION_SEND, offered.getAction());
		assertEquals(url + ".html", offered.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void noShowOnlyReturnsTheResult() throws Exception {
		// With noShow, the activity returns the result and finishes without offering a chooser.
		Intent send = Host.send(File.createTempFile("photo", ".jpg")).putExtra("noShow", true);
		MainActivity activity = Host.main(send).get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getStringExtra("url").startsWith("http://uploader.example/d/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewedUrisResolveToAPath() throws Exception {
		// Each create registers FilesProvider under an authority: a plain one whose data column
		// gives the path, and the gallery one, whose item has no data path.
		Robolectric.buildContentProvider(FilesProvider.class).create("jp.test.files");
		Robolectric.buildContentProvider(FilesProvider.class).create("com.google.android.gallery3d.provider");
		// A file URI resolves to its path, with the space kept.
		assertEquals("/sdcard/a b.pdf", viewedPath(Uri.fromFile(new File("/sdcard/a b.pdf")), null));
		// A content URI with a data column resolves to that column's path.
		assertEquals("/sdcard/Music/song.mp3",
				viewedPath(Uri.parse("content://jp.test.files/audio/1?data=/sdcard/Music/song.mp3"), null));

		// the contacts provider serves the vCard through a file descriptor
		Robolectric.buildContentProvider(FilesProvider.class).create("com.android.contacts");
		File vcard = File.createTempFile("contact", null);
		Files.write(vcard.toPath(), "BEGIN:VCARD".getBytes());
		Uri contact = Uri.parse("content://com.android.contacts/contacts/as_vcard/1?data=" + vcard);
		String card = viewedPath(contact, null);
		// The contacts vCard has no path, so its content is copied into the app's files directory
		// as card.vcf and that copy is uploaded.
		assertEquals(new File(Host.app().getFilesDir(), "card.vcf").getPath(), card);
		assertEquals("BEGIN:VCARD", new String(Files.readAllBytes(new File(card).toPath())));

		Uri picture = Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/IMG_1.jpg");
		// The gallery item's bytes come through the content resolver's stream, and the copy is
		// named after the URI's last path segment.
		shadowOf(Host.app().getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream("jpeg".getBytes()));
		assertEquals(new File(Host.app().getFilesDir(), "IMG_1.jpg").getPath(), viewedPath(picture, null));

		// no data path: the path another app passes as the extra file
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://jp.test.files/1"))
				.putExtra("file", "/sdcard/given.txt");
		// When the data column is null, the file extra from the sender is used.
		assertEquals("/sdcard/given.txt", shadowOf(Host.main(send).get()).getNextStartedService().getStringExtra("file"));
		// a provider without a data column
		send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://jp.test.files/2?nodata=1"));
		// When the cursor has no data column at all, the same fallback applies.
		assertEquals("/sdcard/given.txt", shadowOf(Host.main(send).get()).getNextStartedService().getStringExtra("file"));
	}

	@Test
	public void sharesWithoutAStream() {
		// Without a stream, the file extra alone starts the upload.
		Intent send = new Intent(Intent.ACTION_SEND).putExtra("file", "/sdcard/given.txt");
		assertEquals("/sdcard/given.txt", shadowOf(Host.main(send).get()).getNextStartedService().getStringExtra("file"));
		MainActivity text = Host.main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).get();
		// Plain text with neither a stream nor a file extra starts nothing and cancels the result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
		assertNull(shadowOf(text).getNextStartedService());
	}

	/**
	 * Builds a VIEW intent for the URI and type and returns the file path the started service
	 * received.
	 */
	private static String viewedPath(Uri uri, String type) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
		return shadowOf(Host.main(view).get()).getNextStartedService().getStringExtra("file");
	}

	@Test
	public void forceDownloadOpensAsVCard() {
		Uri uri = Uri.parse("content://jp.test.files/contact.vcf");
		// The application/force-download type is reopened as a vCard view of the same URI instead
		// of starting an upload.
		MainActivity activity = Host.main(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/force-download")).get();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(uri, opened.getData());
		assertEquals("text/x-vcard", opened.getType());
		assertNull(shadowOf(activity).getNextStartedService());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notSignedInShowsTheDialogInstead() throws Exception {
		Utils.setValue(Host.app(), "mailaddress", "user@example.com");
		Utils.setValue(Host.app(), "service", "2");
		// Dropbox is chosen but no token pair is saved, so the share starts no upload and asks to
		// sign in instead.
		MainActivity activity = Host.main(Host.send(File.createTempFile("photo", ".jpg"))).get();
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals(activity.getString(R.string.qfu_dropbox_auth),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
