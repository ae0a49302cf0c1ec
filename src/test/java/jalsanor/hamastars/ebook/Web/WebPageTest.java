/*
 * Checks that the store page opened by WebPage hands a tapped book to the download queue, which
 * brings the book into the bookcase's category folder. A local AppServer serves the store and a
 * one-page book zipped as b1.aph; the test logs in against it and sets the store address the
 * bookcase's store button would set. Robolectric's WebView runs no script, so the test pulls the
 * first alert call out of the page's HTML and feeds its message to the WebView's chrome client
 * itself. tearDown clears the static store address and stops the server.
 */
package jalsanor.hamastars.ebook.Web;

import static jalsanor.hamastars.ebook.AppTestSupport.find;
import static jalsanor.hamastars.ebook.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.BookCaseStart;
import jalsanor.hamastars.ebook.TestBooks;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	private AppServer server;

	@After
	public void tearDown() {
		// webURL is static, so it is emptied before the next test runs.
		GlobalSetting.webURL = "";
		server.stop();
	}

	/** What the page gives its alert when the user taps a book (the web engine runs the page's script). */
	private static String alertOfTheFirstBook(String url) {
		// The page writes the alert's quotes as &#39;, and the lazy group stops at the first
		// closing quote, so only the first book's message is taken.
		Matcher matcher = Pattern.compile("alert\\(&#39;(.*?)&#39;\\)").matcher(new HttpClient(url).getResult());
		assertTrue(matcher.find());
		// Undoes the &amp; escaping: alert(&#39;a&amp;b&#39;) gives "a&b".
		return matcher.group(1).replace("&amp;", "&");
	}

	@Test
	public void theStorePageHandsABoughtBookToTheDownloadQueue() throws Exception {
		server = AppTestSupport.startServer();
		File bought = TestBooks.makeBook(Files.createTempDirectory("bought").toFile(), "Bought", 1);
		TestBooks.zip(bought, new File(server.getBooksFolder(), "b1.aph"));
		BookCaseStart.logIn(server);
		// the store of the logged-in user, as the bookcase's store button hands it over
		GlobalSetting.webURL = Config.HOST_URL + "phone.html?token=" + GlobalSetting.loginToken + "&isPhone=true";

		WebPage page = Robolectric.buildActivity(WebPage.class, new Intent().putExtra("pageControllerVersion", 1)).setup().get();
		WebView view = find(page.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(view).getLastLoadedUrl();
		// The page loads the store address unchanged, token and isPhone flag included.
		assertEquals(GlobalSetting.webURL, url);
		// JsResult's constructor needs the hidden ResultReceiver type; a proxy whose every method
		// returns null serves as the receiver, so the result's calls do nothing.
		Class<?> receiver = ReflectionHelpers.loadClass(JsResult.class.getClassLoader(), "android.webkit.JsResult$ResultReceiver");
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver,
				java.lang.reflect.Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (proxy, method, args) -> null)));
		shadowOf(view).getWebChromeClient().onJsAlert(view, url, alertOfTheFirstBook(url), result);

		// Both conditions are awaited, since the book's index.dat can exist before the queue has
		// been emptied.
		waitFor("the downloaded book", () -> new File(BookCaseStart.categoryFolder(), "b1/index.dat").isFile()
				&& DownloadQueue.downloadURLQueue.isEmpty());
		// The downloaded book's data id maps to a file id of the same name.
		assertEquals("b1", GlobalSetting.dataID2FileID.get("b1"));
	}
}
