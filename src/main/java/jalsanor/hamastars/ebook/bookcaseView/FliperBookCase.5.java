package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import javax.xml.parsers.SAXParser;
import org.xml.sax.SAXException;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.GoEzB.Controller.IndexCreator;
import jalsanor.hamastars.ebook.Loader.BookListXml;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.SaxXmlParser;
import jalsanor.hamastars.ebook.Loader.SaxXmlParserConference;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class FliperBookCase extends Activity
{
	public Context activity;

	private ViewFlipper flipper;
	private ViewFlipper flipperDetail;

	public int categoryState;

	File RootDirectory;

	public ArrayList<BookCache.BookXmlData> XmlList;

	public ArrayList<BookCache.BookXmlData> XmlListBack;

	public static BookListXml bookList;

	File file[];

	SAXParser SaxParser;
	SaxXmlParser saxHandler;
	SaxXmlParserConference saxConferenceHandler;

	private ImageView normalButton;
	private ImageView detailButton;

	private ImageView preConferenceButton;
	private ImageView conferenceButton;

	public void createBook(String layoutID)
	{
		DebugMessage.functionLog("FliperBookCase", "createBook");
		// The nanoTime suffix gives each new book its own folder name, so an existing book is
		// never overwritten.
		String BookDirectory = "create" + System.nanoTime();
		BookDirectory = Config.SDCardRoot + File.separator + Config.RootDirectoryPath + File.separator + BookDirectory;

		File bookRatio34sample = new File(BookDirectory + File.separator + Config.ResourceDirectoryPath);
		if (bookRatio34sample.exists() == false)
			bookRatio34sample.mkdirs();

		// The EmptyBook and isEditBook marker files are empty; only their presence counts. A
		// failure to create one is logged and creation goes on.
		File BookNameTempFile = new File(BookDirectory + File.separator + Config.EmptyBook);
		if (BookNameTempFile.exists() == false)
		{
			try
			{
				BookNameTempFile.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("FliperBookCase", e.toString());
			}
		}

		File BookNameTempFile2 = new File(BookDirectory + File.separator + Config.isEditBook);
		if (BookNameTempFile2.exists() == false)
		{
			try
			{
				BookNameTempFile2.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("FliperBookCase", e.toString());
			}
		}

		GlobalSetting.newBookName = "";
		GlobalSetting.newBookAuthor = GlobalSetting.Account;
		GlobalSetting.newBookPurpose = "";
		GlobalSetting.newBookIntroduction = "";
		String SDCardRoot = BookDirectory;
		// Must run before copyEmptyBook, which calls IndexCreator.saveIndexXML and may depend on
		// the target path set here.
		Config.setTargetDirectoryPath(SDCardRoot);

		copyEmptyBook(BookDirectory, layoutID);

		((FliperBookCase) activity).loadBookList();
		((FliperBookCase) activity).reFreshAllBook();

		// The new book is looked up by its folder path after the list reload. If it is not found,
		// Main is started with no "bookID" extra.
		SellingBookData sellingData = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, BookDirectory);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (sellingData != null)
			bundle.putInt("bookID", sellingData.getBookID());

		intent.putExtras(bundle);
		intent.setClass(this, Main.class);
		startActivity(intent);
	}

	private void copyEmptyBook(String BookDirectory, String layoutID)
	{
		IndexCreator.saveIndexXML(null);

		try
		{
			String titleSource = "emptybook/" + layoutID + "/01.jpg";
			String innerSource = "emptybook/" + layoutID + "/02.jpg";
			String lastSource = "emptybook/" + layoutID + "/03.jpg";

			String titleTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "TitlePage.dat";
			copyFile(titleSource, titleTarget);
			String homeTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "HomePage.dat";
			// The title image is used for both the title page and the home page.
			copyFile(titleSource, homeTarget);
			String innerTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "InnerPage.dat";
			copyFile(innerSource, innerTarget);
			String LastTarget = BookDirectory + File.separator + Config.ResourceDirectoryPath + File.separator + "EndPage.dat";
			copyFile(lastSource, LastTarget);
		}
		catch (Exception e)
		{
			Log.e("FliperBookCase", "copyEmptyBook = " + e.getMessage());
		}
	}

	/**
	 * Streams are closed only on success, so an exception during the copy leaves them open.
	 */
	private void copyFile(String assetPath, String Outpath) throws IOException
	{
		InputStream myInput;
		OutputStream myOutput;
		myInput = this.getAssets().open(assetPath);
		myOutput = new FileOutputStream(Outpath);
		byte[] b = new byte[1024];
		int length = myInput.read(b);
		while (length != -1)
		{
			myOutput.write(b, 0, length);
			length = myInput.read(b);
		}
		myInput.close();
		myOutput.flush();
		myOutput.close();
	}

	public void setConferenceView()
	{
		// State 0 lights the "pre" button; any other value lights the "now" button.
		if (GlobalSetting.conferenceBookCaseState == 0)
		{
			conferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("now_data_off.png")));
			preConferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("pre_data_on.png")));
		}
		else
		{
			conferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("now_data_on.png")));
			preConferenceButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("pre_data_off.png")));
		}
	}

	private void startFliperBookCaseActivity()
	{
		Intent intent = new Intent();
		intent.setClass(activity, FliperBookCase.class);
		activity.startActivity(intent);
		((Activity) activity).finish();
	}

	public void setCategoryView()
	{
		Log.d("FliperBookCase", "setCategoryView categoryState = " + categoryState);
		if (categoryState == 0)
		{
			if (Config.bookCaseBarVersion.equals("1"))
			{
				// The buttons may not be set up, so both are checked before the images change.
				if (normalButton != null && detailButton != null)
				{
					normalButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("normaloff.png")));
					detailButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("detailon.png")));
				}
			}
			// flipper is only touched when the normal view is enabled, so it may stay unset
			// otherwise.
			if (Config.bookCaseNormalViewEnable)
			{
				flipper.setVisibility(ViewFlipper.INVISIBLE);
			}
			flipperDetail.setVisibility(ViewFlipper.VISIBLE);
		}
		else
		{
			if (Config.bookCaseBarVersion.equals("1"))
			{
				if (normalButton != null && detailButton != null)
				{
					normalButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("normalon.png")));
					detailButton.setBackground(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("detailoff.png")));
				}
			}
			flipperDetail.setVisibility(ViewFlipper.INVISIBLE);
			if (Config.bookCaseNormalViewEnable)
			{
				flipper.setVisibility(ViewFlipper.VISIBLE);
			}
		}
	}

	private Animation inFromRightAnimation()
	{
		// Slides in from one full view width to the right over 500 ms, getting faster as it goes.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Despite its name, this slides the view out to the left (to -1.0 of its width).
	 */
	private Animation outToRightAnimation()
	{
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outToRight.setDuration(500);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}

	private Animation inFromLeftAnimation()
	{
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Despite its name, this slides the view out to the right (to +1.0 of its width).
	 */
	private Animation outToLeftAnimation()
	{
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	private void preLoadBookList()
	{
		DebugMessage.informationLog("FliperBookCase", "preLoadBookList", "BookNumber:" + bookList.BookNumber());
		// BookNumber() is re-evaluated each pass while RemoveBookByFilePath may shrink the list in
		// the else branch, so the entry that slides into the removed slot is skipped on this pass.
		for (int y = 0; y < bookList.BookNumber(); ++y)
		{
			if (bookList.getBook(y) == null)
				continue;
			String tmpFilePath = bookList.getBook(y).FilePath;
			File book = new File(tmpFilePath);
			boolean isRepeat = false;
			if (book.exists())
			{
				for (int z = 0; z < XmlList.size(); ++z)
				{
					if (XmlList.get(z) == null || XmlList.get(z).FilePath == null)
						continue;

					if (XmlList.get(z).FilePath.compareTo(tmpFilePath) == 0)
					{
						isRepeat = true;
						break;
					}
				}
				// Paths already in XmlList are skipped, so calling this more than once never adds
				// the same book twice.
				if (isRepeat)
					continue;

				appendBookToXmlList(tmpFilePath, bookList.getBook(y));
			}
			else
			{
				// A listed book whose folder no longer exists on storage is dropped from bookList
				// rather than shown.
				bookList.RemoveBookByFilePath(tmpFilePath);
			}
		}

	}

	private void reloadAllBook()
	{
		DebugMessage.functionLog("FliperBookCase", "reloadAllBook");
		DebugMessage.informationLog("FliperBookCase", "reloadAllBook", "usesimpleBookListXML is false");
		DebugMessage.informationLog("FliperBookCase", "reloadAllBook", "RootDirectory: " + RootDirectory.getAbsolutePath());
		preLoadBookList();
		if (RootDirectory.exists())
		{
			file = RootDirectory.listFiles();

			HashMap<Integer, BookCache.BookXmlData> tempbookMap = new HashMap<Integer, BookCache.BookXmlData>();
			int maxIndexBook = 0;

			if (file != null)
			{
				int y = 0;
				int z = 0;
				for (y = 0; y < file.length; y++)
				{
					String filePath = file[y].getAbsolutePath();
					if (file[y].isDirectory())
					{
						boolean isRepeat = false;
						for (z = 0; z < XmlList.size(); ++z)
						{
							// Unlike preLoadBookList, this does not check for null entries or a
							// null FilePath, so such an entry in XmlList makes this throw.
							if (XmlList.get(z).FilePath.compareTo(filePath) == 0)
							{
								isRepeat = true;
								break;
							}
						}

						if (isRepeat)
							continue;

						BookCache.BookXmlData bookXmlData = new BookCache.BookXmlData();
						bookXmlData.FilePath = filePath;
						addAllInformation(filePath + File.separator + "index.dat", bookXmlData);
						addAllInformationConference(filePath + File.separator + "index2.dat", bookXmlData);
						bookList.AppendBook(bookXmlData);

						// Only one of three orderings applies: newest first, ordered by Position,
						// or listing order. downloadPutFirst wins if both flags are set.
						if (Config.downloadPutFirst)
						{
							XmlList.add(0, bookXmlData);
						}
						else if (Config.bookCasePositionByIndex)
						{
							// Ordered by position later, once the highest index is known
							tempbookMap.put(bookXmlData.Position, bookXmlData);
							maxIndexBook = Math.max(bookXmlData.Position, maxIndexBook);
							Log.d("FliperBookCase", "bookXmlData.Position = " + bookXmlData.Position + "   max = " + maxIndexBook);
						}
						else
						{
							XmlList.add(bookXmlData);
						}
					}
				}

				if (Config.bookCasePositionByIndex)
				{
					// Walks every position from 0 up to the highest seen, so books come out sorted
					// by Position; gaps are logged and skipped. Two books with the same Position
					// share one map key, so only the last one read is kept in the list.
					for (int i = 0; i <= maxIndexBook; ++i)
					{
						try
						{
							if (tempbookMap.containsKey(i))
							{
								XmlList.add(tempbookMap.get(i));
								Log.d("FliperBookCase", "add to XmlList " + i + " " + tempbookMap.get(i).AttachName);
							}
							else
							{
								Log.d("FliperBookCase", "no " + i);
							}
						}
						catch (Exception e)
						{
							Log.e("FliperBookCase", e.toString());
						}
					}
				}
			}
			else
			{
				Log.d("FliperBookCase", "RootDirectory.listFiles() = null");
			}
		}

		XmlListBack.clear();
		// XmlListBack becomes a shallow copy of XmlList: the list is separate but the BookXmlData
		// entries are shared, so editing an entry shows through both lists.
		XmlListBack = (ArrayList<BookCache.BookXmlData>) XmlList.clone();
	}

	private File[] reverseFileList(File[] oldFileList)
	{
		File[] data = new File[oldFileList.length];
		for (int y = 0; y < oldFileList.length; y++)
		{
			data[y] = oldFileList[oldFileList.length - 1 - y];
		}
		return data;
	}

	public String appendBookToXmlList(String tmpFilePath, BookCache.BookXmlData bookXmlData)
	{
		DebugMessage.informationLog("FliperBookCase", "appendBookToXmlList", "book " + bookXmlData.FilePath + " add to XmlList");
		XmlList.add(bookXmlData);
		return tmpFilePath;
	}

	public void addAllInformation(String indexPath, BookCache.BookXmlData bookXmlData)
	{
		Log.d("BOOKLIST", "book " + bookXmlData.FilePath + " load info from index.dat");
		if (Config.isLeadconnCipher)
		{
			// Encrypted books: the index is read as .xml through the cipher layer
			String path = indexPath.substring(indexPath.indexOf("mycp-data/") + 10, indexPath.indexOf(".dat")) + ".xml";
			Log.d("FliperBookCase", "path = " + path);
			try
			{
				InputStream in = Config.lcde.get_path_content_inputstream(path);
				SaxParser.parse(in, saxHandler);
				bookXmlData.BookName = saxHandler.getBookName();
				bookXmlData.Author = saxHandler.getBookAuthor();
				bookXmlData.Outline = saxHandler.getBookPurpose();
				bookXmlData.Introduction = saxHandler.getBookIntroduction();
				bookXmlData.IsBookMark = saxHandler.getIsBookMark();
			}
			catch (Exception e)
			{
				Log.e("FliperBookCase", "addAllInformation error " + e.toString() + "\npath = " + path);
			}

			// With the cipher on, the plain-file branch below never runs, even if the parse fails.
			return;
		}

		File indexDat = new File(indexPath);
		if (indexDat.exists())
		{
			try
			{
				SaxParser.parse(indexDat, saxHandler);

			}
			catch (SAXException e)
			{
			}
			catch (IOException e)
			{
			}

			// The parse errors above are swallowed, so after a failed parse these fields take
			// whatever the shared handler holds, which may be values from the book parsed before.
			bookXmlData.BookName = saxHandler.getBookName();
			bookXmlData.Author = saxHandler.getBookAuthor();
			bookXmlData.Outline = saxHandler.getBookPurpose();
			bookXmlData.Introduction = saxHandler.getBookIntroduction();
			bookXmlData.IsBookMark = saxHandler.getIsBookMark();
		}
		else
		{
			// With no index.dat, the folder name is used as the book name, e.g. ".../create123"
			// gives "create123".
			bookXmlData.BookName = bookXmlData.FilePath.substring(bookXmlData.FilePath.lastIndexOf("/") + 1, bookXmlData.FilePath.length());
			bookXmlData.Author = "";
			bookXmlData.Outline = "";
			bookXmlData.Introduction = "";
			bookXmlData.IsBookMark = false;
		}
	}

	public void addAllInformationConference(String indexPath, BookCache.BookXmlData bookXmlData)
	{
		Log.d("BOOKLIST", "book " + bookXmlData.FilePath + " load info from index2.dat");
		Log.d("BOOKLIST", "path = " + indexPath);
		File indexDat = new File(indexPath);
		if (indexDat.exists())
		{
			try
			{
				SaxParser.parse(indexDat, saxConferenceHandler);

			}
			catch (Exception e)
			{
				Log.d("BOOKLIST", "e = " + e.getMessage());
			}

			// saxConferenceHandler is shared by all books, so after a failed parse these fields
			// may carry the previous book's room, category and Position.
			bookXmlData.RoomName = saxConferenceHandler.getRoomName();
			bookXmlData.CategoryName = saxConferenceHandler.getCategoryName();
			bookXmlData.AttachName = saxConferenceHandler.getAttachName();
			bookXmlData.Position = saxConferenceHandler.getPosition();
			Log.d("BOOKLIST", "bookXmlData.RoomName = " + bookXmlData.RoomName + "  bookXmlData.AttachName = " + bookXmlData.AttachName);
		}
		else
		{
			Log.d("BOOKLIST", "path = " + indexPath + "   not exist");
		}

	}

}
