package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.EventFunction.BookEventFunction;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Loader.Loader;
import jalsanor.hamastars.ebook.Web.DownLoader;
import jalsanor.hamastars.ebook.Web.DownloadQueue;
import jalsanor.hamastars.ebook.Web.HttpClient;
import jalsanor.hamastars.ebook.Web.JSONOperation;
import jalsanor.hamastars.ebook.database.SellingBookData;
import jalsanor.hamastars.ebook.database.SellingCategoryData;
import jalsanor.hamastars.ebook.database.SellingDataOperator;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;

public class FliperBookCase extends Activity {
	static public BookCache bookCache;
	private ViewFlipper flipperDetail;
	private ArrayList<BookCaseLayer> Layrlist;
	private int layerBookNum;
	public ArrayList<BookCache.BookXmlData> XmlList;
	private boolean bookMovable;
	private boolean bookLongClickable;
	public static Loader loader;
	private boolean isNewtonCase;
	private enum loadingThreadAction { DO_NOTHING, BUILD_BOOK_CASE, SHOW_PROGRESS_DIALOG, HIDE_PROGRESS_DIALOG, REBUILD_BOOK_CASE_WITH_KEYWORD, SET_PROGRESS_DIALOG_MESSAGE, SET_PROGRESS_DIALOG_TITLE, START_INITIAL_DETAIL_THREAD, INITIAL_BOOK, CLEAN_ALL_BOOK, REQUEST_FLIPPER_DETAIL_LAYOUT, REBUILD_BOOK_CASE_WITHOUT_KEYWORD }
	public Handler loadingThread;
	public static HashMap<String, ImageView> bookState = null;
	ProgressDialog pd;
	public int categoryState;
	public Context activity;
	String currentCategoryFolderName;
	public void initialBook()
	{
		DebugMessage.functionLog("FliperBookCase", "initialBook");
		cleanAllBook();

		if(bookState == null)
			bookState = new HashMap<String, ImageView>();
		else
			bookState.clear();
		//Read a layer can be displayed number of books
		layerBookNum = Config.ScreenWidth / (bookCache.bookHeight + bookCache.imageGap * 2);
		if(XmlList == null)
			return;

		// Queued downloads are merged into the list only when downloads do not use a temp
		// directory.
		if(!Config.isCreateTempDirectoryOnDownloading && DownloadQueue.downloadURLQueue != null)
		{
			Log.d("FliperBookCase", "download queue size = " + DownloadQueue.downloadURLQueue.size());
			// Books cannot be moved while any download is pending.
			if(DownloadQueue.downloadURLQueue.size() > 0)
				bookMovable = false;
			for(int i = 0; i < DownloadQueue.downloadURLQueue.size(); i++)
			{
				BookCache.BookXmlData bookXmlData = new BookCache.BookXmlData();
				SellingCategoryData currentCategory = SellingDataOperator.Category.getCategoryByCategoryFolderName(GlobalSetting.dataOpenHelper, DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
				String currentCategoryName = SellingDataOperator.Category.getCategoryByCategoryID(GlobalSetting.dataOpenHelper, GlobalSetting.latestSelectedBookCaseCategoryID).getFoldName();
				if(Config.isMeetingHub)
					bookXmlData.FilePath = Config.BaseTargetDirectoryPath + File.separator + GlobalSetting.meetingRoomID + File.separator + currentCategoryName + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();
				else
				{
					bookXmlData.FilePath = Config.SDCardRoot + File.separator + Config.RootDirectoryPath.substring(0, Config.RootDirectoryPath.lastIndexOf(File.separator) + 1) + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName() + File.separator + DownloadQueue.downloadURLQueue.get(i).getBookFileName();
				}
				try {
					// Path pieces may come from URLs, so percent-escapes are decoded before the
					// path is compared with existing entries.
					bookXmlData.FilePath = URLDecoder.decode(bookXmlData.FilePath, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				DebugMessage.informationLog("FliperBookCase", "initialBook", "downloading queue current url path = " + DownloadQueue.downloadURLQueue.get(i).getUrlPath());
				DebugMessage.informationLog("FliperBookCase", "initialBook", "downloading book path = " + bookXmlData.FilePath);
				DebugMessage.informationLog("FliperBookCase", "initialBook", "downloading book category folder = " + DownloadQueue.downloadURLQueue.get(i).getCategoryFolderName());
				DebugMessage.informationLog("FliperBookCase", "initialBook", "current category folder = " + currentCategory.getFoldName());

				// Only queued books belonging to the currently selected category are added to this
				// shelf.
				if(currentCategory.getFoldName().equalsIgnoreCase(currentCategoryName))
				{
					// Paths are compared case-insensitively, so a queued book already in XmlList
					// is not added twice.
					boolean isHaveBook = false;
					for(BookCache.BookXmlData bd : XmlList)
					{
						if(bd.FilePath.equalsIgnoreCase(bookXmlData.FilePath))
						{
							isHaveBook = true;
							break;
						}
					}
					if(!isHaveBook)
					{
						Log.d("FliperBookCase", "downloadPutFirst = " + Config.downloadPutFirst);
						if(Config.downloadPutFirst)
							XmlList.add(0, bookXmlData);
						else
							XmlList.add(bookXmlData);
					}
				}
			}
		}

		if(Config.isNewtonkids == false)
		{
			writeBookIntoDataBase();
		}

		int counter = 0;
		for(int i = 0; i < XmlList.size(); i++)
		{
			BookCache.BookXmlData book = XmlList.get(i);
			Boolean downstate = true;
			SellingBookData sb = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, book.FilePath);
			if(Config.isOpenBookWithAccountEnabled && !Config.isNewtonkids)
			{
				if(sb != null)
				{
					downstate = false;
					// Owners are stored as one string separated by semicolons. An empty entry,
					// such as a trailing ";", makes the book openable by any account.
					String[] owners = sb.getOwners().split(";");
					for(int j = 0; j < owners.length; j++)
					{
						if(owners[j].equals(GlobalSetting.Account) || owners[j].equals(""))
						{
							downstate = true;
							break;
						}
					}
				}
				else
					downstate = true;
				// only books the account may open take a slot
				if(downstate)
					counter++;
			}else
				counter = i;
			
				
			if(downstate)
			{
				// Slot number split into shelf row and position within the row. For example,
				// counter 9 with 4 books per row gives row 2, position 1.
				int rowABook = (counter) / layerBookNum;
				int whichView = (counter) % layerBookNum;
				boolean createLink = true;
				// In the Newton case, shelf links are built only when categoryState is 1.
				if(isNewtonCase && categoryState != 1)
					createLink = false;
				if(Config.bookCaseNormalViewEnable && createLink)
				{
					if(Config.isCreateTempDirectoryOnDownloading)
					{
						Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
					}
					else if(DownloadQueue.downloadURLQueue != null)
					{
						if(Config.downloadPutFirst)
						{
							// With downloadPutFirst, queued books were inserted at index 0 one
							// after another, so the last queue entry ends up in slot 0. The index
							// size - 1 - counter maps a slot back to its queue entry. For example,
							// with 3 queued books, slot 0 maps to entry 2 and slot 2 maps to entry
							// 0.
							if(counter < DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getDownloadThread(), true, sb);
							else
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
						}
						else
						{
							// When downloads are appended, the queued books occupy the last
							// queue-size slots of XmlList. Earlier slots are plain books, and the
							// rest are bound to their download thread.
							if(counter < (XmlList.size() - DownloadQueue.downloadURLQueue.size()) || !DownloadQueue.downloadURLQueue.get(counter).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
							else 
								Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, DownloadQueue.downloadURLQueue.get(counter).getDownloadThread(), true, sb);
						}
					}
					else
						Layrlist.get(rowABook).createLink(book, whichView, bookMovable, bookLongClickable, null, false, sb);
				}
				boolean loadDetail = true;
				// In the Newton case, detail entries are built only when categoryState is 0.
				if(isNewtonCase && categoryState != 0)
					loadDetail = false;
				if(loadDetail)
				{
					// Expects the first flipper child to be a RelativeLayout wrapping a ScrollView
					// wrapping the LinearLayout of detail views. Any other layout fails the casts.
					RelativeLayout detailParentLayout = (RelativeLayout)flipperDetail.getChildAt(0);
					ScrollView detailInnerScrollView = (ScrollView)detailParentLayout.getChildAt(0);
					LinearLayout allBookDetail = (LinearLayout)detailInnerScrollView.getChildAt(0);
					// Every BookCaseDetailView in the list receives the book, not just the first
					// one.
					for(int j = 0; j < allBookDetail.getChildCount(); j++)
					{
						if(allBookDetail.getChildAt(j) instanceof BookCaseDetailView)
						{
							if(Config.isCreateTempDirectoryOnDownloading)
								((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
							else if(DownloadQueue.downloadURLQueue != null)
							{
								if(Config.downloadPutFirst)
								{
									// Same slot-to-queue mapping as the shelf link above, so the
									// detail list and the shelf show the same download state.
									if(counter < DownloadQueue.downloadURLQueue.size() && DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, DownloadQueue.downloadURLQueue.get(DownloadQueue.downloadURLQueue.size() - 1 - counter).getDownloadThread(), true);
									else
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
								}
								else
								{
									// Same tail-of-list rule as the shelf link above.
									if(counter < (XmlList.size() - DownloadQueue.downloadURLQueue.size()) || !DownloadQueue.downloadURLQueue.get(counter).getCategoryFolderName().equalsIgnoreCase(currentCategoryFolderName))
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
									else
										((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, DownloadQueue.downloadURLQueue.get(counter).getDownloadThread(), true);
								}
							}
							else
								((BookCaseDetailView)allBookDetail.getChildAt(j)).appendBook(book, bookLongClickable, null, false);
						}
					}
				}
				else
				{
					Log.d("FliperBookCase", "isLoadingDetail = false.");
				}
			}
		}

		List<HashMap<String,String>> paramsList = new ArrayList<HashMap<String, String>>();
		for(int i = 0; i< XmlList.size(); i++)
		{
			BookCache.BookXmlData book = XmlList.get(i);
			SellingBookData sb = SellingDataOperator.Books.getBookByBookFilePath(GlobalSetting.dataOpenHelper, book.FilePath);
			if(sb !=null)
			{
				try
				{
					// Converts the stored modify date from slash format to the dash-and-T format
					// with fractional seconds and zone offset sent to the server. A record whose
					// date does not parse is left out of the request.
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
					SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ", Locale.TAIWAN);

					String outDate = sdf.format(sdf1.parse(sb.getModifyDate()));
					HashMap<String, String> params = new HashMap<String,String>();
					params.put("id", sb.getBookNetID());
					params.put("modifiedTime", outDate);
					paramsList.add(params);
				}
				catch (ParseException e)
				{
					DebugMessage.errorLog("FliperBookCase", "createLink", "ParseException: " + e.toString());
				}
			}
		}

		// The change check is a network call, so it runs off the UI thread. Every view change is
		// posted back with runOnUiThread.
		new Thread(new Runnable() {
			public void run()
			{
				String result = JSONOperation.postArray(Config.HOST_URL + "api/File/listEbookChange", paramsList);
				// An empty response means no update information, and nothing is changed.
				if(!result.equals(""))
				{
					try
					{
						JSONObject jso = new JSONObject(result);
						JSONArray ja = jso.getJSONArray ("update");
						// Each entry in "update" names a book by net ID that has a newer server
						// copy.
						if(ja.length() > 0)
						{
							for(int j=0; j < ja.length(); j++)
							{
								JSONObject jo = ja.getJSONObject(j);
								final SellingBookData book = SellingDataOperator.Books.getBookByBookNetID(GlobalSetting.dataOpenHelper, jo.getString("id") );
								if(book != null)
								{
									final String urlPath = jo.getString("unsafeUrl");
									final String coverUrlPath = jo.getString("coverUrl");
									((Activity)activity).runOnUiThread(new Runnable(){
										@Override
										public void run()
										{
											// bookState is keyed by book net ID. Books without a
											// state icon get no update prompt.
											ImageView view = FliperBookCase.bookState.get(book.getBookNetID());
											if(view != null)
											{
												view.setVisibility(View.VISIBLE);
												// The state icon switches to the redownload image,
												// and a tap asks whether to update.
												Bitmap bmp = LoadAssetsImage.loadBitmap("book_redownload.png", Bitmap.Config.ARGB_8888);
												BitmapDrawable drawBitmap = new BitmapDrawable(null, bmp);
												view.setBackground(drawBitmap);

												view.setOnClickListener(new View.OnClickListener(){
													@Override
													public void onClick(View arg0)
													{
														AlertDialog.Builder bookDSIDialog = new AlertDialog.Builder(activity);
														bookDSIDialog.setMessage("是否更新?選是原本書籍的註記就會被覆蓋，選否則不更新保留原註記");
														// Declining opens the existing local book, so its
														// annotations are kept.
														bookDSIDialog.setNeutralButton("否", new DialogInterface.OnClickListener(){
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																
																OpenBookOperation.getSelf().startBook(activity, book.getFilePath());
															}
														});
														// Accepting deletes the local book and its
														// annotations, then downloads it again.
														bookDSIDialog.setPositiveButton("是", new DialogInterface.OnClickListener(){
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																
																new Thread(new Runnable(){
																	@Override
																	public void run() {
																		String filePath = book.getFilePath();
																		String bookNetID = book.getBookNetID();
																		HttpClient hc = new HttpClient(urlPath);
																		// The download path is resolved on a worker thread.
																		// If it is null, nothing is deleted.
																		final String apaPath = hc.getResult();
																		
																		if(apaPath != null)
																		{	
																			boolean isDeleted = BookEventFunction.deleteBook(filePath);
																			// Records and the re-download are handled only when
																			// the local file was actually removed.
																			if(isDeleted){
																				BookEventFunction.deleteAPA(filePath);
																				
																				ArrayList<SellingBookData> sdbList = SellingDataOperator.Books.lookupData(GlobalSetting.dataOpenHelper);
																				// records are matched by full path or by file name
																				String fileName = filePath.substring(filePath.lastIndexOf(File.separator)+1);
																				if(sdbList != null)
																				{
																					for(int c = 0; c < sdbList.size(); c++)
																					{
																						SellingBookData newSellingBookData = sdbList.get(c);
																						// An exact path match deletes the record. Only the
																						// first matching record is handled before the loop
																						// stops.
																						if(newSellingBookData.getFilePath().equals(filePath)){
																							SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper, newSellingBookData.getBookID());
																							sdbList.remove(c);
																							break;
																						}else{
																							// A record whose file name contains the deleted name
																							// counts as the same book.
																							if(newSellingBookData.getFilePath().substring(newSellingBookData.getFilePath().lastIndexOf(File.separator) + 1).contains(fileName))
																							{	
																								// AssignRead records are kept and marked not
																								// downloaded, so the assignment stays listed. Other
																								// records are deleted.
																								if(newSellingBookData.getCategoryType().equals("AssignRead"))
																								{
																									newSellingBookData.setIsDownloaded("N");
																									SellingDataOperator.Books.update(GlobalSetting.dataOpenHelper, newSellingBookData);
																									break;
																								}else{
																									SellingDataOperator.Books.delete(GlobalSetting.dataOpenHelper, newSellingBookData.getBookID());
																									sdbList.remove(c);
																									break;
																								}
																							}	
																						}	
																					}
																				}

																				((Activity)activity).runOnUiThread(new Runnable() 
																				{
																					// The re-download is queued and started on the UI
																					// thread because the downloader is built with the
																					// activity.
																					public void run() 
																					{
																						DownLoader loader = new DownLoader(activity, urlPath);
																						// Queued under the latest selected category, with
																						// the cover URL and net ID kept so the new copy
																						// links back to the same server book.
																						ImportingBookOperation.insertIntoDownloadingQueue(apaPath, GlobalSetting.latestSelectedBookCaseCategoryID, activity, "", coverUrlPath, bookNetID);
																						String extension = ImportingBookOperation.getExtension(apaPath);
																						loader.downloadToSDCard(true, Config.isEnableOffsetDownload && !Config.isCreateTempDirectoryOnDownloading, extension);
																					}
																				});
																			}
										
																		}
																	}
																}).start();
															}
														});
														bookDSIDialog.show();
													}
												});
											}
										}
									});
								}	
							}
						}	
					}
					catch (JSONException e)
					{
						DebugMessage.errorLog("FliperBookCase", "initialBook", "JSONException: " + e.toString());
					}
				}
			}
		}).start();

		// In the Newton case the progress dialog is closed through the handler once the shelf is
		// built. The background change check may still be running at that point.
		if(isNewtonCase && pd.isShowing())
			loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
	}
}
