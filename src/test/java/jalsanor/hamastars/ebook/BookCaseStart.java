package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.collect;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.content.Context;
import android.view.View;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.MainButton;

/** The way to the bookcase as a user goes it: the start, the login, the bookcase button. */
public class BookCaseStart {

	/** Starts the app and logs in with a new account amy / secret. */
	public static MainActivity logIn(AppServer server) {
		server.addAccount("amy", "secret", "Amy");
		AppTestSupport.grantPermissions();
		return AppTestSupport.logIn("amy", "secret");
	}

	/** The folder of the bookcase's category, where its books are kept. */
	public static File categoryFolder() {
		return new File(Config.SDCardRoot, Config.RootDirectoryPath);
	}

	/** With a trial date and a validated library, taps the bookcase button and opens the bookcase. */
	public static FliperBookCase openBookCase(MainActivity main) {
		// A trial date far ahead and VALIDATION set to true let the bookcase open without a
		// licence check failing.
		Config.tryBookCaseDate = "2999/01/01";
		// commit writes the value before the click reads it.
		main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("VALIDATION", "true").commit();
		List<View> buttons = new ArrayList<>();
		collect(main.getWindow().getDecorView(), MainButton.class, buttons);
		// The bookcase button is the second MainButton, found by its order in the tree.
		buttons.get(1).performClick();
		// Robolectric only records the started intent, so the bookcase is built from it here.
		return Robolectric.buildActivity(FliperBookCase.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}
}
