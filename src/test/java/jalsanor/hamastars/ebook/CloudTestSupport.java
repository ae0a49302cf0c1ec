package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.ToolBar.ToolBarTest;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.view.TextImageButton;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.MainButton;

/** The way to the cloud screens as a user goes: open the bookcase or the reader; answering the dialogs they show. */
public class CloudTestSupport {

	/** Presses 個人書架 with the test's own licence (a trial date ahead, a validated install) and starts the bookcase. */
	public static ActivityController<FliperBookCase> openBookcase(MainActivity main) {
		// A trial date far ahead and VALIDATION set to true let the bookcase open.
		Config.tryBookCaseDate = "2999/12/31";
		main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("VALIDATION", "true").commit();
		List<MainButton> buttons = new ArrayList<>();
		collect(main.getWindow().getDecorView(), MainButton.class, buttons);
		buttons.get(1).performClick();
		// The controller is returned so the test can drive the bookcase's lifecycle.
		return Robolectric.buildActivity(FliperBookCase.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** A note with a picture on the given page (0-based): the note file and the picture as the reader keeps them. */
	public static void photoNote(File book, int page) throws IOException {
		// The note lives in its own folder, named by NOTE_ID, under the user-object folder.
		File note = new File(book, Config.userCreateObjectDirectoryName + "/" + NOTE_ID);
		note.mkdirs();
		// The current-note file beside that folder names the note by its id.
		Files.write(new File(note.getParentFile(), Config.currentNoteFileName).toPath(), NOTE_ID.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(note, Config.userCreateObjectDictionaryFileName + ".xml").toPath(), noteXml(page).getBytes(StandardCharsets.UTF_8));
		// The picture is kept as photo1.dat under Resource while the note names photo1.png. The
		// upload test compares these two files.
		TestBooks.picture(new File(book, Config.ResourceDirectoryPath + "/photo1.dat"), Color.GREEN);
	}

	/**
	 * This is the note's folder name and the content of the current-note file.
	 */
	public static final String NOTE_ID = "20240101090000";

	/** A saved note holding one picture, photo1.png, on the page. */
	public static String noteXml(int page) {
		// The page attribute is 0-based. The single photo object has fixed bounds, so a reloaded
		// note can be told apart only by its file name.
		return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><ProcedureSliceList><ProcedureSlice page=\"" + page
				+ "\"><UserCreateObjectList><UserCreateObject FormatterType=\"Wellero.AddIns.Whiteboard.PhotoObjectFormatter\""
				+ " XFileName=\"photo1.png\" Identifier=\"p1\" BoundaryPoint.Bounds.Location.X=\"10\" BoundaryPoint.Bounds.Location.Y=\"10\""
				+ " BoundaryPoint.Bounds.Size.Width=\"100\" BoundaryPoint.Bounds.Size.Height=\"80\" InitialTargetSize.Width=\"300\""
				+ " InitialTargetSize.Height=\"400\" LayerIndex=\"1001\"/></UserCreateObjectList></ProcedureSlice></ProcedureSliceList>";
	}

	/** Opens the book folder in the reader as the bookcase does. */
	public static ActivityController<Main> openBook(MainActivity main, File book) {
		OpenBookOperation.getSelf().startBook(main, book.getAbsolutePath());
		ActivityController<Main> reader = Robolectric.buildActivity(Main.class, shadowOf(main).getNextStartedActivity()).setup();
		// Main.controller is replaced when the reader starts, so the wait is for the new first
		// page to finish loading.
		waitFor("the first page", () -> Main.controller.currentProcedureSlice() != null && Main.controller.currentProcedureSlice().isLoaded);
		return reader;
	}

	/**
	 * Presses the reader's toolbar button with this text (the button of its group first, when it is in a sub-toolbar)
	 * and returns the screen it starts, the reader left behind it.
	 */
	public static Intent pressToolbar(ActivityController<Main> reader, String text) {
		// For a button inside a sub-toolbar, its group's button is pressed first so the button
		// becomes reachable. Group -1 is skipped, so its buttons are pressed directly.
		for (Map.Entry<TextImageButton, Integer> button : GlobalSetting.toolBarButtonId.entrySet())
			for (Map.Entry<Integer, List<Integer>> group : GlobalSetting.toolBarButtonArrays.entrySet())
				if (group.getKey() != -1 && group.getValue().contains(button.getValue()) && button.getKey().getButtonText().equals(text))
					ToolBarTest.button(group.getKey()).performClick();
		List<TextImageButton> buttons = new ArrayList<>();
		collect(reader.get().getWindow().getDecorView(), TextImageButton.class, buttons);
		// The first button whose text matches exactly is pressed. A missing one fails with an
		// index error.
		buttons.removeIf(button -> !button.getButtonText().equals(text));
		buttons.get(0).performClick();
		// peek does not consume the intent, so getNextStartedActivity below still returns it.
		waitFor("the screen of " + text, () -> shadowOf(reader.get()).peekNextStartedActivity() != null);
		// The reader is paused because the new screen comes to the front.
		reader.pause();
		return shadowOf(reader.get()).getNextStartedActivity();
	}

	/** The dialog in front once it shows (a waiting spinner is not one). */
	public static AlertDialog dialog(String what) {
		// ProgressDialog is an AlertDialog, so a spinner is left out here to wait for a real
		// question.
		waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
		// A missing message reads as "null".
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Types into the text field of the dialog in front and confirms it. */
	public static void type(String what, String text) {
		AlertDialog dialog = dialog(what);
		find(shadowOf(dialog).getView(), EditText.class).setText(text);
		answer(what, AlertDialog.BUTTON_POSITIVE);
	}

	/** The list row (or path-bar entry) that shows this name. */
	public static View row(View root, String name) {
		List<TextView> texts = new ArrayList<>();
		collect(root, TextView.class, texts);
		for (TextView text : texts) {
			if (text.getText().toString().equals(name))
				return text.getParent().getParent() instanceof LinearLayout ? (View) text.getParent().getParent().getParent() : text;
		}
		return null;
	}

	/** Presses a button of the dialog in front and forgets it, so the next dialog can be awaited. */
	public static void answer(String what, int button) {
		AlertDialog dialog = dialog(what);
		dialog.getButton(button).performClick();
		// Reset so the next dialog() call waits for a new dialog instead of returning this one.
		ShadowAlertDialog.reset();
		ShadowLooper.idleMainLooper();
	}

	/** The names in a folder, sorted. */
	public static String[] names(File folder) {
		// folder.list() is null for a path that is not a folder, and then sort throws.
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		return names;
	}

	/**
	 * The note screens of a cloud (Dropbox, Google Drive) as its note tests go through them: the folder the cloud
	 * keeps, the book with a photo note open in the reader, the upload and download screens and their file list.
	 */
	public static class NoteCloud<S extends Activity> {

		public final File folder;
		public File book;
		public ActivityController<Main> reader;
		private final Class<? extends S> uploadScreen;
		private final Class<? extends S> downloadScreen;
		/**
		 * Picks each screen's file list out of the screen, so one class serves Dropbox and Google
		 * Drive alike.
		 */
		private final Function<S, ViewGroup> list;

		public NoteCloud(String name, Class<? extends S> uploadScreen, Class<? extends S> downloadScreen, Function<S, ViewGroup> list)
				throws IOException {
			folder = Files.createTempDirectory(name).toFile();
			this.uploadScreen = uploadScreen;
			this.downloadScreen = downloadScreen;
			this.list = list;
		}

		/** Opens a book with a photo note in the reader. */
		public void openNoteBook(MainActivity main) throws IOException {
			// The book has three pages, so page 2 is the last one.
			book = TestBooks.makeBook(new File(Config.BaseTargetDirectoryPath, "b1"), "Book One", 3);
			// on the last page, which the reader has not laid out when the button is pressed
			photoNote(book, 2);
			reader = openBook(main, book);
		}

		/** Starts the screen. */
		protected S start(Class<? extends S> type, Intent intent) {
			return Robolectric.buildActivity(type, intent).setup().get();
		}

		/** Starts the screen and waits for this name in its list. */
		private S open(Class<? extends S> type, Intent intent, String name) {
			S screen = start(type, intent);
			waitForRow(screen, name);
			return screen;
		}

		public View button(S screen, int index) {
			ViewGroup base = (ViewGroup) list.apply(screen).getChildAt(0);
			// The fourth child of the list's first view holds the buttons. Index 0 uploads or
			// downloads, and index 1 makes a folder.
			return ((ViewGroup) base.getChildAt(3)).getChildAt(index);
		}

		public void waitForRow(S screen, String name) {
			waitFor(name + " in the list", () -> row(list.apply(screen), name) != null);
		}

		/** The folder Old in the cloud (made by this path, so with a sub folder if it names one), a picture and a note file in it. */
		private void oldFolder(String path) throws IOException {
			new File(folder, path).mkdirs();
			// These files always go into Old, so the path must start with Old.
			Files.write(new File(folder, "Old/old.png").toPath(), new byte[] { 1 });
			Files.write(new File(folder, "Old/userCreateObjectDictionary.xml").toPath(), "<x/>".getBytes(StandardCharsets.UTF_8));
		}

		/** Opens the folder, presses the screen's upload or download button there and confirms; the summary is left showing. */
		private void intoFolder(S screen, String name, String file, String confirmation, String summary) {
			row(list.apply(screen), name).performClick();
			waitForRow(screen, file);
			button(screen, 0).performClick();
			assertEquals(confirmation, message(dialog("the confirmation")));
			answer("the confirmation", AlertDialog.BUTTON_POSITIVE);
			assertEquals(summary, message(dialog("the summary")));
		}

		/** With the folder Old (a sub folder, a picture and a note in it) in the cloud, presses 附檔上傳. */
		public Intent attachmentsUpload() throws IOException {
			oldFolder("Old/sub");
			return pressToolbar(reader, "附檔上傳");
		}

		/** Uploads the attachments: not at the top, into Old only with its note kept; then the copy is gone. */
		public void uploadsTheAttachments(Intent upload) throws IOException {
			// The upload works on a copy named first in zipFileList, and the screen removes that
			// copy when it finishes.
			File copy = new File(upload.getStringArrayListExtra("zipFileList").get(0));
			S screen = open(uploadScreen, upload, "Old");

			// Pressed at the top level, before any folder is opened.
			button(screen, 0).performClick();
			assertEquals("不可上傳檔案至根目錄", message(dialog("the refusal")));
			// The refusal is closed with its neutral button.
			answer("the refusal", AlertDialog.BUTTON_NEUTRAL);

			intoFolder(screen, "Old", "old.png", "上傳時會將當前資料夾「Old」內的所有非筆記檔清除，是否上傳?", "成功檔案數: 1\n失敗檔案數: 0");
			// The sub folder and old.png are gone, the note is kept, and the book's photo1.dat
			// arrives as photo1.png.
			assertArrayEquals(new String[] { "photo1.png", "userCreateObjectDictionary.xml" }, names(new File(folder, "Old")));
			assertArrayEquals(Files.readAllBytes(new File(book, "Resource/photo1.dat").toPath()), Files.readAllBytes(new File(folder, "Old/photo1.png").toPath()));
			answer("the summary", AlertDialog.BUTTON_POSITIVE);
			assertTrue(screen.isFinishing());
			assertFalse(copy.exists());
		}

		/** Uploads the note into Old in place of its note, its picture kept; the note stays in the book. */
		public void uploadsTheNote() throws IOException {
			oldFolder("Old");
			Intent upload = pressToolbar(reader, "筆記上傳");
			File note = new File(upload.getStringArrayListExtra("zipFileList").get(0));
			assertEquals(new File(book, "userCreateObject/" + NOTE_ID + "/userCreateObjectDictionary.xml"), note);
			S screen = open(uploadScreen, upload, "Old");
			intoFolder(screen, "Old", "old.png", "上傳時會將當前資料夾「Old」內的筆記檔替換掉，是否上傳?", "成功檔案數: 1\n失敗檔案數: 0");
			// Only the note is replaced. old.png stays.
			assertArrayEquals(new String[] { "old.png", "userCreateObjectDictionary.xml" }, names(new File(folder, "Old")));
			assertArrayEquals(Files.readAllBytes(note.toPath()), Files.readAllBytes(new File(folder, "Old/userCreateObjectDictionary.xml").toPath()));
			assertTrue(note.exists());
		}

		/** Downloads the folder Notes (a note and its picture) into the book; the summary is left showing. */
		public S downloadsTheFolder() throws IOException {
			new File(folder, "Notes").mkdirs();
			Files.write(new File(folder, "Notes/userCreateObjectDictionary.xml").toPath(), noteXml(0).getBytes(StandardCharsets.UTF_8));
			// This picture is blue while the book's is green, so the byte comparison proves the
			// download replaced it.
			TestBooks.picture(new File(folder, "Notes/photo1.png"), 0xff0000ff);
			S screen = open(downloadScreen, pressToolbar(reader, "下載"), "Notes");
			intoFolder(screen, "Notes", "photo1.png", "現有筆記資料將會移除，並匯入「Notes」的資料，是否匯入？", "成功檔案數: 2\n失敗檔案數: 0");
			File note = new File(book, "userCreateObject/" + NOTE_ID + "/userCreateObjectDictionary.xml");
			// The downloaded note is saved under the same NOTE_ID folder, in place of the old one.
			assertEquals(noteXml(0), new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
			assertArrayEquals(Files.readAllBytes(new File(folder, "Notes/photo1.png").toPath()), Files.readAllBytes(new File(book, "Resource/photo1.dat").toPath()));
			return screen;
		}

		/** The screen has the reader reload its notes: the book opens again with the downloaded picture. */
		public void reopensWithTheNote(S screen) {
			Intent reload = shadowOf(screen).getNextStartedActivity();
			assertEquals("reloadNote", reload.getStringExtra("command"));
			// A reload makes a new controller, so the wait below compares against this one.
			Object before = Main.controller;
			reader.newIntent(reload);
			// Key "0" is page 0, the page of the downloaded note.
			waitFor("the book again", () -> Main.controller != before && Main.controller.localSaveHashtable != null
					&& Main.controller.localSaveHashtable.containsKey("0"));
			assertEquals("photo1.png", Main.controller.localSaveHashtable.get("0").get(0).get("XFileName"));
		}

		/** With a folder and a file in the cloud, makes a folder on the upload screen: none without a name, then Lesson 1. */
		public S makesLesson1() throws IOException {
			new File(folder, "Old").mkdirs();
			Files.write(new File(folder, "junk.txt").toPath(), new byte[] { 1 });
			Intent upload = pressToolbar(reader, "附檔上傳");
			S screen = open(uploadScreen, upload, "junk.txt");

			button(screen, 1).performClick();
			// The name field starts filled with the intent's folderName.
			assertEquals(upload.getStringExtra("folderName"), find(shadowOf(dialog("the folder name")).getView(), EditText.class).getText().toString());
			// An empty name makes no folder. The later listing shows only Lesson 1 added.
			type("the folder name", "");
			button(screen, 1).performClick();
			type("the folder name", "Lesson 1");
			return screen;
		}

		/** With Lesson 1 made beside Old and junk.txt, deletes those two with a long press on each. */
		public void deletesAllButLesson1(S screen) {
			// The names are sorted, so upper case comes before lower case.
			assertArrayEquals(new String[] { "Lesson 1", "Old", "junk.txt" }, names(folder));
			for (String name : new String[] { "junk.txt", "Old" }) {
				row(list.apply(screen), name).performLongClick();
				assertEquals("是否要刪除「" + name + "」?", String.valueOf(shadowOf(dialog("the deletion")).getTitle()));
				answer("the deletion", AlertDialog.BUTTON_POSITIVE);
				// Each row must be gone before the next long press, so the next dialog belongs to
				// the next name.
				waitFor(name + " gone", () -> row(list.apply(screen), name) == null);
			}
			assertArrayEquals(new String[] { "Lesson 1" }, names(folder));
		}
	}
}
