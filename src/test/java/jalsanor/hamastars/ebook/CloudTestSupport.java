package jalsanor.hamastars.ebook;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.bookcaseView.FliperBookCase;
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

	/** The dialog in front once it shows. */
	public static AlertDialog dialog(String what) {
		waitFor(what, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog in front and forgets it, so the next dialog can be awaited. */
	public static void answer(String what, int button) {
		AlertDialog dialog = dialog(what);
		dialog.getButton(button).performClick();
		ShadowAlertDialog.reset();
		ShadowLooper.idleMainLooper();
	}

	public static <T extends View> void collect(View view, Class<T> type, List<T> list) {
		if (type.isInstance(view))
			list.add(type.cast(view));
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, list);
	}
}
