/*
 * Drives the book editor through Robolectric against a stub server, from the editor's bookcase
 * into the reader activity `Main`. Each test logs in, licenses the app, opens the bookcase, makes
 * a book from the first page layout and opens it in `Main`. It then presses toolbar buttons and
 * checks the book's folder, the reader's static `Main.controller` state and what the server
 * received. `newBook` keeps the bookcase, the reader intent and the reader controller in fields,
 * so the helpers, a reopening test and `tearDown` can reach them. The dash-separated ids given to
 * `newBook` go to `ReaderTestSupport.addButtons` before the reader is built, and `button(id)`
 * looks each one up in `GlobalSetting.toolBarButtonId`.
 */
package jalsanor.hamastars.ebook.bookcaseView;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.logIn;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static jalsanor.hamastars.ebook.bookcaseView.BookcaseSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.PicturePicker;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.GoEzB.BoardStyle.InteractiveBoardStyleObject;
import jalsanor.hamastars.ebook.GoEzB.View.BoardStyleManagementView;
import jalsanor.hamastars.ebook.GoEzB.View.LayerChangeView;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.DialogFrameObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.MaskObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.RotationImageObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.SlideshowObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.PictureObject.PictureObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.pictureScroll.PictureScrollObjectBase;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.SaveView2;
import jalsanor.hamastars.ebook.view.TextImageButton;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

/** The book editor: books made in the editor's bookcase, edited in the reader, published and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class BookEditorTest {

	private AppServer server;
	/**
	 * Set by `newBook`; the first test uses its own local bookcase instead.
	 */
	private FliperBookCase bookcase;
	/**
	 * Kept so a test can destroy the reader and build a new one on the same book.
	 */
	private Intent readerIntent;
	/**
	 * Stays null in tests that never open the reader, which is why `tearDown` checks it.
	 */
	private ActivityController<Main> reader;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServerWithAmy();
		reset();
		// A static flag turned on before any bookcase is opened, so every bookcase in these tests
		// runs its editing variant; `tearDown` clears it again.
		Config.IsGoEzB_BookCase = true;
	}

	@After
	public void tearDown() {
		// Static settings keep their values from one test to the next, so each one changed here is
		// put back.
		Config.IsGoEzB_BookCase = false;
		GlobalSetting.isLogIn = false;
		// A test may already have destroyed the reader itself, so only one still alive is taken
		// down.
		if (reader != null && !reader.get().isDestroyed())
			reader.pause().stop().destroy();
		ReaderTestSupport.close();
		server.stop();
	}

	@Test
	public void aNewBookFromALayoutOpensInEditModeAndTakesItsTitleAndAuthor() throws Exception {
		// The steps of `newBook` are done by hand here, because this test checks the layout list
		// and uses the bookcase after the reader closes.
		MainActivity main = logIn("amy", "secret");
		license(main);
		FliperBookCase bookcase = openBookcase(main);

		text(bookcase, "新增書本").performClick();
		AlertDialog layouts = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the layout list is the same entry `newBook` always picks.
		assertEquals("34", layouts.getListView().getAdapter().getItem(0));
		shadowOf(layouts).clickOnItem(0);
		Intent intent = shadowOf(bookcase).getNextStartedActivity();
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		// The target directory read right after the click is taken as the new book's folder, and
		// the `isEditBook` marker file inside it shows the book is still being edited.
		File book = new File(Config.getTargetDirectoryPath());
		assertTrue(new File(book, Config.isEditBook).exists());

		reader = Robolectric.buildActivity(Main.class, intent).setup();
		ReaderTestSupport.turnTo(0);
		assertTrue(GlobalSetting.isEditBook);
		// The new book starts with the three slices its layout supplies.
		assertEquals(3, Main.controller.ProcedureSliceList.size());
		assertEquals("amy", Main.main.indexXmlPaser.getBookDictionary().get("Author"));
		assertNotNull("the layout's title page", ReaderTestSupport.page(0).getBackground());
		// The reader is closed before the bookcase is used again; the new cover is then found by
		// matching each cover tag's `FilePath` to the book folder's absolute path.
		reader.pause().stop().destroy();

		ImageView cover = null;
		for (ImageView each : covers(bookcase))
			if (((BookXmlData) each.getTag()).FilePath.equals(book.getAbsolutePath()))
				cover = each;
		assertNotNull("the new book on the shelf", cover);
		// A long press on a cover brings up the book's menu, and item 2 of that menu opens the
		// form for the book data.
		longPress(cover);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("編輯書本資料", menu.getListView().getAdapter().getItem(2));
		shadowOf(menu).clickOnItem(2);
		List<EditText> fields = new ArrayList<>();
		// The form's text fields are taken in `collect` order: the first holds the title, the
		// second the author.
		collect(AppTestSupport.find(bookcase.filperbookcase, NewBook.class), EditText.class, fields);
		fields.get(0).setText("My Book");
		fields.get(1).setText("Amy Chen");
		text(bookcase, "選擇封面").performClick();
		// The cover button starts a chooser whose wrapped `EXTRA_INTENT` is a `GET_CONTENT`
		// request; no picture is returned, so the save that follows stores only the title and
		// author.
		Intent picker = shadowOf(bookcase).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		text(bookcase, "儲存").performClick();

		// `index.dat` is read as UTF-8 and must carry both new attributes; the shelf is then
		// checked through `waitFor` rather than at once.
		String index = new String(Files.readAllBytes(new File(book, "index.dat").toPath()), StandardCharsets.UTF_8);
		assertTrue(index, index.contains("BookName=\"My Book\"") && index.contains("Author=\"Amy Chen\""));
		waitFor("the new title on the shelf", () -> names(bookcase).contains("My Book"));

		// A plain click on the cover reopens the book still in edit mode, and the saved title
		// becomes `GlobalSetting.newBookName`.
		cover.performClick();
		reader = Robolectric.buildActivity(Main.class, shadowOf(bookcase).getNextStartedActivity()).setup();
		ReaderTestSupport.turnTo(0);
		assertTrue(GlobalSetting.isEditBook);
		assertEquals("the book's data for an upload", "My Book", GlobalSetting.newBookName);
	}

	@Test
	public void pagesAreAddedAndRemovedAndTheBookIsPublishedAndEditedAgain() throws Exception {
		newBook("103-104-110-105-22");
		// On page 0, button 104 only shows a toast and removes nothing.
		button(104).performClick();
		assertEquals("頁首無法刪除", ShadowToast.getTextOfLatestToast());
		// Button 103 adds a page after the current one, so the book grows from 3 to 4 slices.
		button(103).performClick();
		ReaderTestSupport.turnTo(1);
		assertEquals(4, Main.controller.ProcedureSliceList.size());
		// Deleting page 1 needs the confirmation dialog's positive button, after which the count
		// is back to 3.
		button(104).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ReaderTestSupport.turnTo(0);
		assertEquals(3, Main.controller.ProcedureSliceList.size());

		// Button 110 opens the board style panel; only image cells with click listeners are real
		// choices, and the first one adds a page holding an `InteractiveBoardStyleObject`.
		button(110).performClick();
		BoardStyleManagementView layouts = Main.controller.goezbController.boardStyleManagementView;
		assertEquals(View.VISIBLE, layouts.getVisibility());
		List<ImageView> cells = new ArrayList<>();
		collect(layouts, ImageView.class, cells);
		cells.removeIf(cell -> !cell.hasOnClickListeners());
		cells.get(0).performClick();
		ReaderTestSupport.turnTo(1);
		assertEquals(4, Main.controller.ProcedureSliceList.size());
		assertNotNull(AppTestSupport.find(ReaderTestSupport.page(1), InteractiveBoardStyleObject.class));

		// Button 22 opens `SaveView2`; choosing the local release and confirming writes the
		// `doneEditBook` marker and reopens the book outside edit mode.
		button(22).performClick();
		SaveView2 save = Main.controller.saveView2;
		save.localReleaseRadioButton.setChecked(true);
		ReaderTestSupport.button(save, "確定").performClick();
		File book = new File(Config.getTargetDirectoryPath());
		assertTrue(new File(book, Config.doneEditBook).exists());
		// The condition waits for both the flag and a non-null `Main.controller`, because the
		// controller is replaced when the published book reopens.
		waitFor("the published book", () -> !GlobalSetting.isEditBook && Main.controller != null);
		assertEquals(4, Main.controller.ProcedureSliceList.size());
		// The board object's `FileName` names a `.png`, but the published folder holds it under
		// `Resource/` with `.dat` instead; for example `b.png` must exist as `Resource/b.dat`.
		String board = Main.controller.ProcedureSliceList.get(1).whiteboardObjectDictionaryArray.get(0).get("FileName").toString();
		assertTrue(board, new File(book, "Resource/" + board.replace(".png", ".dat")).isFile());

		// Button 105 takes the published book back into edit mode and brings back the `isEditBook`
		// marker.
		button(105).performClick();
		waitFor("the book in edit mode again", () -> GlobalSetting.isEditBook);
		assertTrue(new File(book, Config.isEditBook).exists());
	}

	@Test
	public void objectsAreAuthoredOnAPageAndKeptInTheBook() throws Exception {
		newBook("100-101-115-116-108-107-106-20-22");
		// One coloured PNG serves for every pick, and the same bytes go to the server's drive as
		// `flower.png`, so the material library has an entry to offer.
		File picture = File.createTempFile("picked", ".png");
		TestBooks.picture(picture, TestBooks.colour(1));
		putInDrive("flower.png", Files.readAllBytes(picture.toPath()));
		ImageSection page = ReaderTestSupport.page(0);

		// Each picture tool is used the same way: press its button, tap the page, then answer the
		// picker with the request code that tool uses and one file per slot. Requests 201 and 202
		// get two files here, and the slideshow's 204 gets three.
		button(100).performClick();
		ReaderTestSupport.tap(page);
		pick(reader.get(), 201, picture, picture);
		waitFor("the 360° picture", () -> AppTestSupport.find(page, RotationImageObject.class) != null);
		button(101).performClick();
		ReaderTestSupport.tap(page);
		pick(reader.get(), 202, picture, picture);
		waitFor("the scrolling picture", () -> AppTestSupport.find(page, PictureScrollObjectBase.class) != null);
		button(115).performClick();
		ReaderTestSupport.tap(page);
		pick(reader.get(), 204, picture, picture, picture);
		waitFor("the slideshow", () -> AppTestSupport.find(page, SlideshowObject.class) != null);

		button(116).performClick();
		// The mask is drawn on the page's adjustment-point layout from (20,20) to (120,100) and
		// kept with the confirm button.
		drag(page.layoutForRectAdjustmentPoint, 20, 20, 120, 100);
		ReaderTestSupport.button(Main.controller.maskConfirmLayout, "確定").performClick();
		assertNotNull(AppTestSupport.find(page, MaskObject.class));
		button(108).performClick();
		clickFirstCell(Main.controller.goezbController.dialogFrameSelectionView);
		assertNotNull(AppTestSupport.find(page, DialogFrameObject.class));
		// Button 20 followed by a drag on the page draws the stroke that is later read back as a
		// `BrushObject`.
		button(20).performClick();
		drag(page, 30, 200, 150, 260);

		button(106).performClick();
		ReaderTestSupport.tap(page);
		waitFor("the material library", () -> ReaderTestSupport.button(Main.controller.cloudmaterialView, "flower.png") != null);
		ReaderTestSupport.button(Main.controller.cloudmaterialView, "flower.png").performClick();
		waitFor("the material on the page", () -> AppTestSupport.find(page, PictureObject.class) != null);
		PictureObject material = AppTestSupport.find(page, PictureObject.class);
		button(106).performClick();

		// Tapping a placed picture shows the layer view; moving it to the bottom gives
		// `LayerIndex` 0, and making it the background copies its `XFileName` into the page's
		// `ImageFileName`.
		ReaderTestSupport.tap(material);
		LayerChangeView layers = Main.controller.layerChangeView;
		assertEquals(View.VISIBLE, layers.getVisibility());
		ReaderTestSupport.button(layers, "移到最下層").performClick();
		assertEquals(0, Integer.parseInt(material.getAttribute().get("LayerIndex").toString()));
		ReaderTestSupport.button(layers, "設為背景").performClick();
		assertEquals(material.getXFileName(), page.sectionDictionary.get("ImageFileName"));
		button(107).performClick();
		ReaderTestSupport.tap(page);
		clickFirstCell(Main.controller.goezbController.stampSelectionView);
		List<PictureObject> pictures = new ArrayList<>();
		collect(page, PictureObject.class, pictures);
		assertTrue("the stamp", pictures.stream().anyMatch(each -> each.isStamp));

		// Saving with the default choice keeps the book; the reader is then rebuilt from the same
		// intent, so everything checked after this is read back from disk.
		button(22).performClick();
		ReaderTestSupport.button(Main.controller.saveView2, "確定").performClick();
		reader.pause().stop().destroy();
		reader = Robolectric.buildActivity(Main.class, readerIntent).setup();
		ReaderTestSupport.turnTo(0);
		List<String> kept = new ArrayList<>();
		for (Map<String, Object> object : Main.controller.ProcedureSliceList.get(0).whiteboardObjectDictionaryArray)
			kept.add(object.get("FormatterType").toString().replace("Wellero.AddIns.Whiteboard.", ""));
		// Eight matches the objects placed above: the 360° picture, the scrolling picture, the
		// slideshow, the mask, the dialog frame, the stroke, the material and the stamp.
		assertEquals(kept.toString(), 8, kept.size());
		ImageSection reopened = ReaderTestSupport.page(0);
		assertEquals("the slides read back", 3, ((List<?>) AppTestSupport.find(reopened, SlideshowObject.class).getAttribute().get("XFileNameList")).size());
		assertNotNull("the stroke read back", AppTestSupport.find(reopened, BrushObject.class));
		assertEquals(material.getXFileName(), reopened.sectionDictionary.get("ImageFileName"));
	}

	@Test
	public void theBookIsExportedAndUploadedToTheServerKeepingWhatItUses() throws Exception {
		newBook("100-22-50");
		File book = new File(Config.getTargetDirectoryPath());
		File picture = File.createTempFile("picked", ".png");
		TestBooks.picture(picture, TestBooks.colour(2));
		button(100).performClick();
		ReaderTestSupport.tap(ReaderTestSupport.page(0));
		pick(reader.get(), 201, picture, picture);
		waitFor("the 360° picture", () -> AppTestSupport.find(ReaderTestSupport.page(0), RotationImageObject.class) != null);

		// Button 50 opens the export dialog; the whole-book option writes one PNG per page.
		button(50).performClick();
		View export = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((RadioButton) text(export, "匯出全書")).setChecked(true);
		ReaderTestSupport.button(export, "匯出").performClick();
		waitFor("the export", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("匯出完成"));
		// The finished toast ends with the export folder, so the path is the toast text after that
		// prefix; pages 1 to 3 must each decode as a bitmap.
		File pages = new File(ShadowToast.getTextOfLatestToast().toString().substring("匯出完成：".length()));
		for (int i = 1; i <= 3; i++)
			assertNotNull("page " + i, BitmapFactory.decodeFile(new File(pages, "page" + i + ".png").getPath()));

		button(22).performClick();
		// With the upload option, confirming sends the book to the server, and the test waits
		// until the editor's first book there has publish data.
		Main.controller.saveView2.uploadRadioButton.setChecked(true);
		ReaderTestSupport.button(Main.controller.saveView2, "確定").performClick();
		waitFor("the book published", () -> !server.getEditorBooks("amy").isEmpty() && server.getEditorBooks("amy").get(0).published != null);
		AppServer.EditorBook uploaded = server.getEditorBooks("amy").get(0);
		assertEquals("amy", uploaded.published.get("AuthorName"));
		assertEquals("true", uploaded.published.get("tableteandroid"));
		List<String> names = new ArrayList<>();
		// The uploaded archive bytes are written to a temporary file and opened as a zip.
		// Backslashes in entry names are turned into slashes so the names compare as
		// `Resource/...` paths.
		File aio = File.createTempFile("uploaded", ".aio");
		Files.write(aio.toPath(), uploaded.aio);
		try (ZipFile zip = new ZipFile(aio)) {
			zip.stream().forEach(entry -> names.add(entry.getName().replace('\\', '/')));
		}
		assertTrue(names.toString(), names.contains("index.xml") && names.contains("Resource/TitlePage.jpg"));
		// After the upload the book reopens as published, and the title page and every picture of
		// the first object stay in the local folder.
		waitFor("the published book reopened", () -> !GlobalSetting.isEditBook && Main.controller != null && ReaderTestSupport.page(0) != null);
		assertTrue(new File(book, Config.doneEditBook).exists());
		assertTrue("the title page kept", new File(book, "Resource/TitlePage.dat").isFile());
		// Element 0 of page 0's objects is the 360° picture, whose `XFileNameList` holds maps
		// keyed by `XFileName`; each name must be both in the archive and on disk.
		List<?> pictures = (List<?>) Main.controller.ProcedureSliceList.get(0).whiteboardObjectDictionaryArray.get(0).get("XFileNameList");
		for (Object each : pictures) {
			String name = ((Map<?, ?>) each).get("XFileName").toString();
			assertTrue(name + " uploaded", names.contains("Resource/" + name));
			assertTrue(name + " kept", new File(book, "Resource/" + name).isFile());
		}
	}

	@Test
	public void anUploadTheServerRefusesPublishesNothing() throws Exception {
		newBook("22");
		// the password was changed on another device since this login
		server.addAccount("amy", "changed", "Amy Chen");
		button(22).performClick();
		Main.controller.saveView2.uploadRadioButton.setChecked(true);
		ReaderTestSupport.button(Main.controller.saveView2, "確定").performClick();
		waitFor("the refusal", () -> "上傳失敗".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// After the refusal the server holds no editor book for the account, and the local title
		// page is left where it was.
		assertTrue(server.getEditorBooks("amy").isEmpty());
		assertTrue(new File(Config.getTargetDirectoryPath(), "Resource/TitlePage.dat").isFile());
	}

	/** The app's picture picker that the reader asked for, given these files by the system's picker. */
	private static void pick(Main reader, int request, File... files) {
		// Asserts that the reader asked for a result with this request code and that its intent
		// resolves to `PicturePicker`. The picker is then built from a copy of that intent and
		// answers the system picker request it starts. The first file creates the `ClipData` and
		// each further file is added as an item, so `files` must hold at least one file. The
		// picker must finish, and its result code and intent are handed back to the reader as the
		// answer to the original request.
		ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(request, asked.requestCode);
		assertEquals(PicturePicker.class.getName(), reader.getPackageManager().resolveActivity(asked.intent, 0).activityInfo.name);
		PicturePicker picker = Robolectric.buildActivity(PicturePicker.class, new Intent(asked.intent)).setup().get();
		ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
		Intent chosen = new Intent();
		ClipData clip = ClipData.newRawUri("pictures", Uri.fromFile(files[0]));
		for (int i = 1; i < files.length; i++)
			clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
		chosen.setClipData(clip);
		shadowOf(picker).receiveResult(system.intent, android.app.Activity.RESULT_OK, chosen);
		assertTrue(picker.isFinishing());
		shadowOf(reader).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** A finger moved across the view from one point to another. */
	private static void drag(View view, int x1, int y1, int x2, int y2) {
		// Sends DOWN at the start, five MOVEs 20 ms apart along the straight line, then UP at 150
		// ms. For x going from 20 to 120, the moves fall at 40, 60, 80, 100 and 120; the `5f`
		// keeps fractional positions.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int step = 1; step <= 5; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 5f, y1 + (y2 - y1) * step / 5f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static void clickFirstCell(View panel) {
		// Only image views with click listeners count as cells, and an empty panel ends in an
		// index error.
		List<ImageView> cells = new ArrayList<>();
		collect(panel, ImageView.class, cells);
		cells.removeIf(cell -> !cell.hasOnClickListeners());
		cells.get(0).performClick();
	}

	/** Puts a file into the account's space on the server, as the user's other devices do. */
	private void putInDrive(String name, byte[] content) throws Exception {
		// Makes two POSTs, each of which must answer 200: first a form body that creates the named
		// entry, then a multipart body with boundary `b0` that carries the name field and the file
		// part. Both send `GlobalSetting.loginToken`, so this only works after a login.
		HttpURLConnection create = (HttpURLConnection) new URL(Config.HOST_URL + "api/Drive").openConnection();
		create.setRequestMethod("POST");
		create.setRequestProperty("Authorization", GlobalSetting.loginToken);
		create.setDoOutput(true);
		create.getOutputStream().write(("name=" + name).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, create.getResponseCode());
		HttpURLConnection upload = (HttpURLConnection) new URL(Config.HOST_URL + "api/Drive/upload").openConnection();
		upload.setRequestMethod("POST");
		upload.setRequestProperty("Authorization", GlobalSetting.loginToken);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		upload.setDoOutput(true);
		OutputStream out = upload.getOutputStream();
		out.write(("--b0\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n--b0\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, upload.getResponseCode());
	}

	/** Makes a new book from the first page layout in the bookcase and opens it with these toolbar buttons added. */
	private void newBook(String buttons) {
		// The buttons are added before the reader is built, so its toolbar already contains them
		// when it starts.
		MainActivity main = logIn("amy", "secret");
		license(main);
		bookcase = openBookcase(main);
		text(bookcase, "新增書本").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ReaderTestSupport.addButtons(buttons);
		readerIntent = shadowOf(bookcase).getNextStartedActivity();
		reader = Robolectric.buildActivity(Main.class, readerIntent).setup();
		ReaderTestSupport.turnTo(0);
	}

	/** The toolbar button with this id. */
	private static TextImageButton button(int id) {
		// A linear scan of the id map; the `Integer` value is unboxed for the comparison, and a
		// missing id fails the test.
		for (Map.Entry<TextImageButton, Integer> entry : GlobalSetting.toolBarButtonId.entrySet())
			if (entry.getValue() == id)
				return entry.getKey();
		throw new AssertionError("no button " + id);
	}

	private static List<String> names(FliperBookCase bookcase) {
		List<String> names = new ArrayList<>();
		for (ImageView cover : covers(bookcase))
			names.add(name(cover));
		return names;
	}

	private static TextView text(android.app.Activity activity, String text) {
		return text(activity.getWindow().getDecorView(), text);
	}

	private static TextView text(View root, String text) {
		// Only an exact match of the whole text counts, and the first view in `collect` order
		// wins.
		List<TextView> views = new ArrayList<>();
		collect(root, TextView.class, views);
		for (TextView view : views)
			if (view.getText().toString().equals(text))
				return view;
		throw new AssertionError("no " + text);
	}

	/** A finger held on the cover and let go where it was: the book's menu. */
	private static void longPress(ImageView cover) {
		// The main looper is run past the long-press timeout (plus 10 ms) while the finger is
		// down, so the long-press callback fires. UP is then sent at the same point, and the
		// looper is idled again so the menu dialog shows.
		long time = SystemClock.uptimeMillis();
		cover.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
		cover.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 50, 50, 0));
		ShadowLooper.idleMainLooper();
	}
}
