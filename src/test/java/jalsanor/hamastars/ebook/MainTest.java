package jalsanor.hamastars.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import stubs.server.AppServer;
import wellero.sanmin.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private AppServer server;
	private MainActivity app;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.startServer();
		app = ReaderTestSupport.startAndLogIn(server);
	}

	@After
	public void tearDown() {
		GlobalSetting.isLogIn = false;
		server.stop();
	}

	@Test
	public void opensTheFirstPage() throws Exception {
		File book = TestBooks.makeBook(ReaderTestSupport.bookFolder("book1"), "Book One", 5);
		ReaderTestSupport.open(app, book);
		assertEquals(0, Main.controller.CurrentSlice);
		ImageSection section = (ImageSection) Main.controller.currentProcedureSlice().motherboard.section;
		assertNotNull(section.getImage());
	}
}
