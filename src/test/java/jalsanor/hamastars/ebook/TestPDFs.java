/*
 * Builds a PDF with PDFBox that has one 200 by 300 point page for each colour argument, in
 * argument order, each page filled edge to edge with its colour, and saves it to the given file
 * after creating any missing parent folders.
 */
package jalsanor.hamastars.ebook;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Makes small PDFs with PDFBox: one page for each colour, each page filled with its colour. */
public class TestPDFs {

	public static File pdf(File file, int... colours) throws IOException {
		file.getParentFile().mkdirs();
		try (PDDocument document = new PDDocument()) {
			// With no colours the loop adds nothing, and a document with no pages is saved.
			for (int colour : colours) {
				PDPage page = new PDPage(new PDRectangle(200, 300));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					// Only the low 24 bits are kept, so an alpha byte is ignored: 0xff336699 and
					// 0x336699 give the same opaque colour.
					content.setNonStrokingColor(new Color(colour & 0xffffff));
					content.addRect(0, 0, 200, 300);
					content.fill();
				}
			}
			document.save(file);
		}
		return file;
	}
}
