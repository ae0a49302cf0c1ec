package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import jalsanor.hamastars.ebook.bookcaseView.OpenBookOperation;
import jalsanor.hamastars.ebook.view.TextImageButton;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;
import wellero.sanmin.view.MainButton;

/** The way to the cloud screens as a user goes: log in, open the bookcase; answering the dialogs they show. */
public class CloudTestSupport {

	/** Starts the app and logs in. */
	public static MainActivity logIn(String account, String password) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the login screen", () -> find(main.getWindow().getDecorView(), LoginView.class) != null);
		LoginView login = find(main.getWindow().getDecorView(), LoginView.class);
		ViewGroup form = (ViewGroup) login.getChildAt(0);
		((EditText) form.getChildAt(0)).setText(account);
		((EditText) form.getChildAt(1)).setText(password);
		form.getChildAt(5).performClick();
		waitFor("the login", () -> login.getVisibility() == View.GONE);
		return main;
	}

	/** Presses 個人書架 with the test's own licence (a trial date ahead, a validated install) and starts the bookcase. */
	public static ActivityController<FliperBookCase> openBookcase(MainActivity main) {
		Config.tryBookCaseDate = "2999/12/31";
		main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("VALIDATION", "true").commit();
		List<MainButton> buttons = new ArrayList<>();
		collect(main.getWindow().getDecorView(), MainButton.class, buttons);
		buttons.get(1).performClick();
		return Robolectric.buildActivity(FliperBookCase.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** A note with a picture on the given page (0-based): the note file and the picture as the reader keeps them. */
	public static void photoNote(File book, int page) throws IOException {
		File note = new File(book, Config.userCreateObjectDirectoryName + "/" + NOTE_ID);
		note.mkdirs();
		Files.write(new File(note.getParentFile(), Config.currentNoteFileName).toPath(), NOTE_ID.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(note, Config.userCreateObjectDictionaryFileName + ".xml").toPath(), noteXml(page).getBytes(StandardCharsets.UTF_8));
		TestBooks.picture(new File(book, Config.ResourceDirectoryPath + "/photo1.dat"), Color.GREEN);
	}

	public static final String NOTE_ID = "20240101090000";

	/** A saved note holding one picture, photo1.png, on the page. */
	public static String noteXml(int page) {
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
		waitFor("the first page", () -> Main.controller.currentProcedureSlice() != null && Main.controller.currentProcedureSlice().isLoaded);
		return reader;
	}

	/** Presses the reader's toolbar button with this text and returns the screen it starts, the reader left behind it. */
	public static Intent pressToolbar(ActivityController<Main> reader, String text) {
		List<TextImageButton> buttons = new ArrayList<>();
		collect(reader.get().getWindow().getDecorView(), TextImageButton.class, buttons);
		buttons.removeIf(button -> !button.getButtonText().equals(text));
		buttons.get(0).performClick();
		waitFor("the screen of " + text, () -> shadowOf(reader.get()).peekNextStartedActivity() != null);
		reader.pause();
		return shadowOf(reader.get()).getNextStartedActivity();
	}

	/** The dialog in front once it shows (a waiting spinner is not one). */
	public static AlertDialog dialog(String what) {
		waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog dialog) {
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
		ShadowAlertDialog.reset();
		ShadowLooper.idleMainLooper();
	}

	/** The names in a folder, sorted. */
	public static String[] names(File folder) {
		String[] names = folder.list();
		java.util.Arrays.sort(names);
		return names;
	}

	public static <T extends View> void collect(View view, Class<T> type, List<T> list) {
		if (type.isInstance(view))
			list.add(type.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, list);
	}
}
