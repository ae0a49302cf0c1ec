/*
 * Builds a Dropbox browsing screen as one view: a top bar with a back label, a scrolling
 * breadcrumb bar of folders, a scrolling list of the current folder's entries, and a bottom button
 * row. The constructor's isUpload flag picks the mode: upload plus create-folder buttons, or a
 * single download button. The host Context is cast to DropboxActivity or DropboxUploadActivity and
 * asked to load, clean, create, delete or download. Results come back through updateList,
 * updateUploadProgress, removeFileView and cancelProgress. Navigation state lives in the static
 * DropboxActivity.CURRENT_FOLDER_PATH, where "" means the root, and in the folderNameList
 * breadcrumb stack.
 */
package jalsanor.hamastars.ebook.Dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.ImportingBookOperation;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.CustomEditText;

public class DropboxFileListView extends RelativeLayout 
{
	private static final String TAG = "DriveFileListView";
	private LinearLayout baseLayout = null;
	private Context context = null;
	/**
	 * Self reference so anonymous listeners can hand this view to the activity, as the download
	 * handler does.
	 */
	private DropboxFileListView dropboxFileListView = null;
	private RelativeLayout topBar = null;
	private TextView barTitile = null;
	private TextView backButton = null;
	/**
	 * Base sizes, multiplied by the DPI ratio in the constructor before any layout uses them.
	 */
	private int topBarHeight = 50;
	/**
	 * Breadcrumb stack kept in the same order as folderListLayout's children; index 0 is always
	 * the root crumb, whose metaData is null.
	 */
	private List<FolderView> folderNameList = null;
	private LinearLayout folderListLayout = null;
	private int pathBarHeight = 45;
	/**
	 * Label of the root crumb, and the folder name shown in dialogs when no crumb matches the
	 * current path.
	 */
	private String rootFolderName = "我的雲端硬碟";
	private ScrollView scrollView = null;
	private LinearLayout fileListView = null;//檔案總管
	private RelativeLayout buttonContainer = null;
	private RelativeLayout uploadButton = null;//上傳按鈕
	private RelativeLayout downloadButton = null;//下載按鈕
	private RelativeLayout createFolderButton = null;//創建資料夾
	private int buttonContainerHeight = 45;
	private float scaledRatio = 1.0f;
	private boolean isUpload = true;
	private List<FileView> fileViewList = null;//顯示檔案View
	/**
	 * Set by FileView.setSelected(true) to the row most recently highlighted.
	 */
	private FileView selectedFileView = null;
	/**
	 * Public so the host activity can reach it; its maximum is set per operation, and it is
	 * dismissed by cancelProgress or by updateUploadProgress when finished.
	 */
	public ProgressDialog progressDialog = null;
	
	/**
	 * successCount and failCount only change when updateUploadProgress is called with showStatus
	 * true; totalProgressCount rises on every call.
	 */
	private int failCount = 0;
	private int successCount = 0;
	private int totalProgressCount = 0;
	
	//列表更新後會選取並捲動至此資料夾
	public Metadata currentCreatedFolderMetadata = null;
	
	/**
	 * Row chosen for deletion by a long press, held until removeFileView takes it off the list.
	 */
	private FileView removedFileView = null;
	
	public DropboxFileListView(Context context,boolean isUpload) 
	{
		super(context);	
		this.dropboxFileListView = this;
		this.context = context;
		this.isUpload = isUpload;
		
		scaledRatio = CheckDeviceLayout.scaledRatioByDpi();
		// Compound assignment casts the float product back to int, truncating: a ratio of 1.5
		// gives 75, 67 and 67 from 50, 45 and 45.
		topBarHeight *= scaledRatio;
		pathBarHeight *= scaledRatio;
		buttonContainerHeight *= scaledRatio;
		
		baseLayout = new LinearLayout(context);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		addView(baseLayout);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancellable, so the user can't dismiss it while a transfer runs.
		progressDialog.setCancelable(false);
		
		topBar = new RelativeLayout(context);
		topBar.setBackgroundColor(Color.parseColor("#eef6f9"));
		topBar.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topBarHeight));
		baseLayout.addView(topBar);
		
		barTitile = new TextView(context);
		barTitile.setText("Dropbox雲端硬碟");
		barTitile.setGravity(Gravity.CENTER);
		barTitile.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		barTitile.setTextSize(22);
		topBar.addView(barTitile);
		
		backButton = new TextView(context);
		backButton.setTextColor(Color.parseColor("#4886c8"));
		backButton.setText("＜返回");
		backButton.setTextSize(20);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = (int) (4 * scaledRatio);
		topBar.addView(backButton,lp);
		
		//上方路徑bar
		HorizontalScrollView pathBar = new HorizontalScrollView(context);
		pathBar.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/pathBg.png")));
		baseLayout.addView(pathBar , new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, pathBarHeight));
		
		folderListLayout = new LinearLayout(context);
		folderListLayout.setOrientation(LinearLayout.HORIZONTAL);
		folderNameList = new ArrayList<FolderView>();
		// Root crumb with null metadata; the FolderView click handler treats null as "go to root".
		FolderView rootFv = new FolderView(context, null);
		folderNameList.add(rootFv);
		folderListLayout.addView(rootFv);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,pathBarHeight);
		lp2.leftMargin = (int) (4 * scaledRatio);
		pathBar.addView(folderListLayout, lp2);
		
		//中間資料夾檔案bar
		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.WHITE);
		// The list fills what the three fixed bars leave, e.g. a 1280 px screen at ratio 1.5 gives
		// 1280 - 75 - 67 - 67 = 1071 px.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				Config.ScreenHeight - topBarHeight - pathBarHeight - buttonContainerHeight));
		baseLayout.addView(scrollView);
		
		fileListView = new LinearLayout(context);
		fileListView.setBackgroundColor(Color.WHITE);
		fileListView.setOrientation(LinearLayout.VERTICAL);
		fileListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		scrollView.addView(fileListView);
		
		//下方按鈕列
		buttonContainer = new RelativeLayout(context);
		buttonContainer.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/buttonContainerBg.png")));
		buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonContainerHeight));
		baseLayout.addView(buttonContainer);
		
		//依模式只顯示上傳或下載其中一個按鈕
		uploadButton = new RelativeLayout(context);
		uploadButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/uploadButton.png")));
		RelativeLayout.LayoutParams lpb = new RelativeLayout.LayoutParams(
				(int)(buttonContainerHeight / 148f * 284f), buttonContainerHeight);
		lpb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if(isUpload) buttonContainer.addView(uploadButton,lpb);
		
		downloadButton = new RelativeLayout(context);
		downloadButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/downloadButton.png")));
		// lpb is shared by both buttons, but only one is ever added, so they never compete for the
		// right edge.
		if(!isUpload)buttonContainer.addView(downloadButton,lpb);
		
		createFolderButton = new RelativeLayout(context);
		createFolderButton.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/createButton.png")));
		// No alignment rule, so this button sits at the container's left, opposite the upload
		// button.
		RelativeLayout.LayoutParams lpb2 = new RelativeLayout.LayoutParams(
				(int)(buttonContainerHeight / 148f * 284f), buttonContainerHeight);
		// Folders are made only where notes are uploaded, as the button's handler serves the upload screen.
		if(isUpload) buttonContainer.addView(createFolderButton,lpb2);
		
		//上傳檔案事件
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String folderName = ""; 
				// Casts the host to DropboxUploadActivity; with no file list the click does
				// nothing.
				if(((jalsanor.hamastars.ebook.Dropbox.DropboxUploadActivity)context).fileList==null)
				{
					return;
				}
				progressDialog.setMessage("上傳中，請稍候...");
				failCount = 0;
				successCount = 0;
				final ArrayList<String> fileList = ((jalsanor.hamastars.ebook.Dropbox.DropboxUploadActivity)context).fileList;
				// One step more than the file count, so updateUploadProgress must be called size+1
				// times before the summary appears, e.g. 3 files give a maximum of 4.
				progressDialog.setMax(fileList.size()+1);
				progressDialog.setProgress(0);
				
				if(fileList.size()>0)
				{
					Metadata metaData=null;
					folderName=rootFolderName;
					// Finds the crumb whose lower-case path equals the current path, giving the
					// folder's display name and metadata; the root crumb is skipped since its
					// metaData is null.
					if(!DropboxActivity.CURRENT_FOLDER_PATH.equals(""))
					for(int i=0;i<folderNameList.size();i++)
					{
						if(folderNameList.get(i).metaData==null)continue;
						if(folderNameList.get(i).metaData.getPathLower().equals(DropboxActivity.CURRENT_FOLDER_PATH))
						{
							folderName = folderNameList.get(i).metaData.getName();
							metaData=folderNameList.get(i).metaData;
							break;
						}
					}
					
					// Only the first file's extension decides the mode for the whole batch: "xml"
					// replaces note files, anything else clears non-note files.
					final String extension = ((ImportingBookOperation.getExtension(fileList.get(0)))).toLowerCase();
					final Metadata finalMetadata=metaData;
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					// An empty current path means the root, where uploading is refused with only
					// an OK button.
					if(DropboxActivity.CURRENT_FOLDER_PATH.equals(""))
					{
						adb.setMessage("不可上傳檔案至根目錄");
						adb.setNeutralButton("確定", null);
					}else
					{
						if(extension.equals("xml")==true)
							adb.setMessage("上傳時會將當前資料夾「"+folderName+"」內的筆記檔替換掉，是否上傳?");
						else
							adb.setMessage("上傳時會將當前資料夾「"+folderName+"」內的所有非筆記檔清除，是否上傳?");
						adb.setNeutralButton("否", null);
						adb.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is shown before cleanFolder starts; finalMetadata
								// stays null if no crumb matched the path.
								progressDialog.show();
								if(extension.equals("xml")==true)
								{
									((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).cleanFolder(true,finalMetadata);
								}
								else
								{
									((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).cleanFolder(false,finalMetadata);					
								}
							}
						});
					}
					adb.show();
				}
			}
		});
		
		//下載介面資料事件
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same crumb lookup as the upload handler, used here only for the confirmation
				// text.
				String folderName = rootFolderName;
				if(!DropboxActivity.CURRENT_FOLDER_PATH.equals(""))
				for(int i=0;i<folderNameList.size();i++)
				{
					if(folderNameList.get(i).metaData==null)continue;
					if(folderNameList.get(i).metaData.getPathLower().equals(DropboxActivity.CURRENT_FOLDER_PATH))
					{
						folderName = folderNameList.get(i).metaData.getName();
						break;
					}
				}
				
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle("匯入確認");
				adb.setMessage("現有筆記資料將會移除，並匯入「"+folderName+"」的資料，是否匯入？");
				// Declining the import closes the whole activity rather than only the dialog.
				adb.setNegativeButton(Utility.getString("noMsg", "否"),new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						((Activity)context).finish();
					}});
				adb.setPositiveButton(Utility.getString("yesMsg", "是"),new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						progressDialog.setMessage("下載中，請稍候...");
						progressDialog.show();
						failCount = 0;
						successCount = 0;
						// Counters are reset before the download starts so the activity's progress
						// reports begin from zero.
						totalProgressCount=0;
						// Downloads go to a "Download" folder under the app's root directory on
						// external storage.
						String destinationPath = Config.SDCardRoot + File.separator + Config.ModifyRootDirectoryPath + File.separator + "Download";						
						((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).downloadFolderFile(destinationPath,dropboxFileListView);				
					}});
				adb.show();
			}
		});
		
		createFolderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				adb.setTitle("請輸入資料夾名稱");
				final RelativeLayout layout = new RelativeLayout(context);
				final CustomEditText editText = new CustomEditText(context);
				// Pre-fills the name from DropboxUploadActivity.folderName, so this handler needs
				// the upload activity as its host.
				editText.setText(((jalsanor.hamastars.ebook.Dropbox.DropboxUploadActivity)context).folderName);
				RelativeLayout.LayoutParams rpl = new RelativeLayout.LayoutParams((int)(300 * CheckDeviceLayout.scaledRatioByDpi()),LayoutParams.WRAP_CONTENT);				
				rpl.topMargin = (int) (10 * CheckDeviceLayout.scaledRatioByDpi());
				rpl.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layout.addView(editText,rpl);
				adb.setView(layout);
				adb.setPositiveButton(Utility.getString("okMsg","確定"), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {					
						// An empty name is ignored; the dialog still closes and no folder is
						// created.
						if(editText.getText().toString().equals(""))return;
						((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).createFolder(editText.getText().toString());
						
					}});
				adb.setNeutralButton(Utility.getString("cancelMsg","取消"), null);
				adb.show();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}
		});
	}
	
	/**
	 * Always closes the progress dialog; on error it also shows msg in a toast and finishes the
	 * activity, while on success the screen stays open.
	 */
	public void cancelProgress(boolean isError,String msg)
	{
		progressDialog.dismiss();
		if(isError)
		{
			new ToastMsg(context, msg);
			((Activity)context).finish();
		}
	}
	
	/**
	 * Advances the progress dialog by one step per call. When the count reaches the dialog's
	 * maximum, it shows a success and failure summary. Its OK button finishes the activity, first
	 * starting Main with command "reloadNote" when reloadData is true. Example: max 4, three
	 * successful calls plus one with showStatus false gives "3" successes and "0" failures.
	 */
	public void updateUploadProgress(boolean isSuccess,boolean showStatus,final boolean reloadData)
	{
		if(showStatus)
		{
			if(isSuccess)
				successCount++;
			else 
				failCount++;
		}
		totalProgressCount++;
		progressDialog.setProgress(totalProgressCount);
		if(totalProgressCount >= progressDialog.getMax())
		{
			progressDialog.dismiss();
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setMessage("成功檔案數: "+successCount+"\n"+
					"失敗檔案數: "+failCount);
			adb.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(reloadData)
					{
						Intent intent = new Intent();
						intent.setClass(DropboxFileListView.this.context, Main.class);
						Bundle b = new Bundle();
						b.putString("command", "reloadNote");
						intent.putExtras(b);
						DropboxFileListView.this.context.startActivity(intent);
					}
					((Activity)DropboxFileListView.this.context).finish();
				}
			});
			adb.show();
		}
	}
	
	/**
	 * Undoes nothing if no row is pending; otherwise drops the row recorded by the delete dialog
	 * and clears the record so a second call is a no-op.
	 */
	public void removeFileView()
	{
		if(removedFileView!=null)
		{
			fileListView.removeView(removedFileView);
			removedFileView = null;
		}
	}
	
	/**
	 * Rebuilds every row from the listing: FolderMetadata entries become folder rows, all other
	 * entries become dimmed file rows. Then, if a folder was just created, it highlights that
	 * entry and scrolls to it. Ends by hiding the waiting message shown before loadData.
	 */
	public void updateList(ListFolderResult listFolderResult)
	{
		
		if(fileViewList == null)
			fileViewList = new ArrayList<FileView>();
		fileViewList.clear();
		fileListView.removeAllViews();
		for(Metadata metaData : listFolderResult.getEntries())
		{
			metaData.getName();
			FileView fv=null;
			if(metaData instanceof FolderMetadata)
				fv = new FileView(context, metaData,false,metaData.getName());
			else
				fv = new FileView(context, metaData,true,metaData.getName());

			fileViewList.add(fv);
			fileListView.addView(fv);
		}
		if(currentCreatedFolderMetadata!=null)
		{
			int i=0;
			for(Metadata metaData : listFolderResult.getEntries())
			{
				if(metaData.equals(currentCreatedFolderMetadata))
				{
					// Index i matches fileViewList because both loops walk getEntries() in the
					// same order.
					fileViewList.get(i).setSelected(true);
					final int fileIndex = i;
					// The scroll waits 500 ms off the UI thread, giving the newly added rows time
					// to lay out, then runs on the UI thread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {}
							((Activity)context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Offset assumes 70 * ratio per row, the same as FileView's
									// itemHeight, e.g. index 5 at ratio 1.5 scrolls to 525 px; the
									// 1 px gap lines are not counted.
									scrollView.scrollTo(0,(int)(fileIndex*70*scaledRatio));									
								}
							});
							
						}
					}).start();
					break;
				}
				i++;
			}
			// Cleared after one use, so later refreshes don't reselect the folder.
			currentCreatedFolderMetadata = null;
		}
		//關閉等待訊息
		Utility.showWaitingMessage(context, 0,"",false);
		
	}
	
	/**
	 * One list row: an icon, a name and a gray separator line below. Clicking a folder row pushes
	 * a crumb, sets the current path and loads that folder. Clicking a file row does nothing. A
	 * long press on either kind asks to delete the entry.
	 */
	private class FileView extends RelativeLayout
	{
		private FileView fileView = null;
		private LinearLayout baseLayout = null;
		private RelativeLayout contentLayout = null;//內容列 判斷選取顯示顏色
		private RelativeLayout icon = null;//folder file
		private TextView fileNameView = null;
		private TextView fileSize = null;
		private TextView fileCount = null;
		private View gapLine = null;
		private boolean isFile = true;
		private boolean isSelected = false;
		private Metadata metaData = null;
		
	public FileView(final Context context,Metadata metaData, boolean isFile,final String fileName) 
		{
			super(context);
			this.fileView = this;
			this.metaData = metaData;
			this.isFile = isFile;
			// Row height, which updateList's scroll offset also relies on.
			final int itemHeight = (int) (70 * scaledRatio);
			final int iconRectLength = (int) (65*scaledRatio);
					
			baseLayout = new LinearLayout(context);
			baseLayout.setOrientation(LinearLayout.VERTICAL);
			baseLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			addView(baseLayout);
			
			contentLayout = new RelativeLayout(context);
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
			baseLayout.addView(contentLayout);
			
			gapLine = new View(context);
			gapLine.setBackgroundColor(Color.GRAY);
			gapLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (1*scaledRatio)));
			baseLayout.addView(gapLine);					 
			
			icon = new RelativeLayout(context);
			if(isFile)
				icon.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/fileIcon.png")));
			else
				icon.setBackground(new BitmapDrawable(null,LoadAssetsImage.loadBitmap("Sanmin/googleDrive/folderIcon.png")));
			LayoutParams lp = new LayoutParams(iconRectLength, iconRectLength);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = (int) (5*scaledRatio);
			contentLayout.addView(icon, lp);
			
			fileNameView = new TextView(context);
			if(isFile)
			{
				// File rows are dimmed to show that only folders can be opened here.
				icon.setAlpha(0.3f);
				fileNameView.setTextColor(Color.LTGRAY);
			}
			else
				fileNameView.setTextColor(Color.BLACK);
			fileNameView.setTextSize(20);
			fileNameView.setText(fileName);
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// The name's left margin clears the icon's margin plus its width.
			lp.leftMargin = (int) (10*scaledRatio) + iconRectLength;
			contentLayout.addView(fileNameView, lp);
			
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!isFile)
					{
						//顯示等待訊息
						Utility.showWaitingMessage(context, 1,"",false);
						// The crumb is pushed before loadData, so the breadcrumb already shows the
						// folder while its listing loads.
						FolderView folderView = new FolderView(context, metaData);
						folderNameList.add(folderView);
						folderListLayout.addView(folderView);
						DropboxActivity.CURRENT_FOLDER_PATH = metaData.getPathLower();
						((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).loadData(DropboxActivity.CURRENT_FOLDER_PATH);
					}
				}
			});
			setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder adb = new AlertDialog.Builder(context);
					adb.setTitle("是否要刪除「"+fileName+"」?");
					
					adb.setPositiveButton(Utility.getString("okMsg","確定"), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							// Records the row before deleteFile, so removeFileView knows which row
							// to drop.
							removedFileView = fileView;
							((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).deleteFile(metaData);					
						}});
					adb.setNeutralButton(Utility.getString("cancelMsg","取消"), null);
					adb.show();
					return true;
				}
			});
		}
		
		/**
		 * Only changes the row's background color and records the row in selectedFileView.
		 */
		@Override
		public void setSelected(boolean isSelected)
		{
			this.isSelected = isSelected;
			if(isSelected)
			{
				contentLayout.setBackgroundColor(Color.parseColor("#ecffea"));
				selectedFileView = fileView;
			}
			else
				contentLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		
	}
	
	/**
	 * Breadcrumb label: null metadata marks the root crumb, otherwise the folder name is prefixed
	 * with "》". Clicking a crumb pops all crumbs after it and reloads that folder.
	 */
	private class FolderView extends TextView
	{
		private Metadata metaData = null;
		public FolderView(final Context context,Metadata metaData) 
		{
			super(context);
			
			this.metaData = metaData;
			if(metaData==null)
				setText(rootFolderName);
			else
				setText("》"+metaData.getName());
			setTextSize(20);
			setTextColor(Color.DKGRAY);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			setLayoutParams(lp);
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// At the root, every crumb click is ignored.
					if(DropboxActivity.CURRENT_FOLDER_PATH.equals(""))return;
					if(metaData==null)//根目錄
					{
						DropboxActivity.CURRENT_FOLDER_PATH = "";
						// Pops every crumb except the root from both the list and the layout,
						// keeping the two in step.
						while(folderNameList.size() > 1)
						{
							folderListLayout.removeView(folderNameList.get(folderNameList.size()-1));
							folderNameList.remove(folderNameList.size()-1);
						}
						((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).loadData(DropboxActivity.CURRENT_FOLDER_PATH);
					}
					else if(!DropboxActivity.CURRENT_FOLDER_PATH.equals(metaData.getPathLower()))
					{
						// Pops crumbs from the end until the clicked one is on top, e.g.
						// root》A》B》C with A clicked removes C and B; the clicked crumb is always
						// in the list, which ends the loop.
						while(!folderNameList.get(folderNameList.size()-1).metaData.equals(metaData))
						{
							folderListLayout.removeView(folderNameList.get(folderNameList.size()-1));
							folderNameList.remove(folderNameList.size()-1);
						}
						DropboxActivity.CURRENT_FOLDER_PATH = metaData.getPathLower();
						((jalsanor.hamastars.ebook.Dropbox.DropboxActivity)context).loadData(DropboxActivity.CURRENT_FOLDER_PATH);
					}
				}
			});
		}
		
	}
	
}
