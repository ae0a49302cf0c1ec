package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;
import wellero.sanmin.view.LoginView;
import wellero.sanmin.view.MainButton;

/** The way to the bookcase as a user goes it: the start, the login, the bookcase button. */
public class BookCaseStart {

	/** Starts the app and logs in with a new account amy / secret. */
	public static MainActivity logIn(AppServer server) {
		server.addAccount("amy", "secret", "Amy");
		AppTestSupport.grantPermissions();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the login screen", () -> find(main.getWindow().getDecorView(), LoginView.class) != null);
		LoginView login = find(main.getWindow().getDecorView(), LoginView.class);
		ViewGroup form = (ViewGroup) login.getChildAt(0);
		((EditText) form.getChildAt(0)).setText("amy");
		((EditText) form.getChildAt(1)).setText("secret");
		form.getChildAt(5).performClick();
		waitFor("the login", () -> login.getVisibility() == View.GONE);
		return main;
	}

	/** The folder of the bookcase's category, where its books are kept. */
	public static File categoryFolder() {
		return new File(Config.SDCardRoot, Config.RootDirectoryPath);
	}

	/** With a trial date and a validated library, taps the bookcase button and opens the bookcase. */
	public static FliperBookCase openBookCase(MainActivity main) {
		Config.tryBookCaseDate = "2999/01/01";
		main.getSharedPreferences(Config.sharedPreferenceName, Context.MODE_PRIVATE).edit().putString("VALIDATION", "true").commit();
		List<View> buttons = new ArrayList<>();
		collect(main.getWindow().getDecorView(), MainButton.class, buttons);
		buttons.get(1).performClick();
		return Robolectric.buildActivity(FliperBookCase.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The views of this type in the tree, depth first. */
	public static <T extends View> void collect(View view, Class<T> type, List<View> list) {
		if (type.isInstance(view))
			list.add(view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, list);
	}
}
