/*
 * Shows a vertical form row with a label and a spinner for choosing a book category, and keeps the
 * chosen category's ID in cate. Building the spinner starts a worker thread that asks a web
 * service for the current account's categories, parses them into CategoryStructList and builds a
 * new adapter. The worker never touches views; it posts numbered messages to pdHandler, which
 * shows or hides the progress dialog and swaps the spinner's adapter on the handler's thread.
 * Until that swap, the spinner shows the single fixed entry returned by createArrayAdapter.
 */
package jalsanor.hamastars.ebook.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import jalsanor.hamastars.R;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.WebService;

public class UploadBookVIew extends LinearLayout {
	
	 /**
	  * Declared but not assigned by the code here.
	  */
	 public EditText e1,e2;

	/**
	 * ID of the selected category; stays null until a selection falls inside CategoryStructList.
	 */
	public String cate;
	class CategoryStruct
	    {
	      public String ID;
	      public String Name;
	    }
	  final String DEV = "UploadBookVIew";
	  final float textSize = 24;
	  public  Spinner spinner;
	  Context context;
	  /**
	   * Filled by the worker thread in response order, so index i matches spinner position i of
	   * the adapter it posts.
	   */
	  public ArrayList<CategoryStruct> CategoryStructList = new ArrayList<CategoryStruct>();
	 
	 public UploadBookVIew(final Context context) {
		super(context);
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Created before createArrayAdapter runs, because the worker's first message asks
		// pdHandler to show this dialog.
		pd = new ProgressDialog(context);	
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setTitle("取得分類中");
		pd.setCancelable(false);	
		//新增 分類 layout
		LinearLayout categoryLayout = new LinearLayout(context);
		categoryLayout.setOrientation(LinearLayout.HORIZONTAL);
		//新增 分類 textView
		TextView categoryTextView = new TextView(context);
		LinearLayout.LayoutParams categoryTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		categoryTextViewParams.weight = 1;
		categoryTextView.setGravity(Gravity.CENTER);
		categoryTextView.setTextSize(textSize);
		categoryTextView.setText("分類：");
		
		//新增 分類Spinner
		LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerParams.weight = 0.5f;
	    spinner = new Spinner(context);
		ArrayAdapter<String> aAdapter=createArrayAdapter();
		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		spinner.setAdapter(aAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// The first adapter has one entry while the list is still empty, so this size
				// check leaves cate unset for that entry.
				if(CategoryStructList == null)
					return;
				if(CategoryStructList.size() <= position)
					return;
				
				cate = CategoryStructList.get(position).ID;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
		
		
		categoryLayout.addView(categoryTextView,categoryTextViewParams);
		categoryLayout.addView(spinner,spinnerParams);
		this.addView(categoryLayout);
	}
	 ProgressDialog pd;
	 // 1: hide progress dialog, 2: show progress dialog, 3: set spinner adapter from msg.obj
	 Handler pdHandler = new Handler(){
		 public void handleMessage(Message msg) 
		 	{
		 		switch(msg.what) 
			   {
		 		
				   case 1:
				   {
					   DebugMessage.informationLog(DEV,"pdHandler","pd_hide");
					try
					{
				   	   pd.hide();
					}
					catch (Exception e)
					{
					}	
				   }
				   break;
				   case 2:
				   {
					   DebugMessage.informationLog(DEV,"pdHandler","pd_show");
					try
					{
				   	   pd.show();
					}
					catch (Exception e)
					{
					}	
				   }
				   break;
				   case 3:
				   {
					   try
					   {
					   ArrayAdapter<String> aAdapter = (ArrayAdapter<String>)msg.obj;
					
					   spinner.setAdapter(aAdapter);
					   }
					   catch (Exception e)
					   {
					   }
				   }
				   break;
			   }
		 		
		 	}
	 };
	 /**
	  * Set back to true before each parse and cleared when any response item is empty or contains
	  * "Error".
	  */
	 public Boolean isHaveCate=true;
	 /**
	  * Returns an adapter at once and fetches the real list in the background; the caller installs
	  * the returned adapter, and message 3 later replaces it.
	  */
	 private ArrayAdapter<String> createArrayAdapter() {
		    Thread thread = null;
			thread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// 取得分類
						   pdHandler.sendEmptyMessage(2);
						WebService service=new WebService(Config.HOST_URL + "webservice/MenuService.asmx","GetCateMenu");
						String str =service.getWebServiceReportString("UserID",GlobalSetting.Account);
						DebugMessage.informationLog(DEV,"createArrayAdapter.Thread", "str="+str);

						
						// Response format is "ID:Name" pairs joined by commas, e.g. "3:Math,7:Art"
						// becomes (3, Math) and (7, Art). An empty response still splits into one
						// empty item, which takes the branch below.
						String[] strItem = str.split(",");
						isHaveCate=true;
						for(int i =0; i< strItem.length; i++)
						{
							CategoryStruct item = new CategoryStruct();
							if((strItem[i].equals("")||strItem[i].indexOf("Error")!=-1))
							{
								isHaveCate=false;
								item.ID = "0";
		    					item.Name = "無取得相關分類";
		    					CategoryStructList.add(item);

							}
							else
							{
								// An item without ":" makes index 1 throw, so the catch posts an
								// empty adapter, though items already added stay in the list.
								item.ID = strItem[i].split(":")[0];
								item.Name = strItem[i].split(":")[1];
								CategoryStructList.add(item);
							}

						}
						
						
						String[] categorySpinnerStrings = new String[CategoryStructList.size()];
						for(int i = 0; i < categorySpinnerStrings.length; i++)
						{
							categorySpinnerStrings[i] = CategoryStructList.get(i).Name;
						}
						
						ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(context, R.layout.myspinner, categorySpinnerStrings);
						
						Message msg=new Message();
						msg.what=3;
						msg.obj=aAdapter;
						   pdHandler.sendEmptyMessage(1);
						   pdHandler.sendMessage(msg);
						
						// 取得分類結束

					}
					catch(Exception e)
					{
						// On any failure the spinner gets an empty adapter and the dialog is still
						// hidden.
						ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(context, R.layout.myspinner, new String[]{});
						Message msg=new Message();
						msg.what=3;
						msg.obj=aAdapter;
						   pdHandler.sendEmptyMessage(1);
						   pdHandler.sendMessage(msg);
					}
				}
			};
			
			thread.start();
		 
		 
		 String[] C = {"資訊科技"};
			
		
		 
		 return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, C);
		
	 }

}
