package jalsanor.hamastars.ebook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Makes small books in the index format the app reads (index.dat, Resource/), as folders or zip archives. As in the
 * books the app gets, the index names a resource with its real extension (Page1.png) and the file is stored as
 * Resource/Page1.dat.
 */
public class TestBooks {

	public static final int WIDTH = 300;
	public static final int HEIGHT = 400;

	/** A book folder with the given number of pages, each a plain coloured picture, and a cover. */
	public static File makeBook(File folder, String name, int pages) throws IOException {
		// An empty pageXml goes through String.format as "", so each page holds only its picture
		// section.
		return makeBook(folder, name, pages, "");
	}

	/** As makeBook, with extra XML put inside each page's ProcedureSlice element (%d is the page number). */
	public static File makeBook(File folder, String name, int pages, String pageXml) throws IOException {
		File resource = new File(folder, "Resource");
		resource.mkdirs();
		// The cover is written under a fixed name, and the index written below never names it.
		picture(new File(resource, "TitlePage.dat"), Color.rgb(40, 90, 160));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Book BookName=\"" + name
				+ "\" Author=\"Author of " + name + "\" Purpose=\"test\" Introduction=\"About " + name
				+ "\" IsBookMark=\"false\" Width=\"" + WIDTH + "\" Height=\"" + HEIGHT + "\">\n");
		// The thumbnails come before the slice list, and each slice refers to its thumbnail by the
		// same name p<i> as its identifier.
		for (int i = 1; i <= pages; i++)
			xml.append("<Thumbnail Name=\"p").append(i).append("\">").append(thumbnail(colour(i))).append("</Thumbnail>\n");
		xml.append("<ProcedureSliceList>\n");
		for (int i = 1; i <= pages; i++) {
			picture(new File(resource, "Page" + i + ".dat"), colour(i));
			// pageXml goes through String.format with the page number as its only argument, so a
			// literal % in it must be written %%.
			xml.append("<ProcedureSlice FormatterType=\"Wellero.Project.GeneralProcedureSliceFormatter\" SliceIdentifier=\"p")
					.append(i).append("\" SliceThumbnail=\"p").append(i).append("\" Description=\"Page ").append(i).append("\">\n")
					.append("<MotherBoard Bounds.Location.X=\"0\" Bounds.Location.Y=\"0\" Bounds.Size.Width=\"").append(WIDTH)
					.append("\" Bounds.Size.Height=\"").append(HEIGHT).append("\"/>\n")
					.append("<Section FormatterType=\"Wellero.AddIns.Motherboard.ImageSectionObjectFormatter\" ImageFileName=\"Page")
					.append(i).append(".png\" InitialTargetSize.Width=\"").append(WIDTH).append("\" InitialTargetSize.Height=\"")
					.append(HEIGHT).append("\"/>\n").append(String.format(pageXml, i)).append("</ProcedureSlice>\n");
		}
		xml.append("</ProcedureSliceList>\n</Book>\n");
		Files.write(new File(folder, "index.dat").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	/** Rewrites the book's index, replacing each match of the pattern (a regular expression). */
	public static File edit(File book, String pattern, String replacement) throws IOException {
		File index = new File(book, "index.dat");
		String xml = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
		// pattern is a regular expression and replacement treats $ and \ as special, as in
		// String.replaceAll.
		Files.write(index.toPath(), xml.replaceAll(pattern, replacement).getBytes(StandardCharsets.UTF_8));
		return book;
	}

	/**
	 * As makeBook, page i with the slice type types[i] ("Exam" for Wellero.Project.ExamProcedureSliceFormatter) and the
	 * extra XML pageXml[i].
	 */
	public static File makeBook(File folder, String name, String[] types, String[] pageXml) throws IOException {
		// Each page first gets the placeholder <!--page<i>-->, which the loop below swaps for
		// pageXml[i - 1]. pageXml must be at least as long as types.
		makeBook(folder, name, types.length, "<!--page%d-->");
		File index = new File(folder, "index.dat");
		String xml = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
		// These are literal replacements. The closing quote after p<i> keeps p1 from matching p10,
		// and the "-->" does the same for <!--page1--> and <!--page10-->.
		for (int i = 1; i <= types.length; i++)
			xml = xml.replace("GeneralProcedureSliceFormatter\" SliceIdentifier=\"p" + i + "\"",
					types[i - 1] + "ProcedureSliceFormatter\" SliceIdentifier=\"p" + i + "\"").replace("<!--page" + i + "-->", pageXml[i - 1]);
		Files.write(index.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	/** Zips a book folder (its content at the archive's root). */
	public static File zip(File book, File archive) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			add(out, book, "");
		}
		return archive;
	}

	private static void add(ZipOutputStream out, File file, String path) throws IOException {
		if (file.isDirectory()) {
			// Folders get no entries of their own, so an empty folder adds nothing. Entry order
			// follows listFiles.
			for (File child : file.listFiles())
				add(out, child, path + (path.isEmpty() ? "" : "/") + child.getName());
			return;
		}
		out.putNextEntry(new ZipEntry(path));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}

	/** The colour of a page's picture (pages are numbered from 1). */
	public static int colour(int page) {
		// The green level cycles every five pages: page 1 gives 100, page 4 gives 220, page 5
		// gives 60, and page 6 repeats page 1.
		return Color.rgb(200, 60 + 40 * (page % 5), 60);
	}

	/** A small picture of one colour as Base64 PNG, as the index holds a page's thumbnail. */
	private static String thumbnail(int colour) {
		// The thumbnail is a tenth of the page in each direction, 30 x 40.
		Bitmap bitmap = Bitmap.createBitmap(WIDTH / 10, HEIGHT / 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** A plain picture file of one colour, as a book's page or cover. */
	public static void picture(File file, int colour) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(colour);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
