/*
 * Drives the reader's note tools the way a user would, through toolbar clicks, touches sent to the
 * page and answers to the app's dialogs, then reads back the notes they create through their
 * attribute maps. Each test opens a new book through the inherited open helpers, which set the
 * toolbar first. Camera, gallery and video picks are answered by taking the intent the activity
 * started for a result from its Robolectric shadow and feeding a result back. Positions and sizes
 * are compared through number, which accepts integer or decimal text.
 */
package jalsanor.hamastars.ebook.EventFunction;

import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.NoteTestSupport.buttons;
import static jalsanor.hamastars.ebook.NoteTestSupport.choose;
import static jalsanor.hamastars.ebook.NoteTestSupport.confirm;
import static jalsanor.hamastars.ebook.NoteTestSupport.dialog;
import static jalsanor.hamastars.ebook.NoteTestSupport.findAll;
import static jalsanor.hamastars.ebook.NoteTestSupport.longPress;
import static jalsanor.hamastars.ebook.NoteTestSupport.notes;
import static jalsanor.hamastars.ebook.NoteTestSupport.page;
import static jalsanor.hamastars.ebook.NoteTestSupport.pinch;
import static jalsanor.hamastars.ebook.NoteTestSupport.stroke;
import static jalsanor.hamastars.ebook.NoteTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.NoteTestSupport;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.WhiteBoardObject.AudioMemoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.EditTextObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.HyperLinkObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyDrawView;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.WhiteBoardObject.Sticky.StickyObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.photo.PhotoObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.websearch.WebSearchObject;
import jalsanor.hamastars.ebook.view.BlackTextButton;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/** Notes put on a page with the toolbar: stickies, links, web searches, pictures and voice memos. */
@RunWith(RobolectricTestRunner.class)
public class NoteObjectsTest extends NoteTestSupport.Notes {

	@Test
	public void addsStickiesAHyperlinkAndAWebSearchMarker() throws Exception {
		// The ids are appended to the fixed prefix "-1:2-3-6-5-" to form both the student and the
		// teacher toolbar order, so only these tools are offered.
		open("18-19-109-30-21");
		buttons().pasteButton.performClick();
		tap(page(), 100, 100);
		// The tap just made, with the paste tool chosen, must have left exactly this sticky as the
		// first one on the page.
		StickyObject drawn = notes(StickyObject.class).get(0);
		// With four numbers, stroke sends a DOWN at (20, 60) and an UP at (60, 90) with no MOVE
		// between them. That should record exactly one path in the sticky's drawing.
		stroke(findAll(drawn, StickyDrawView.class).get(0), 20, 60, 60, 90);
		assertEquals(1, ((List<?>) drawn.getAttribute().get("StickyDraw.IntegerPathList")).size());
		buttons().eraseButton.performClick();
		// The eraser line runs from (5, 5) to (100, 100), ending on the point where the sticky was
		// tapped in.
		stroke(page(), 5, 5, 100, 100);
		confirm();
		// The erased sticky stays in the page's note list and is only hidden, which is why it can
		// still be read here.
		assertEquals(View.GONE, drawn.getVisibility());
		buttons().textboxButton.performClick();
		tap(page(), 200, 250);
		// The text sticky is at index 1 because the erased sticky still holds index 0.
		assertEquals("stickyText", notes(StickyObject.class).get(1).getAttribute().get("StickyViewType"));

		buttons().addHyperlinkButton.performClick();
		tap(page(), 50, 250);
		AlertDialog linkDialog = dialog();
		// In the link dialog the first field takes the shown name and the second takes the
		// address.
		List<EditText> fields = findAll(linkDialog.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("Example");
		fields.get(1).setText("https://example.com/a");
		confirm(linkDialog);
		assertEquals("https://example.com/a", notes(HyperLinkObject.class).get(0).getAttribute().get("PathUrl"));

		buttons().webSearchButton.performClick();
		tap(page(), 50, 300);
		// The web search dialog is a view kept by the controller, not an AlertDialog, so dialog()
		// and confirm() cannot reach it.
		View searchDialog = Main.controller.webSearchDialogView;
		findAll(searchDialog, EditText.class).get(0).setText("cats");
		List<Button> searchButtons = findAll(searchDialog, Button.class);
		// The last Button in that view is taken as the one that submits the search.
		searchButtons.get(searchButtons.size() - 1).performClick();
		assertEquals("https://www.google.com/search?q=cats", notes(WebSearchObject.class).get(0).getAttribute().get("SearchUrl"));
		// Once the marker is placed, the touch state must fall back to none, so later taps are not
		// taken as new markers.
		assertEquals(GlobalSetting.CurrentTouchState.none, Main.controller.currentTouchState);
		// Holding a finger on the marker opens a dialog for a new keyword. Confirming it must
		// rebuild the search address from that keyword.
		longPress(notes(WebSearchObject.class).get(0), 10, 10);
		AlertDialog keyDialog = dialog();
		findAll(keyDialog.getWindow().getDecorView(), EditText.class).get(0).setText("dogs");
		confirm(keyDialog);
		assertEquals("https://www.google.com/search?q=dogs", notes(WebSearchObject.class).get(0).getAttribute().get("SearchUrl"));
	}

	@Test
	public void addsACameraPhotoAndAGalleryPictureThenMovesAndResizesThem() throws Exception {
		open();
		buttons().insertButton.performClick();
		buttons().takenPictureButton.performClick();
		// The camera is never launched. The intent the app started for a result is taken from the
		// shadow activity.
		IntentForResult camera = shadowOf(Main.main).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		// A green picture is written to the path the app reserved for the camera's output, and
		// then a success with no data is delivered.
		TestBooks.picture(new File(Main.controller.externalPicturePath), Color.GREEN);
		shadowOf(Main.main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor("the photo", () -> notes(PhotoObject.class).size() == 1);

		buttons().importPictureButton.performClick();
		tap(page(), 60, 80);
		// Choosing this entry in the source dialog makes the app start its picker for a result.
		choose("媒體庫");
		IntentForResult pick = shadowOf(Main.main).getNextStartedActivityForResult();
		File picked = File.createTempFile("picked", ".png");
		TestBooks.picture(picked, Color.YELLOW);
		// A gallery result carries the picked file's URI in the intent's data.
		shadowOf(Main.main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor("the picture", () -> notes(PhotoObject.class).size() == 2);

		PhotoObject photo = notes(PhotoObject.class).get(0);
		// The attributes are copied before the photo is moved, so the later checks compare against
		// the values it was placed with.
		HashMap<String, Object> placed = new HashMap<String, Object>(photo.getAttribute());
		// DOWN at (10, 10), one MOVE and an UP at (40, 30): the drag is 30 right and 20 down, so X
		// must grow by 30 and Y by 20.
		stroke(photo, 10, 10, 40, 30, 40, 30);
		assertEquals(number(placed, "BoundaryPoint.Bounds.Location.X") + 30, number(photo.getAttribute(), "BoundaryPoint.Bounds.Location.X"));
		assertEquals(number(placed, "BoundaryPoint.Bounds.Location.Y") + 20, number(photo.getAttribute(), "BoundaryPoint.Bounds.Location.Y"));
		// The two fingers start 40 pixels apart and end 60 apart, a spread of 20, so the photo
		// must come out wider than it was placed.
		pinch(photo, 60, 80, 40, 60);
		assertTrue(number(photo.getAttribute(), "BoundaryPoint.Bounds.Size.Width") > number(placed, "BoundaryPoint.Bounds.Size.Width"));
	}

	@Test
	public void recordsAVoiceMemoAndInsertsAVideo() throws Exception {
		open();
		buttons().insertButton.performClick();
		buttons().mediaRecordingButton.performClick();
		List<BlackTextButton> recorder = findAll(Main.controller.musicRecordingLayout, BlackTextButton.class);
		// The first button of the recording layout is clicked twice. After that pair, exactly one
		// audio memo must be on the page.
		recorder.get(0).performClick();
		recorder.get(0).performClick();
		assertEquals(1, notes(AudioMemoObject.class).size());

		buttons().insertFileButton.performClick();
		// Two dialogs follow one another: one picks the kind of file to insert, the next picks
		// where it comes from.
		choose("插入影片");
		choose("媒體庫");
		IntentForResult pick = shadowOf(Main.main).getNextStartedActivityForResult();
		assertEquals("video/*", pick.intent.getType());
		File video = File.createTempFile("video", ".mp4");
		// The file holds only eight bytes. The test checks no more than that a video note appears
		// once the pick returns.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		shadowOf(Main.main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		waitFor("the video", () -> notes(VideoObjectV3.class).size() == 1);
	}

	@Test
	public void writesInATextBoxDrawnOnAPageOfABookBeingMade() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("made"), "Made", 2);
		// An empty file named Config.isEditBook in the book folder marks this as a book being made
		// when the reader opens it.
		new File(book, Config.isEditBook).createNewFile();
		ReaderTestSupport.open(app, book);
		buttons().insertButton.performClick();
		buttons().textboxButton.performClick();
		// DOWN at (20, 20), MOVEs at (80, 60) and (150, 100), and UP at (150, 100). The box spans
		// x 20 to 150, which is the width of 130 checked below.
		stroke(page(), 20, 20, 80, 60, 150, 100, 150, 100);
		// The new box is taken as the last of all whiteboard objects on the page.
		EditTextObject box = (EditTextObject) page().whiteBoardObjectList.get(page().whiteBoardObjectList.size() - 1);
		findAll(box, EditText.class).get(0).setText("Chapter one");
		assertEquals("Chapter one", box.getAttribute().get("Text"));
		assertEquals(130, box.getAttribute().get("BoundaryPoint.Bounds.Size.Width"));
	}

	@Test
	public void aLinkMustBeAWebAddressAndACancelledPhotoLeavesNothing() throws Exception {
		open("109-33");
		buttons().addHyperlinkButton.performClick();
		tap(page(), 50, 250);
		AlertDialog linkDialog = dialog();
		// Only the address is filled in, and it has no scheme, so the app must refuse it.
		findAll(linkDialog.getWindow().getDecorView(), EditText.class).get(1).setText("example.com");
		confirm(linkDialog);
		// Refusing the link shows a newer dialog with this message, and no link note is added.
		assertEquals("網址開頭請輸入http://或https://", shadowOf(dialog()).getMessage().toString());
		assertTrue(notes(HyperLinkObject.class).isEmpty());

		buttons().takenPictureButton.performClick();
		IntentForResult camera = shadowOf(Main.main).getNextStartedActivityForResult();
		File reserved = new File(Main.controller.externalPicturePath);
		// A file is created at the camera's output path before the cancellation, so the check
		// below can show that the app removes it.
		reserved.createNewFile();
		shadowOf(Main.main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		// This condition is already true when checked. The call only lets the app run what the
		// cancelled result queued.
		waitFor("the app", () -> true);
		assertTrue(!reserved.exists() && notes(PhotoObject.class).isEmpty());
	}

	/**
	 * Goes through text and parses it as a double, so an attribute held as "30" or "30.0" both
	 * give 30. Any fraction is dropped, and a missing key fails with a NullPointerException.
	 */
	private static int number(HashMap<String, Object> attributes, String key) {
		return (int) Double.parseDouble(attributes.get(key).toString());
	}
}
