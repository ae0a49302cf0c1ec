/*
 * Tests the pen, eraser, undo and redo, hiding, resetting, moving notes and the palette through
 * the NoteTestSupport.Notes helpers. open() loads a book, buttons() gives the toolbar buttons,
 * stroke() draws through the listed x,y points on page(), notes() finds the note views of one
 * type, and confirm() answers the dialog in front. The assertions read BrushObject attributes and
 * visibility, or the note dictionaries Main.controller keeps in ProcedureSliceList.
 */
package jalsanor.hamastars.ebook.EventFunction;

import static jalsanor.hamastars.ebook.NoteTestSupport.buttons;
import static jalsanor.hamastars.ebook.NoteTestSupport.confirm;
import static jalsanor.hamastars.ebook.NoteTestSupport.dialog;
import static jalsanor.hamastars.ebook.NoteTestSupport.findAll;
import static jalsanor.hamastars.ebook.NoteTestSupport.notes;
import static jalsanor.hamastars.ebook.NoteTestSupport.page;
import static jalsanor.hamastars.ebook.NoteTestSupport.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import jalsanor.hamastars.ebook.AppTestSupport;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.NoteTestSupport;
import jalsanor.hamastars.ebook.ReaderTestSupport;
import jalsanor.hamastars.ebook.WhiteBoardObject.AnnotationObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.BrushObject;
import jalsanor.hamastars.ebook.view.BlackTextButton;

/** The pen, the eraser, undo and redo, and what the toolbar does with all the notes of a book. */
@RunWith(RobolectricTestRunner.class)
public class DrawingToolsTest extends NoteTestSupport.Notes {

	@Test
	public void drawsErasesUndoesAndHidesNotes() throws Exception {
		open("20-21-73-74-34");
		// The first press draws in red; the second press at 627 switches the pen to blue and swaps
		// the red button for the blue one, as the assertions that follow check.
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 200, 80, 240, 150, 210);
		List<BrushObject> strokes = notes(BrushObject.class);
		assertEquals(String.valueOf(Color.RED), strokes.get(0).getAttribute().get("ForeColor").toString());
		assertEquals(String.valueOf(Color.BLUE), strokes.get(1).getAttribute().get("ForeColor").toString());
		assertEquals(View.VISIBLE, buttons().drawButton_blue.getVisibility());
		assertEquals(View.GONE, buttons().drawButton_red.getVisibility());

		buttons().eraseButton.performClick();
		// The eraser path from (5,5) to (60,60) crosses the first stroke, which starts at (10,10),
		// but not the second, which lies at y 200 to 240; after confirmation only the first is
		// hidden.
		stroke(page(), 5, 5, 60, 60);
		confirm();
		assertEquals(View.GONE, strokes.get(0).getVisibility());
		// Undo and redo toggle the same stroke object's visibility, so the view taken before the
		// erase is still the one being checked.
		buttons().preStepButton.performClick();
		assertEquals(View.VISIBLE, strokes.get(0).getVisibility());
		buttons().nextStepButton.performClick();
		assertEquals(View.GONE, strokes.get(0).getVisibility());

		// The hide button is a toggle: one press hides the notes, the next shows them again.
		buttons().hideNoteButton.performClick();
		assertEquals(View.GONE, strokes.get(1).getVisibility());
		buttons().hideNoteButton.performClick();
		assertEquals(View.VISIBLE, strokes.get(1).getVisibility());
	}

	@Test
	public void clearsTheNotesOfEveryPageWithTheNoteGroupsResetButton() throws Exception {
		open();
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		buttons().nextPageButton.performClick();
		// Waits until page 1 is shown, so the next stroke and the stroke taken at 659 belong to
		// page 1.
		ReaderTestSupport.turnTo(1);
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 100, 50, 150);
		BrushObject stroke = notes(BrushObject.class).get(0);

		buttons().noteButton.performClick();
		assertTrue(buttons().resetButton.isShown());
		buttons().resetButton.performClick();
		assertEquals("此行為會清空所有頁面的編修記錄，是否繼續?", shadowOf(dialog()).getMessage().toString());
		confirm();
		assertTrue(notes(BrushObject.class).isEmpty());
		// A null parent shows the stroke was taken out of the view tree, not just hidden.
		assertEquals(null, stroke.getParent());
		buttons().prevPageButton.performClick();
		// Page 0 is empty too, so the reset reached the page that was not on screen.
		ReaderTestSupport.turnTo(0);
		assertTrue(notes(BrushObject.class).isEmpty());
	}

	@Test
	public void movesTheNotesLeftOnAPageToAnother() throws Exception {
		open();
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		stroke(page(), 10, 200, 80, 240, 150, 210);
		buttons().noteButton.performClick();
		// The eraser removes the stroke near (10,10), leaving only the second stroke on page 0.
		buttons().eraseButton.performClick();
		stroke(page(), 5, 5, 60, 60);
		confirm();
		buttons().moveNoteButton.performClick();
		GridView pages = Main.controller.gridMenu;
		// The first grid tap picks page 0 as the source, and the second picks page 2 as the
		// target.
		pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);
		pages.performItemClick(pages.getAdapter().getView(2, null, pages), 2, 0);
		assertTrue(notes(BrushObject.class).isEmpty());
		List<HashMap<String, Object>> moved = Main.controller.ProcedureSliceList.get(2).getUserCreateObjectDictionaryArray();
		assertEquals("Wellero.AddIns.Whiteboard.BrushObjectFormatter", moved.get(0).get("FormatterType"));
		// Only the stroke left after erasing is moved, so page 2 gets a single brush entry and
		// page 0 shows none.
		assertEquals(1, moved.size());
	}

	@Test
	public void notesAreNotMovedOntoAPageThatHasNotesOfItsOwn() throws Exception {
		open();
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		buttons().nextPageButton.performClick();
		AppTestSupport.waitFor("page 2", () -> Main.controller.CurrentSlice == 1 && Main.controller.currentProcedureSlice().isLoaded);
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 100, 50, 150);
		buttons().noteButton.performClick();
		buttons().moveNoteButton.performClick();
		GridView pages = Main.controller.gridMenu;
		pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);
		// The target page 1 already has its own stroke, so the move is refused. Page 0 keeps its
		// one entry, and the page shown still has one note.
		pages.performItemClick(pages.getAdapter().getView(1, null, pages), 1, 0);
		assertEquals("目的頁不能有筆記", shadowOf(dialog()).getMessage().toString());
		assertEquals(1, Main.controller.ProcedureSliceList.get(0).getUserCreateObjectDictionaryArray().size());
		assertEquals(1, notes(BrushObject.class).size());
	}

	@Test
	public void drawsInThePaletteColourAndSizeAndMarksLinesWithANote() throws Exception {
		open();
		buttons().noteButton.performClick();
		buttons().paletteButton.performClick();
		List<View> swatches = new ArrayList<View>();
		// Only views of exactly class View that have click listeners count as swatches, which
		// leaves out the palette's other widgets.
		for (View view : findAll(Main.controller.paletteView, View.class))
			if (view.getClass() == View.class && view.hasOnClickListeners())
				swatches.add(view);
		// Swatch 11 is the one the assertion at 728 expects to give Color.BLUE.
		swatches.get(11).performClick();
		// Progress 9 gives a PixelSize of 10, as the assertion at 729 checks.
		findAll(Main.controller.paletteView, SeekBar.class).get(0).setProgress(9);
		List<BlackTextButton> ok = findAll(Main.controller.paletteView, BlackTextButton.class);
		// The last BlackTextButton in the palette is the one pressed to accept the choice.
		ok.get(ok.size() - 1).performClick();
		// Despite the button's name, the pen now draws in the palette colour and size.
		buttons().drawButton_red.performClick();
		stroke(page(), 10, 10, 50, 50, 90, 60);
		HashMap<String, Object> line = notes(BrushObject.class).get(0).getAttribute();
		assertEquals(String.valueOf(Color.BLUE), line.get("ForeColor").toString());
		assertEquals("10", line.get("PixelSize").toString());

		buttons().annotationButton.performClick();
		// A nearly level stroke, from y 300 to 302, made with the annotation tool adds one
		// AnnotationObjectV2 and shows the text input.
		stroke(page(), 20, 300, 120, 300, 200, 302);
		assertEquals(1, notes(AnnotationObjectV2.class).size());
		assertEquals(View.VISIBLE, Main.controller.annotationTextInputView.getVisibility());
	}
}
