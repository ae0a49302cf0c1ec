package jalsanor.hamastars.ebook.bookcaseView;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import jalsanor.hamastars.ebook.BookCache;
import jalsanor.hamastars.ebook.BookCache.BookXmlData;
import jalsanor.hamastars.ebook.Loader.BookListXml;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Window.CustomWindow;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.LoginDialog;
import jalsanor.hamastars.ebook.utility.ToastMsg;

/*
 * Bookcase activity: the book-edit popup, login and logout handling,
 * file lookup and bitmap loading, keyword search, and the
 * drag-to-reorder moving book view.
 */
public class FliperBookCase extends Activity
{
	public static Hashtable<String,ImgObjPackage> ImgObjDic = new Hashtable<String,ImgObjPackage>();
	public static BookCache bookCache = null;
	public static BookListXml bookList = null;
	public ArrayList<BookCache.BookXmlData> XmlList = null;
	public ArrayList<BookCache.BookXmlData> XmlListBack = null;
	
	//layout size
	public  static int layerHeight = 0;
	private int layerBookNum;
	
	public Context activity;
	public Handler loadingThread;
	private boolean bookMovable;
	private boolean bookLongClickable;
	public BookCaseDetailView bookcaseDetailLayout;
	private boolean isAllsearch = false;
	private boolean isNewtonCase;
	private CustomWindow EditBookWindow;
	private RelativeLayout EditBookLayout;
	ProgressDialog pd;
	private Handler handler;
	public RelativeLayout filperbookcase;
	
	
	public static class ImgObjPackage
	{
		String DEV = "ImgObjPackage";
		public ImageView img;
		public BookCache.BookXmlData data;
		public ProgressBar progressBar;
		public ProgressBar progressBarInverse;
		public ImageView img_detail;
		public ImageView stateImg;
		public RelativeLayout imageLayout = null;
		public RelativeLayout imageLayout_detail = null;
		public RelativeLayout markLayout = null;
		public TextView bookName = null;
		public ProgressBar progressBar_detail;
		public ImageView stateImg_detail;
		public ProgressBar progressBarInverse_detail;
		public Button downloadBtn_detail;
		public String downloadingPath;
		public View.OnClickListener pauseDownloadListener;
		public View.OnClickListener resumeDownloadListener;
		public View.OnClickListener pauseDownloadListener_detail;
		public View.OnClickListener resumeDownloadListener_detail;
		public boolean longClickable = true;
		public ImgObjPackage(ImageView imageView, BookCache.BookXmlData bookXmlData)
		{
			this.img = imageView;
			this.data = bookXmlData;
		}

		public ImgObjPackage(	ImageView imageView, //imageView object
												BookCache.BookXmlData bookXmlData, //BookXmldata
												ProgressBar progressBar, //detailView
												Button downloadBtn,
												View.OnClickListener pauseDownloadListener, //detailView
												View.OnClickListener resumeDownloadListener) //detailView
		{
			// A package for the same FilePath already in ImgObjDic is updated in place with these
			// views, and this object copies its fields from it. Only the first package per path is
			// stored, so the map entry stays the shared record.
			if(ImgObjDic.containsKey(bookXmlData.FilePath))
			{
				ImgObjPackage iop = ImgObjDic.get(bookXmlData.FilePath);
				
				iop.img = imageView;
				iop.img_detail = imageView;
				
				iop.progressBar_detail = progressBar;
				iop.downloadBtn_detail = downloadBtn;
				
				iop.pauseDownloadListener_detail = pauseDownloadListener;
				iop.resumeDownloadListener_detail = resumeDownloadListener;
				
				this.img = iop.img;
				this.img_detail = iop.img_detail;
				
				this.data = iop.data;
				
				this.progressBar_detail = iop.progressBar_detail;
				this.downloadBtn_detail = iop.downloadBtn_detail;
				
				this.pauseDownloadListener_detail = iop.pauseDownloadListener_detail;
				this.resumeDownloadListener_detail = iop.resumeDownloadListener_detail;
			}
			else
			{
				this.img = imageView;
				this.img_detail = imageView;

				this.data = bookXmlData;
				
				this.progressBar_detail = progressBar;
				this.downloadBtn_detail = downloadBtn;
				
				this.pauseDownloadListener_detail = pauseDownloadListener;
				this.resumeDownloadListener_detail = resumeDownloadListener;
				
				// Registers this package as the shared record for the path.
				ImgObjDic.put(bookXmlData.FilePath, this);
			}
		}

		public ImgObjPackage(	ImageView imageView,
				BookCache.BookXmlData bookXmlData,
				ProgressBar progressBar,
				ProgressBar progressBarInverse,
				String tag,
				ImageView stateImg,
				View.OnClickListener pauseDownloadListener,
				View.OnClickListener resumeDownloadListener)
		{
			if(ImgObjDic.containsKey(bookXmlData.FilePath))
			{
				ImgObjPackage iop = ImgObjDic.get(bookXmlData.FilePath);
				
				// The "normal" tag fills the main bookcase views. Any other tag fills the *_detail
				// views.
				if(tag.equals("normal"))
				{
					iop.img = imageView;
					iop.stateImg = stateImg;
					
					iop.progressBar = progressBar;
					iop.progressBarInverse = progressBarInverse;
					
					iop.pauseDownloadListener = pauseDownloadListener;
					iop.resumeDownloadListener = resumeDownloadListener;
				}
				else
				{
					iop.img_detail = imageView;
					iop.stateImg_detail = stateImg;
					
					iop.progressBar_detail = progressBar;
					iop.progressBarInverse_detail = progressBarInverse;
					
					iop.pauseDownloadListener_detail = pauseDownloadListener;
					iop.resumeDownloadListener_detail = resumeDownloadListener;
				}
				
				this.img = iop.img;
				this.img_detail = iop.img_detail;
				
				this.stateImg = iop.stateImg;
				this.stateImg_detail = iop.stateImg_detail;
				
				this.data = iop.data;
				
				this.progressBar = iop.progressBar;
				this.progressBar_detail = iop.progressBar_detail;
				
				this.progressBarInverse = iop.progressBarInverse;
				this.progressBarInverse_detail = iop.progressBarInverse_detail;
				
				this.pauseDownloadListener = iop.pauseDownloadListener;
				this.pauseDownloadListener_detail = iop.pauseDownloadListener_detail;
				
				this.resumeDownloadListener = iop.resumeDownloadListener;
				this.resumeDownloadListener_detail = iop.resumeDownloadListener_detail;
			}
			else
			{
				if(tag.equals("normal"))
				{
					this.img = imageView;
					this.stateImg = stateImg;
					
					this.data = bookXmlData;
					
					this.progressBar = progressBar;
					this.progressBarInverse = progressBarInverse;
					
					this.pauseDownloadListener = pauseDownloadListener;
					this.resumeDownloadListener = resumeDownloadListener;
				}
				else
				{
					this.img_detail = imageView;
					this.stateImg_detail = stateImg;
					this.data = bookXmlData;
					
					this.progressBar_detail = progressBar;
					this.progressBarInverse_detail = progressBarInverse;
					
					this.pauseDownloadListener_detail = pauseDownloadListener;
					this.resumeDownloadListener_detail = resumeDownloadListener;
				}

				ImgObjDic.put(bookXmlData.FilePath, this);
				Log.d(DEV, "ImgObjPackage is add to hash, FilePath key = " + bookXmlData.FilePath);
			}
		
		}

		public void set_imageLayout_detail(RelativeLayout imageLayout_detail)
		{
			this.imageLayout_detail = imageLayout_detail;
			// The stored record is updated as well as this copy, so both see the same detail
			// layout.
			if(ImgObjDic.containsKey(this.data.FilePath))
			{
				 ImgObjDic.get(this.data.FilePath).imageLayout_detail = imageLayout_detail;
			}
		}
	}
	private enum loadingThreadAction
	{
		DO_NOTHING,
		BUILD_BOOK_CASE,
		SHOW_PROGRESS_DIALOG,
		HIDE_PROGRESS_DIALOG,
		REBUILD_BOOK_CASE_WITH_KEYWORD,
		SET_PROGRESS_DIALOG_MESSAGE,
		SET_PROGRESS_DIALOG_TITLE,
		START_INITIAL_DETAIL_THREAD,
		INITIAL_BOOK,
		CLEAN_ALL_BOOK,
		REQUEST_FLIPPER_DETAIL_LAYOUT,
		REBUILD_BOOK_CASE_WITHOUT_KEYWORD
	}
	
	public View.OnClickListener FileSelector;
			
	public void StartBookEdit()
	{
		// The window is built and added once. Later calls only reload the current book and show it
		// again.
		if(EditBookWindow == null)
		{
			EditBookWindow = new CustomWindow(activity);
			
			// The padding 17, 49, 17, 18 matches the sizes subtracted from the screen for the
			// centre layout below: 17 + 17 = 34 wide and 49 + 18 high.
			EditBookWindow.setPand(17, 49, 17, 18);
			EditBookWindow.setWindowSize(Config.ScreenWidth, Config.ScreenHeight);
			
			EditBookWindow.setLeftTopBackGround(LoadAssetsImage.loadBitmap("popWindow/pop01.png"));
			EditBookWindow.setTopBackGround(LoadAssetsImage.loadBitmap("popWindow/pop02.png"));
			
			EditBookWindow.setRightTopBackGround(LoadAssetsImage.loadBitmap("popWindow/pop03.png"));
			EditBookWindow.setLeftBackGround(LoadAssetsImage.loadBitmap("popWindow/pop04.png"));
			
			EditBookLayout = new NewBook(activity,FileSelector);
			EditBookWindow.setCenterLayout(EditBookLayout);
			((NewBook)EditBookLayout).reSize(Config.ScreenWidth - 34, Config.ScreenHeight - 49 - 18);
			((NewBook)EditBookLayout).setNewBook(bookList.getBookByPos(Config.CurrentBookPosition - 1));
			
			EditBookWindow.setRightBackGround(LoadAssetsImage.loadBitmap("popWindow/pop06.png"));
			EditBookWindow.setLeftBottomBackGround(LoadAssetsImage.loadBitmap("popWindow/pop07.png"));
			EditBookWindow.setBottomBackGround(LoadAssetsImage.loadBitmap("popWindow/pop08.png"));
			EditBookWindow.setRightBottomBackGround(LoadAssetsImage.loadBitmap("popWindow/pop09.png"));
			
			EditBookWindow.setCloseButton();
			
			this.filperbookcase.addView(EditBookWindow);
		}
		else
		{
			((NewBook)EditBookLayout).setNewBook(bookList.getBookByPos(Config.CurrentBookPosition - 1));
			EditBookWindow.setVisibility(View.VISIBLE);
		}
	}

	public void logout(){
		// Clears the login state and stored credentials, then shows a notice.
		GlobalSetting.isLogIn = false;
		GlobalSetting.Account = "";
		GlobalSetting.PassWord = "";
		new ToastMsg(activity, Config.StringsDic.get("alreadylogout"));
    }

	public void loginAtBegin(String title)
    {
      LoginDialog loginDiophone = new LoginDialog(activity);
      loginDiophone.setHandler(handler);
      // This package name always uses the normal dialog with the configured login title, and the
      // title argument is ignored.
      if(getPackageName().equals("yykj.ebook"))
      {
          loginDiophone.NormalDialog(Config.StringsDic.get("loginTitle"));
          Log.d("FliperBookCase", "" + Config.StringsDic.get("loginTitle"));
      }
      else
      {
          if(Config.isEnableCustomLoginDialog)
          {
              loginDiophone.CustomDialog();
          }
          else
          {
              loginDiophone.NormalDialog(title);
          }
      }
      loginDiophone.showLoginDialog();
    }

	public static Bitmap LoadGraph(String path, int reqWidth, int reqHeight)
	{
        File f = new File(path);
        Bitmap bitmap = null;
        try
        {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; //Obtain the height and breadth of graph
            BitmapFactory.decodeStream(bis, null, options);
            bis.close();
            // The bounds-only pass consumes the stream, so the file is opened again for the real
            // decode.
            bis = new BufferedInputStream(new FileInputStream(f));
            //using new options
            if((options.outHeight > reqHeight) && (options.outWidth > reqWidth))
            {
                //using new options to pass sample
            	int ScaleWidth = (int) Math.min((double)options.outHeight/(double)reqHeight, (double)options.outWidth/(double)reqWidth);
                options.inJustDecodeBounds = false;
                options.inSampleSize = ScaleWidth;
                bitmap = BitmapFactory.decodeStream(bis, null, options);
            }
            else
            {
                bitmap = BitmapFactory.decodeStream(bis);
            }
            bis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if(bitmap != null)
        {
            // The result is always stretched to exactly reqWidth x reqHeight, so the aspect ratio
            // is not kept. On an IOException or a failed decode the method returns null.
            bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        return bitmap;
    }

	public void updateDetailArea(BookCache.BookXmlData bookXmlData, boolean _isSubX, boolean resetList)
	{
		bookcaseDetailLayout.updateDetailArea(bookXmlData,  _isSubX,  resetList);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults){
		
	}

	public String getBookPathByBookName(String BookName)
	{
		File temp = new File(Config.SDCardRoot + "/" + Config.ModifyRootDirectoryPath);
		if(temp.exists())
		{
			File[] tempFile = temp.listFiles();
			for(int i=0;tempFile != null && i<tempFile.length;i++)
			{
				String folderName = tempFile[i].getAbsolutePath();
				folderName  = folderName.substring(folderName.lastIndexOf('/')+1, folderName.length());
				// The Download folder is skipped. Only one directory level below the root is
				// searched, and the first entry whose name matches wins. Returns null if the root
				// is missing or nothing matches.
				if(!folderName.equals("Download"))
				{
					if(tempFile[i].isDirectory())
					{
						File temp2 = new File(tempFile[i].getAbsolutePath());
						File[] tempFile2 = temp2.listFiles();
						if(tempFile2 != null)
						{
							for(int ii=0;ii<tempFile2.length;ii++)
							{
								String bookName = tempFile2[ii].getAbsolutePath();
								bookName = bookName.substring(bookName.lastIndexOf('/') + 1 , bookName.length());
								if(bookName.equals(BookName))
								{
									return tempFile2[ii].getAbsolutePath();
									
								}
							}
						}
					}
				}
			}
		}
		else
		{
			Log.d("FliperBookCase", "getBookPathByBookName  temp not exist");
		}
		return null;
	}
	
	public void buildSearchedBook(final String keyword)
	{
		// A null or empty keyword returns at once and leaves the list unchanged.
		if((keyword == null) || keyword.equals("")) return;
		// Moving and long-click are turned off while the results are shown. removeSearchedBook
		// turns them back on, but not for the Newton case.
		bookMovable = false;
		bookLongClickable = false;
		Log.d("FliperBookCase", "FliperBookCase.buildSearchedBook start");
		pd.setMessage("搜尋中，請稍候！");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				loadingThread.sendEmptyMessage(loadingThreadAction.SHOW_PROGRESS_DIALOG.ordinal());
				ArrayList<BookXmlData> tempXmlList = new ArrayList<BookXmlData>();
				// The filter runs on a worker thread over XmlListBack. Results reach the UI only
				// through loadingThread messages.
				for(int i=0;i<XmlListBack.size();i++)
				{
					BookXmlData tempBookObj = XmlListBack.get(i);
					if(tempBookObj.BookName.contains(keyword) || tempBookObj.Author.contains(keyword) || 
							tempBookObj.Introduction.contains(keyword) || tempBookObj.Outline.contains(keyword))
					{
						if(isNewtonCase)
						{
							// In the Newton case the matched entry's FilePath is rewritten in
							// place to start from mycp_data_dir. This assumes the path contains
							// "/wellero/Enewton"; if it does not, indexOf returns -1 and
							// substring throws.
							int n = tempBookObj.FilePath.indexOf("/wellero/Enewton");
							tempBookObj.FilePath = Config.lcde.mycp_data_dir + tempBookObj.FilePath.substring(n);
						}
						tempXmlList.add(tempBookObj);
					}
				}
				// XmlList is replaced before the rebuild message is sent, so the handler sees the
				// filtered list.
				XmlList = tempXmlList;
				Message msg = new Message();
				msg.what = loadingThreadAction.REBUILD_BOOK_CASE_WITH_KEYWORD.ordinal();
				msg.obj = keyword;
				loadingThread.sendMessage(msg);
				loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
			}
		}).start();
	}

	public void removeSearchedBook()
	{
		if(!isNewtonCase)
		{
			bookMovable = true;
			bookLongClickable = true;
		}
		if(XmlList != null)
		{
			XmlList.clear();
		}
		if(!isAllsearch)
		{
			// The full list is restored as a shallow copy of XmlListBack, so both lists share the
			// same entries. When isAllsearch is true the cleared list is kept.
			XmlList = (ArrayList<BookCache.BookXmlData>) XmlListBack.clone();
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The messages are queued in order: show the dialog, rebuild, then hide.
				loadingThread.sendEmptyMessage(loadingThreadAction.SHOW_PROGRESS_DIALOG.ordinal());
				loadingThread.sendEmptyMessage(loadingThreadAction.REBUILD_BOOK_CASE_WITHOUT_KEYWORD.ordinal());
				loadingThread.sendEmptyMessage(loadingThreadAction.HIDE_PROGRESS_DIALOG.ordinal());
			}
		}).start();
	}

	public void setBookMovable(boolean flag)
	{
		this.bookMovable = flag;
	}

	public class MovingBook extends RelativeLayout
	{
		public ImageView img;
		public  RelativeLayout.LayoutParams imgParam = new LayoutParams(LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		public RelativeLayout.LayoutParams param;
		public float BeginX;
		public float BeginY;
		public float EndX;
		public float EndY;
		public BookCache.BookXmlData beginData;
		
		public MovingBook(Context context)
		{
			super(context);
			img = new ImageView(context);
			img.setLayoutParams(imgParam);
			img.setAlpha(168);
			param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
			param.width = FliperBookCase.bookCache.bookWidth;
			param.height  = FliperBookCase.bookCache.bookHeight;
			this.setLayoutParams(param);
			this.addView(img);
			this.setVisibility(View.INVISIBLE);
		}
		public void setBeginPos(float X,float Y)
		{
			this.BeginX = X;
			this.BeginY = Y;
		}
		
		public void updateXY(int x, int y)
		{
			// Centres the floating book on the touch point.
			param.leftMargin = x - FliperBookCase.bookCache.bookWidth/2;
			param.topMargin = y - FliperBookCase.bookCache.bookHeight/2;
			MovingBook.this.requestLayout();
		}

		public int calMovingGrid(float Begin , float End, int cutArea)
		{
			int ret = 0;
			if(Begin > End)
			{
				// Dragging a fifth of a cell past a boundary rounds up to the next cell. Example:
				// with cutArea 100, a 79 px move gives (79+20)/100 = 0 and an 80 px move gives 1.
				// A negative move gives a negative count.
				ret = - (int) ((Begin - End + cutArea/5)/(cutArea));
			}
			else
			{
				ret = (int) ((End - Begin + cutArea/5)/(cutArea));
			}
			return ret;
		}

		public void setImage(BookCache.BookXmlData data)
		{
			this.beginData = data;
			this.img.setImageBitmap(FliperBookCase.bookCache.getImage(data));
		}

		public void finishMoving(float EndX,float EndY)
		{
			this.EndX = EndX;
			this.EndY = EndY;
			// One column is the book width plus a gap on each side, and one row is a layer height.
			// Rows are turned into an index step by multiplying by the number of books per layer.
			int gridX = calMovingGrid(BeginX, EndX, FliperBookCase.bookCache.bookWidth + FliperBookCase.bookCache.imageGap*2  );
			int gridY = calMovingGrid(BeginY, EndY, layerHeight);
			gridY *= layerBookNum;
			int gridIndex = gridX + gridY;
			// A drop that lands in the starting cell does nothing.
			if(gridIndex == 0) return;
			int BeginIndex = bookList.findIndexByFilePath(beginData.FilePath);
			int EndIndex = BeginIndex + gridIndex;
			// Targets outside XmlList are ignored, and so is a target book that is downloading.
			if(EndIndex<0||(EndIndex>=XmlList.size())) return;
			if(XmlList.get(EndIndex).isDownloading == true){
				Log.d("finishMoving", "endBookXmlData is Downloading.... can not move");
				return;
			}

			Log.d("finishMoving", "BeginIndex " +BeginIndex);
			Log.d("finishMoving", "EndIndex " +EndIndex);
			if(EndIndex < 0) return;
			if(EndIndex >= bookList.BookNumber())
			{
				// A target past the end of bookList bubbles the book to the last position.
				for(int i=BeginIndex; i<(bookList.BookNumber()-1); i++)
				{
					bookList.SwapElement(i,i+1);
					BookXmlData tempXmlData = XmlList.get(i);
					XmlList.set(i, XmlList.get(i+1));
					XmlList.set(i+1, tempXmlData);
				}
			}
			else
			{
				// The book is moved by adjacent swaps, so the books in between shift one place.
				// bookList and XmlList are swapped in step to keep their order the same.
				if(BeginIndex > EndIndex)
				{
					for(int i=BeginIndex; i>EndIndex;i--)
					{
						bookList.SwapElement(i,i-1);
						BookXmlData tempXmlData = XmlList.get(i);
						XmlList.set(i, XmlList.get(i-1));
						XmlList.set(i-1, tempXmlData);
					}
				}
				else
				{
					for(int i=BeginIndex; i<(EndIndex);i++)
					{
						bookList.SwapElement(i,i+1);
						BookXmlData tempXmlData = XmlList.get(i);
						XmlList.set(i, XmlList.get(i+1));
						XmlList.set(i+1, tempXmlData);
					}
				}
			}
			int gap = 0;
			// EndIndex is below XmlList.size() at this point, so gap always equals EndIndex.
			if(EndIndex > XmlList.size())
			{
				gap = XmlList.size() - 1;
			}
			else
			{
				gap = EndIndex;
			}
			// The changed range is re-initialised before the list is written back and every book
			// is refreshed.
			initialBook(BeginIndex, gap);
			if(Config.isWriteBackBookListXML == true)
			{
				bookList.WriteBackXmlFile();
			}
			reFreshAllBook();
		}
	}
}
