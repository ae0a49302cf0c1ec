/*
 * Checks that analytics hits reach the log only while AnalyticsApplication.isGAEnabled is set.
 * With the flag off, a screen record logs nothing under the "GAv4" tag. With it on, a screen
 * record and a login give exactly two log entries: a screenview carrying the screen name and an
 * event carrying the login action and account label.
 */
package jalsanor.hamastars.ebook.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsApplicationTest {

	@After
	public void tearDown() {
		// The flag is static and outlives the test, so it is switched off again for whatever runs
		// next in the same process.
		AnalyticsApplication.isGAEnabled = false;
	}

	@Test
	public void screensAndEventsAreSentOnlyWhenAnalyticsIsOn() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		AnalyticsApplication.activityRecord(screen, "書櫃");
		assertTrue(ShadowLog.getLogsForTag("GAv4").isEmpty());

		AnalyticsApplication.isGAEnabled = true;
		AnalyticsApplication.activityRecord(screen, "書櫃");
		AnalyticsApplication.login(screen, "amy");
		List<LogItem> hits = ShadowLog.getLogsForTag("GAv4");
		// Exactly two: one screenview from activityRecord and one event from login; the earlier
		// call made while the flag was off added nothing.
		assertEquals(2, hits.size());
		assertTrue(hits.get(0).msg.contains("&t=screenview") && hits.get(0).msg.contains("&cd=書櫃"));
		assertTrue(hits.get(1).msg.contains("&t=event") && hits.get(1).msg.contains("&ea=登入") && hits.get(1).msg.contains("&el=amy"));
	}
}
