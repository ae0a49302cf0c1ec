/*
 * Robolectric tests share a screenshot of the reader's page, whole or a marked part, to LINE or by
 * e-mail. The tests extend NoteTestSupport.Notes, which supplies app; setUp opens a two-page book
 * and turns on note mode. Each test taps the share button, chooses whole (index 0) or part (index
 * 1), then a target in socialShareChoiceView (0 LINE, 1 e-mail), and inspects the next activity
 * the reader starts. screenshot checks the content URI and its read grant, then decodes the saved
 * picture.
 */
package jalsanor.hamastars.ebook.SocialShare;

import static jalsanor.hamastars.ebook.NoteTestSupport.buttons;
import static jalsanor.hamastars.ebook.NoteTestSupport.findAll;
import static jalsanor.hamastars.ebook.NoteTestSupport.page;
import static jalsanor.hamastars.ebook.NoteTestSupport.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.NoteTestSupport;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/** A screenshot of the page, whole or a part of it, shared to LINE or by e-mail through the outside app. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotShareTest extends NoteTestSupport.Notes {

	/**
	 * Kept so a test can push a configuration change into the reader.
	 */
	private ActivityController<Main> reader;

	@Before
	public void setUp() throws Exception {
		NoteTestSupport.toolbar(null);
		reader = ReaderTestSupport.open(app, TestBooks.makeBook(ReaderTestSupport.bookFolder("share"), "Share", 2));
		buttons().noteButton.performClick();
	}

	@Test
	public void sharesTheWholePageByEmailWithAMessage() throws Exception {
		buttons().shareScreenshotToSocialNetworkButton.performClick();
		// Index 0 takes the whole page; the message is typed into the first text field before
		// e-mail, the second target, is chosen.
		findAll(Main.controller.screenshotChoiceLayout, BlackTextButton.class).get(0).performClick();
		findAll(Main.controller.inputSharedMessageLayout, EditText.class).get(0).setText("Look at this");
		findAll(Main.controller.socialShareChoiceView, BlackTextButton.class).get(1).performClick();

		// The e-mail goes through a chooser, so the send intent is found wrapped in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(Main.main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Checked with startsWith, so the text may go on after the typed message.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Look at this"));
		Bitmap shot = screenshot(mail);
		// A whole-page shot has exactly the page's size.
		assertEquals(page().getWidth(), shot.getWidth());
		assertEquals(page().getHeight(), shot.getHeight());
	}

	@Test
	public void sharesAPartOfThePageToLine() throws Exception {
		// LINE counts as present once its package is installed in the shadow package manager; the
		// last test runs without it.
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(app.getPackageManager()).installPackage(line);
		buttons().shareScreenshotToSocialNetworkButton.performClick();
		findAll(Main.controller.screenshotChoiceLayout, BlackTextButton.class).get(1).performClick();
		// The marked points run from (20, 30) to (120, 130), a 100 by 100 box, which is the shot
		// size asserted below.
		stroke(page(), 20, 30, 80, 90, 120, 130, 120, 130);
		// The confirm bar shows once a part is marked.
		assertEquals(View.VISIBLE, Main.controller.subScreenshotConfirmLayout.getVisibility());
		findAll(Main.controller.subScreenshotConfirmLayout, BlackTextButton.class).get(0).performClick();
		assertEquals(View.VISIBLE, Main.controller.socialShareChoiceView.getVisibility());
		findAll(Main.controller.socialShareChoiceView, BlackTextButton.class).get(0).performClick();

		Intent share = shadowOf(Main.main).getNextStartedActivity();
		// The share intent names LINE's package directly, with no chooser.
		assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
		Bitmap shot = screenshot(share);
		assertEquals(100, shot.getWidth());
		assertEquals(100, shot.getHeight());
	}

	/** The user marks a part near the right edge, turns the device sideways (the page narrows) and shares to LINE: LINE gets a shot that fits the page. */
	@Test
	public void sharesAPartNearTheEdgeToLineAfterTheDeviceTurns() throws Exception {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(app.getPackageManager()).installPackage(line);
		buttons().shareScreenshotToSocialNetworkButton.performClick();
		findAll(Main.controller.screenshotChoiceLayout, BlackTextButton.class).get(1).performClick();
		// The marked box spans (200, 30) to (300, 130), near the right edge.
		stroke(page(), 200, 30, 250, 80, 300, 130, 300, 130);
		// The switch to landscape is applied to the reader, and the main looper is idled so the
		// new layout runs; the page then ends before x 300, so the box overruns it.
		RuntimeEnvironment.setQualifiers("+land");
		reader.configurationChange(app.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page().getWidth() < 300);
		findAll(Main.controller.subScreenshotConfirmLayout, BlackTextButton.class).get(0).performClick();
		findAll(Main.controller.socialShareChoiceView, BlackTextButton.class).get(0).performClick();

		Intent share = shadowOf(Main.main).getNextStartedActivity();
		assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
		Bitmap shot = screenshot(share);
		// The shot must fit inside the page from its top-left corner (200, 30): a page 280 wide,
		// for example, allows a shot at most 80 wide.
		assertTrue(200 + shot.getWidth() <= page().getWidth() && 30 + shot.getHeight() <= page().getHeight());
	}

	@Test
	public void withoutLineTheUserIsAskedToInstallIt() throws Exception {
		buttons().shareScreenshotToSocialNetworkButton.performClick();
		findAll(Main.controller.screenshotChoiceLayout, BlackTextButton.class).get(0).performClick();
		findAll(Main.controller.socialShareChoiceView, BlackTextButton.class).get(0).performClick();
		// With LINE not installed, no activity starts and a toast asks the user to install it.
		assertNull(shadowOf(Main.main).getNextStartedActivity());
		assertEquals("請先安裝Line", ShadowToast.getTextOfLatestToast());
	}

	/** The picture the outside app is given, through the app's FileProvider, which it may read. */
	private Bitmap screenshot(Intent intent) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The picture is handed out as a content URI under the app's provider authority, and the
		// intent grants read permission on it.
		assertEquals("content://jalsanor.hamastars.provider/external_files/Sanmin/Screenshot.png", uri.toString());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The test reads the same file straight from Config.SDCardRoot rather than through the
		// URI.
		return BitmapFactory.decodeFile(new File(Config.SDCardRoot, "Screenshot.png").getPath());
	}
}
