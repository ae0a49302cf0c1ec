/*
 * Provides a sticky note on a whiteboard page that can be dragged, pinch-resized, recoloured,
 * minimised and deleted. It is a RelativeLayout that holds a StickyView body and three small
 * buttons (close, minimise, colour), plus a StickyLittleButton while minimised. Its geometry is
 * kept in two forms: pixel layout params, and fractions of the parent size (scaleX, scaleY,
 * scaleW, scaleH). reScaling rebuilds the pixels from the fractions whenever the parent size
 * changes. The constructor runs first, then initial with a centre point for a new note, or
 * initial(width, height) after setAttributeDictionary for a stored one. Pre-minimise size
 * fractions are kept in a controller-wide map keyed by Identifier, and finished gestures are sent
 * out through dual sync or the image section.
 */
package jalsanor.hamastars.ebook.WhiteBoardObject.Sticky;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;

import jalsanor.hamastars.ebook.Interface.LayerAbleChangedObject;
import jalsanor.hamastars.ebook.Interface.ReleaseAbleObject;
import jalsanor.hamastars.ebook.Interface.ScaleAbleObject;
import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Interface.WhiteboardObject;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MessageDialog.AlertMessage;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.TinCan.NoteJsonObject;
import jalsanor.hamastars.ebook.TinCan.TinCanUpLoader;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.DebugMessage;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.LoadAssetsImage;
import jalsanor.hamastars.ebook.utility.Utility;
import jalsanor.hamastars.ebook.view.ColorPickerDialog;

public class StickyObject extends RelativeLayout implements ScaleAbleObject , GestureDetector.OnGestureListener,
		UserCreateObject, ReleaseAbleObject, LayerAbleChangedObject, WhiteboardObject{

	final String DEV="StickyObject";
	/**
	 * Snapshot of margins and size taken on every ACTION_DOWN in onInterceptTouchEvent; ACTION_UP
	 * passes it with the live params to the controller's addStateStep.
	 */
	private RelativeLayout.LayoutParams previousLayoutParams=null;
	private RelativeLayout.LayoutParams realLayoutParams=null;
	/**
	 * Live layout of this view in parent pixels; every geometry method reads and writes this one
	 * object, so it must exist before reScaling or setLayout run.
	 */
	private RelativeLayout.LayoutParams layoutParams;
	private RelativeLayout.LayoutParams closeParams;
	private RelativeLayout.LayoutParams minParams;
	private RelativeLayout.LayoutParams settingParams;
	public StickyView stickyView;
	private ImageView closeBtn, minBtn;
	public ImageView settingBtn;
	public String Identifier;
	ImageSection imageSection;
	private Context context;

	public HashMap<String, Object> attributeDictionary;
	private StickyObject stickyObject;

	/**
	 * Raw screen position of the previous drag event; each ACTION_MOVE moves the note by the
	 * difference, so the view's own movement does not feed back into the delta.
	 */
	private float lastX,lastY;
	private float scale;
	/**
	 * Margins last committed by a drag, fit or reScaling; ACTION_DOWN subtracts them to find the
	 * screen-to-parent offset.
	 */
	private int iniLeftMargin,iniTopMargin;
	private long firstTime;
	private long secondTime;
	private boolean firMove = true;
	private boolean isScale;
	/**
	 * Margins that minimumStickyView places the small button at; set by minButtonClick and by the
	 * first move of a pinch, otherwise left at 0.
	 */
	private int iniX, iniY;


	/**
	 * Defaults only; the constructor replaces both with DPI- and device-based sizes.
	 */
	private int width=400,height=300;
	private float firstScale;
	/**
	 * Full note size in pixels remembered while minimised, so getAttribute can report it instead
	 * of the small button's size.
	 */
	private int finalwidth,finalheight;
	private int buttonSize = 50;
	public boolean isInLittleButton=false;
	private int parentWidth,parentHeight;
	/**
	 * Right-hand gap of the close button as a fraction of the note width: 20 times the board scale
	 * ratio divided by the width at initial time.
	 */
	double scaleGap;
	/**
	 * Position and size as fractions of the parent; e.g. scaleX 0.25 on a parent 800 wide gives
	 * leftMargin 200 in reScaling.
	 */
	private double scaleW, scaleH, scaleX, scaleY;
	/**
	 * Screen-to-parent offset from the last ACTION_DOWN; scale subtracts it to turn the raw finger
	 * midpoint into a parent-relative margin.
	 */
	private double modifypositionX=0, modifypositionY=0;
	private boolean twoFinger=false;
	/**
	 * Button side as a fraction of note width and height, so the buttons grow and shrink with the
	 * note.
	 */
	private double closeBtnscaleW, closeBtnscaleH;

	int count = 1;

	StickyMode stickyMode;
	/**
	 * Size fractions captured when the second finger goes down; scale multiplies these fixed
	 * bases, so the factor is relative to the gesture start rather than compounding per move.
	 */
	private double currentScaleW;
	private double currentScaleH;
	/**
	 * Size fractions before minimising, written into the controller map as "fw,fh" and read back
	 * on minimise and restore.
	 */
	private double scaleFW=0;
	private double scaleFH=0;
	/**
	 * Colour offered first in the picker; replaced by each colour the user picks.
	 */
	private int borderColor=Color.YELLOW;

	/**
	 * normalStickyView shows the colour button only while this is true.
	 */
	private boolean enableSettingButton=true;

	/**
	 * Hiding happens at once, but passing true does not show the button now; it reappears only on
	 * the next normalStickyView.
	 */
	public void setSettingButtonEnable(boolean value)
	{
		if (!value)
		{
			settingBtn.setVisibility(View.GONE);

		}
		enableSettingButton=value;
	}

	@Override
	public void setAttributeDictionary(HashMap<String, Object> attributeDictionary)
	{
		this.attributeDictionary=attributeDictionary;
	}

	/**
	 * When set, closing sends message 0 here instead of erasing, minimising records no step, and
	 * the small button stays hidden.
	 */
	public Handler textInputHandler;

	public void setEndHandler(Handler handler)
	{
		this.textInputHandler=handler;
	}
	/**
	 * Needs the constructor to have built stickyView; initial also forwards the current section to
	 * stickyView again.
	 */
	public void setImageSection(ImageSection imageSection)
	{
		this.imageSection = imageSection;
		this.stickyView.setImageSection(imageSection);
	}
	/**
	 * 初始化魔貼的大小與座標
	 * @param widthTarget 初始化寬
	 * @param heightTarget 初始化高
	 * @param x 魔貼中心X座標
	 * @param y 魔貼中心Y座標
	 */
	public void initial(int widthTarget, int heightTarget, int x, int y)
	{
		// Starts a fresh dictionary, so anything given to setAttributeDictionary earlier is
		// dropped. Location is the top-left corner, that is the centre minus half the size. With
		// the border limit on, it is clamped: width 400 and x 100 gives 100-200 < 0, so X becomes
		// 0; target 1000 and x 900 gives 900+200 > 1000, so X becomes 600.
		attributeDictionary = new HashMap<>();
		attributeDictionary.put("FormatterType", "Wellero.AddIns.Whiteboard.StickyObjectFormatter");
		if(Config.stickyBorderLimitEnable)
		{
			if(x - width/2 < 0)
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Location.X", 0);
			}
			else if(x + width/2 > widthTarget)
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Location.X", widthTarget - width);
			}
			else
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x - width/2);
			}

			if(y - height/2 < 0)
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", 0);
			}
			else if(y + height/2 > heightTarget)
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", heightTarget - height);
			}
			else
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y - height/2);
			}
		}
		else
		{
			attributeDictionary.put("BoundaryPoint.Bounds.Location.X", x-width /2);
			attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", y-height/2);
		}
		// The stored size is the constructor's default size, not the target size.
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", width);
		attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", height);
		attributeDictionary.put("InitialTargetSize.Width", widthTarget);
		attributeDictionary.put("InitialTargetSize.Height", heightTarget);

		attributeDictionary.put("StickyViewVisibility",true);
		// On a zoomed-in board all six values are divided by the ratio, e.g. ratio 2 turns X 600
		// into 300. Location and target are both divided, so the fractions that initial derives
		// stay unchanged. The values become Floats, which later readers parse through toString.
		if (Main.controller.motherBoardContainer.getScaleRatio() > 1.0)
		{
			this.attributeDictionary.put("BoundaryPoint.Bounds.Location.X",Float.parseFloat(this.attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString())/Main.controller.motherBoardContainer.getScaleRatio());
			this.attributeDictionary.put("BoundaryPoint.Bounds.Location.Y",Float.parseFloat(this.attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString())/Main.controller.motherBoardContainer.getScaleRatio());
			this.attributeDictionary.put("BoundaryPoint.Bounds.Size.Width",Float.parseFloat(this.attributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString())/Main.controller.motherBoardContainer.getScaleRatio());
			this.attributeDictionary.put("BoundaryPoint.Bounds.Size.Height",Float.parseFloat(this.attributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString())/Main.controller.motherBoardContainer.getScaleRatio());
			this.attributeDictionary.put("InitialTargetSize.Width",Float.parseFloat(this.attributeDictionary.get("InitialTargetSize.Width").toString())/Main.controller.motherBoardContainer.getScaleRatio());
			this.attributeDictionary.put("InitialTargetSize.Height",Float.parseFloat(this.attributeDictionary.get("InitialTargetSize.Height").toString())/Main.controller.motherBoardContainer.getScaleRatio());
		}
		// The nanoTime suffix makes each note's key distinct for the controller map, sync erase
		// messages and getIdentifier.
		Identifier = "Sticky" + System.nanoTime();
		attributeDictionary.put("Identifier",Identifier);
		attributeDictionary.put("IsEdited",true);
		// Stores yellow with its alpha byte masked off, formatted as a '#'-prefixed six-digit
		// upper-case hex string.
		attributeDictionary.put("FrameColor",String.format("#%06X", (0xffffff & Color.YELLOW)));

		// Continues with the shared setup, which derives the fractions from the values just
		// stored.
		initial(widthTarget, heightTarget);

	}

	public StickyObject(Context context)
	{
		super(context);
		this.context = context;
		// Base sizes 360x270 and button 25.2, scaled by the DPI ratio and the device size factor
		// and divided by 10; the note size is then multiplied by the board's current scale ratio.
		width = (int)(CheckDeviceLayout.scaledRatioByDpi() * 360f / 10f * CheckDeviceLayout.getDeviceSize(context));
		height = (int)(CheckDeviceLayout.scaledRatioByDpi() * 270f / 10f * CheckDeviceLayout.getDeviceSize(context));
		buttonSize = (int) (CheckDeviceLayout.scaledRatioByDpi() * 25.2 / 10.0 * CheckDeviceLayout.getDeviceSize(context));

		width = (int)(width*Main.controller.motherBoardContainer.getScaleRatio());
		height = (int)(height*Main.controller.motherBoardContainer.getScaleRatio());

		previousLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		realLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The body is built at the default size and linked back to this object before initial
		// resizes it.
		stickyView = new StickyView(context,width,height);
		stickyView.setStickyObject(this);
		closeBtn = new ImageView(context);
		minBtn = new ImageView(context);
		settingBtn = new ImageView(context);
		closeBtn.setImageDrawable(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/closeButton.png")));
		minBtn.setImageDrawable(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/minButton.png")));
		settingBtn.setImageDrawable(new BitmapDrawable(null, LoadAssetsImage.loadBitmap("popWindow/colorButton.png")));
		stickyObject = this;
		// This object is its own gesture listener; onTouchEvent returns whatever the detector
		// returns.
		GestureDetector = new GestureDetector(context,this);
		shouldDelete = false;

	}

	/**
	 * 初始化魔貼
	 *
	 * @param widthTarget
	 *            父容器寬
	 * @param heightTarget
	 *            父容器高
	 */
	public void initial(int widthTarget, int heightTarget)
	{
		// Parent size is stored first because the fraction and size steps below depend on it.
		parentWidth = widthTarget;
		parentHeight = heightTarget;
		closeParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		minParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		settingParams = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
		this.layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Fractions are taken against InitialTargetSize, so a note saved at X 250 on a page 1000
		// wide gets scaleX 0.25 and lands at 200 on a page 800 wide.
		scaleX = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString()) / Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
		scaleY = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString()) / Double.parseDouble(attributeDictionary.get("InitialTargetSize.Height").toString());
		scaleW = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Size.Width").toString()) / Double.parseDouble(attributeDictionary.get("InitialTargetSize.Width").toString());
		scaleH = Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Size.Height").toString()) / Double.parseDouble(attributeDictionary.get("InitialTargetSize.Height").toString());
		// true selects NormalMode, while false or null selects MinimunMode. If the key is absent,
		// stickyMode stays unset, and the check further down then takes the minimise branch.
		if (attributeDictionary.containsKey("StickyViewVisibility"))
		{
			if (attributeDictionary.get("StickyViewVisibility") != null && (boolean) attributeDictionary.get("StickyViewVisibility"))
			{
				stickyMode = StickyMode.NormalMode;
			}
			else
			{
				stickyMode = StickyMode.MinimunMode;
			}
		}


		// If either side falls under the floor, both are reset together, e.g. 500x250 becomes
		// 400x300.
		finalwidth = (int) (scaleW * parentWidth);
		finalheight = (int) (scaleH * parentHeight);
		if (finalwidth < 400 || finalheight < 300)
		{
			DebugMessage.errorLog("StickyObject", "normal", "太小啦" + finalwidth + "," + finalheight);
			finalwidth = 400;
			finalheight= 300;
		}
		// stickyView gets the same map object, so its changes and this object's changes are seen
		// by both.
		stickyView.setAttributeDictionary(attributeDictionary);
		stickyView.initial(finalwidth, finalheight);
		stickyView.setImageSection(imageSection);
		// The stored colour is parsed with a '#' prepended; any parse failure falls back to
		// yellow.
		try
		{
			if (attributeDictionary.containsKey("FrameColor"))
			{
				stickyView.changeColor(Color.parseColor("#"+attributeDictionary.get("FrameColor")));
			}
		}
		catch (Exception exception)
		{
			stickyView.changeColor(Color.YELLOW);
		}
		// The body is added before the buttons, so the buttons are drawn on top of it.
		this.addView(stickyView);
		this.addView(closeBtn, closeParams);
		this.addView(minBtn, minParams);
		this.addView(settingBtn, settingParams);
		closeBtn.setOnClickListener(closeBtnListener);
		minBtn.setOnClickListener(minBtnListener);
		settingBtn.setOnClickListener(settingBtnListener);
		// Width and height are briefly set to the default size, so closeBtnscaleW and scaleGap
		// come out as fractions of it: button 50, ratio 1 and width 400 give 0.125.
		layoutParams.width = width;
		layoutParams.height = height;
		closeBtnscaleW = buttonSize * Main.controller.motherBoardContainer.getScaleRatio()/ (float) layoutParams.width;
		closeBtnscaleH = buttonSize * Main.controller.motherBoardContainer.getScaleRatio()/ (float) layoutParams.height;
		scaleGap = Main.controller.motherBoardContainer.getScaleRatio() * 20.0 / layoutParams.width;
		stickyView.reScaling(layoutParams.width, layoutParams.height, true);

		// minimumStickyView places the button at iniX and iniY, which are still 0 here; the stored
		// location written to the margins just below replaces that.
		if (stickyMode == StickyMode.NormalMode)
		{
			normalStickyView(false);
		}
		else
		{
			minimumStickyView(false);
		}


		DebugMessage.informationLog("StickyObject", "initial", "StickyPage has Little Button");
		// Margins are taken directly as pixels from the stored location; the reScaling call at the
		// end recomputes them from the fractions unless a pinch is in progress.
		layoutParams.leftMargin = (int)Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.X").toString());
		layoutParams.topMargin = (int)Double.parseDouble(attributeDictionary.get("BoundaryPoint.Bounds.Location.Y").toString());

		// While minimised the size stays the small button's size instead of the stored fractions.
		if (!isInLittleButton)
		{
			layoutParams.width = (int) (parentWidth * scaleW);
			layoutParams.height = (int) (parentHeight * scaleH);
		}
		iniLeftMargin = layoutParams.leftMargin;
		iniTopMargin = layoutParams.topMargin;
		this.setLayoutParams(layoutParams);
		reScaling(widthTarget, heightTarget);

	}


	public void setHtmlText(String content)
	{
		stickyView.setHtmlText(content);
	}

	/**
	 * When stickyView asks for confirmation and no text handler is set, a Yes/No dialog guards the
	 * delete. Otherwise the same delete steps run at once. In that direct path a text handler gets
	 * message 0 instead of the erase. Any exception is only logged.
	 */
	OnClickListener closeBtnListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				if (stickyView.getNeedAsk() && textInputHandler==null)
				{
					// Reuses the controller's shared alert object and builds a local one only when
					// it is null.
					AlertMessage showMessage = Main.controller.alertMessage;
					if (showMessage == null)
						showMessage = new AlertMessage(context);
					String messageContent = Config.StringsDic.get("eraseMsg").toString();
					showMessage.setTitle(messageContent);
					showMessage.createAlertDialog();
					// Back-press cancel is disabled, so the dialog closes only through Yes or No.
					showMessage.getAlertDialog().setCancelable(false);
					showMessage.getAlertDialog().setPositiveButton(Utility.getString("yesMsg","是"), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// The TinCan record distinguishes text notes (index 1) from other
							// notes (index 2).
							if (stickyView.getViewType().equals("stickyText"))
							{
								upLoadTinCanRecode("Delete", "TextSticky",Main.controller.CurrentSlice,1);
							}
							else
							{
								upLoadTinCanRecode("Delete", "Sticky",Main.controller.CurrentSlice,2);
							}

							// Marks this object for deletion before eraseAll runs on the section.
							stickyObject.setShouldDelete(true);
							imageSection.eraseAll();

							if (GlobalSetting.isDualSyncEnabled)
							{
								Main.controller.dualSyncController.sendCurrentActionWithString(GlobalSetting.SyncAction.erase, getIdentifier());
							}
							else
							{
								imageSection.sendSinglePageNote();
							}
                            imageSection.updateGalleryImageByNotes();

						}
					});
					// No only closes the dialog and leaves the note untouched.
					showMessage.getAlertDialog().setNegativeButton(Utility.getString("noMsg","否"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{

						}
					});
					showMessage.getAlertDialog().show();
				}
				else
				{
					if (stickyView.getViewType().equals("stickyText"))
					{
						upLoadTinCanRecode("Delete", "TextSticky",Main.controller.CurrentSlice,1);
					}
					else
					{
						upLoadTinCanRecode("Delete", "Sticky",Main.controller.CurrentSlice,2);
					}
					if (textInputHandler!=null)
					{
						textInputHandler.sendEmptyMessage(0);
					}
					else
					{
						stickyObject.setShouldDelete(true);
						imageSection.eraseAll();
					}


					if (GlobalSetting.isDualSyncEnabled)
					{
						Main.controller.dualSyncController.sendCurrentActionWithString(GlobalSetting.SyncAction.erase, getIdentifier());
					}
					else
					{
						imageSection.sendSinglePageNote();
					}
                    imageSection.updateGalleryImageByNotes();

				}
			}
			catch (Exception exception)
			{
				DebugMessage.errorLog("StickyObject", "closeBtnListener", ""+exception.toString());
			}

		}
	};
	/**
	 * With a text handler set, minimising is not recorded as a step.
	 */
	OnClickListener minBtnListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (textInputHandler!=null)
			{
				minButtonClick(false);
			}else
			{
				minButtonClick(true);
			}

		}
	};
	/**
	 * A picked colour updates borderColor and the body only; this listener does not write it into
	 * attributeDictionary.
	 */
	OnClickListener settingBtnListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
				ColorPickerDialog dialog = new ColorPickerDialog(context,borderColor, "顏色選擇器",
						new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								borderColor = color;
								stickyView.changeColor(color);

							}
						});
				dialog.show();
		}
	};

	/**
	 * Captures the current margins so the small button appears where the note was. It stores the
	 * current size fractions in the controller map before minimising: 600x450 on a 1200x900 parent
	 * is stored as "0.5,0.5".
	 */
	public void minButtonClick(boolean recordStep)
	{
		iniX = layoutParams.leftMargin;
		iniY = layoutParams.topMargin;
		scaleFW = (float) layoutParams.width / (float) parentWidth;
		scaleFH = (float) layoutParams.height / (float) parentHeight;

		if (Main.controller.allStickyObjectSizeBeforeChangeOrient == null)
		{
			Main.controller.allStickyObjectSizeBeforeChangeOrient =new HashMap<String, Object>();
		}
		Main.controller.allStickyObjectSizeBeforeChangeOrient.put((String) attributeDictionary.get("Identifier"), scaleFW+","+ scaleFH);
		minimumStickyView(recordStep);

		// State is sent out only when a section is attached, through dual sync if enabled,
		// otherwise as a single-page note.
		if (imageSection != null)
		{
			if (GlobalSetting.isDualSyncEnabled)
		    {
				Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.stickyDraw, getAttribute());
		    }
			else
		    {

				imageSection.sendSinglePageNote();

		    }
		}
	}

	/**
	 * Does nothing unless Config.TinCanRecode is on; creates the controller's uploader on first
	 * use and files the record under "Notes" plus the action, e.g. "NotesDelete".
	 */
	private void upLoadTinCanRecode(String actionName,String recodeText,int sliceNum,int selectIndex)
	{
		if (Config.TinCanRecode)
		{
			if (Main.controller.tinCanUpLoader==null)
			{
				Main.controller.tinCanUpLoader=new TinCanUpLoader(context);
			}
			NoteJsonObject json=new NoteJsonObject(actionName,recodeText,sliceNum,selectIndex);
			Main.controller.tinCanUpLoader.upLoadRecode("Notes"+actionName, json);
		}
	}
	/**
	 * Set by hitTest and the close path, and cleared by cancleDelete; read through shouldDelete().
	 */
	private boolean shouldDelete;
	@Override
	public void hitTest(Rect rect)
	{
		shouldDelete = false;
		Rect objectRect = new Rect(layoutParams.leftMargin,layoutParams.topMargin,layoutParams.leftMargin+layoutParams.width,layoutParams.topMargin+layoutParams.height);
		if(Rect.intersects(rect,objectRect))
		{
			shouldDelete = true;
			AlphaAnimation alphaAnimation= new AlphaAnimation(0.7f,0.7f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			this.startAnimation(alphaAnimation);
		}
		else
		{
			this.clearAnimation();
		}
	}

	/**
	 * Delete confirmation follows the body's own ask flag.
	 */
	@Override
	public boolean deleteAsk()
	{
		return stickyView.getNeedAsk();
	}

	@Override
	public boolean shouldDelete()
	{
		return shouldDelete;
	}

	@Override
	public void setShouldDelete(boolean _shouldDelete)
	{
		shouldDelete = _shouldDelete;
	}

	@Override
	public void cancleDelete()
	{
		shouldDelete = false;
		this.clearAnimation();
	}

	/**
	 * release and erase do the same two steps: clear the body's background, then release the body.
	 */
	@Override
	public void release()
	{
		stickyView.setBackgroundResource(0);
		stickyView.release();
	}

	@Override
	public void erase()
	{
		stickyView.setBackgroundResource(0);
		stickyView.release();
	}

	public void hide()
	{
		stickyView.hideToolBar();
	}

	/**
	 * Writes live values into the shared dictionary and returns that same map, so callers see, and
	 * can change, this object's state. While minimised it reports the remembered full size with
	 * the same 400x300 floor. The parent size is stored as InitialTargetSize, so initial can
	 * derive the same fractions again.
	 */
	@Override
	public HashMap<String, Object> getAttribute()
	{
		attributeDictionary.put("BoundaryPoint.Bounds.Location.X", layoutParams.leftMargin);
		attributeDictionary.put("BoundaryPoint.Bounds.Location.Y", layoutParams.topMargin);
		if (attributeDictionary.containsKey("StickyViewVisibility"))
		{
			if (!(boolean) attributeDictionary.get("StickyViewVisibility"))
			{
				if (finalwidth < 400 || finalheight < 300)
				{
					DebugMessage.errorLog("StickyObject", "normal", "太小啦" + finalwidth + "," + finalheight);
					finalwidth = 400;
					finalheight= 300;
				}
				attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", finalwidth);
				attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", finalheight);
			}
			else
			{
				attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
				attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
			}
		}
		else
		{
			attributeDictionary.put("BoundaryPoint.Bounds.Size.Width", layoutParams.width);
			attributeDictionary.put("BoundaryPoint.Bounds.Size.Height", layoutParams.height);
		}
		attributeDictionary.put("InitialTargetSize.Width", parentWidth);
		attributeDictionary.put("InitialTargetSize.Height", parentHeight);
		Log.e("attributeDictionary"," "+attributeDictionary.toString());

		return attributeDictionary;
	}

	/**
	 * The parent size is updated first. Margins are recomputed from the fractions unless isScale
	 * is set, in which case scale has already placed them. The size comes from the fractions, or
	 * from the small button while minimised.
	 */
	@Override
	public void reScaling(int widthTarget, int heightTarget)
	{
		parentHeight = heightTarget;
		parentWidth = widthTarget;
		if (!isInLittleButton)
		{
			if (!isScale)
			{
				layoutParams.leftMargin = (int) (scaleX * widthTarget);
				layoutParams.topMargin = (int) (scaleY * heightTarget);
				DebugMessage.informationLog("StickyObject", "reScaling", "參數: " + scaleX + " * " + widthTarget + " = " + layoutParams.leftMargin);
				DebugMessage.informationLog("StickyObject", "reScaling", "參數: " + scaleY + " * " + heightTarget + " = " + layoutParams.topMargin);
			}
			iniLeftMargin = layoutParams.leftMargin;
			iniTopMargin = layoutParams.topMargin;
			layoutParams.width = (int) (scaleW * widthTarget);
			layoutParams.height = (int) (scaleH * heightTarget);
			DebugMessage.informationLog("StickyObject", "reScaling", "更改寬度: " + scaleW + " * " + widthTarget + " = " + layoutParams.width);
			DebugMessage.informationLog("StickyObject", "reScaling", "更改高度: " + scaleH + " * " + heightTarget + " = " + layoutParams.height);
		}
		else
		{
			if (!isScale)
			{
				layoutParams.leftMargin = (int) (scaleX * widthTarget);
				layoutParams.topMargin = (int) (scaleY * heightTarget);
				DebugMessage.informationLog("StickyObject", "reScaling", "參數: " + scaleX + " * " + widthTarget + " = " + layoutParams.leftMargin);
				DebugMessage.informationLog("StickyObject", "reScaling", "參數: " + scaleY + " * " + heightTarget + " = " + layoutParams.topMargin);
			}
			iniLeftMargin = layoutParams.leftMargin;
			iniTopMargin = layoutParams.topMargin;
			layoutParams.width = stickyLittleButton.getLayoutParams().width;
			layoutParams.height = stickyLittleButton.getLayoutParams().height;

		}
		// Buttons are laid out right to left: width 400, button fraction 0.125 and gap fraction
		// 0.05 give close 50 wide at 330, minimise at 280 and colour at 230.
		closeParams.width = (int) (closeBtnscaleW * layoutParams.width);
		closeParams.height = (int) (closeBtnscaleH * layoutParams.height);
		minParams.width = (int) (closeBtnscaleW * layoutParams.width);
		minParams.height = (int) (closeBtnscaleH * layoutParams.height);
		settingParams.width = (int) (closeBtnscaleW * layoutParams.width);
		settingParams.height = (int) (closeBtnscaleH * layoutParams.height);
		closeParams.leftMargin = layoutParams.width - closeParams.width - (int) (scaleGap * layoutParams.width);
		minParams.leftMargin = closeParams.leftMargin - minParams.width;
		settingParams.leftMargin = minParams.leftMargin -settingParams.width;
		closeBtn.requestLayout();
		minBtn.requestLayout();
		settingBtn.requestLayout();
		layoutParams.rightMargin = Integer.MIN_VALUE + 1;
		layoutParams.bottomMargin = Integer.MIN_VALUE + 1;
		// The body is resized without its flag during a pinch, with it otherwise, and not at all
		// while minimised.
		if (isScale)
		{
			stickyView.reScaling(layoutParams.width, layoutParams.height, false);
		}
		else if (!isInLittleButton)
		{
			stickyView.reScaling(layoutParams.width, layoutParams.height, true);

		}
		// The small button gets the parent size, not the note size.
		if (stickyLittleButton != null)
		{
			stickyLittleButton.reScaling(widthTarget, heightTarget);
			stickyLittleButton.requestLayout();
		}

		requestLayout();
	}

	/**
	 * Moves the note so the point between the fingers stays under them: the margin is the
	 * parent-relative finger midpoint minus the start midpoint inside the note times s. Size
	 * fractions scale from the gesture-start base, e.g. 0.3 times 1.5 gives 0.45. isScale stays
	 * true only across this reScaling; onTouchEvent clears it afterwards.
	 */
	public void scale(double s, PointF mid)
	{
		layoutParams.leftMargin = (int) (mid.x - oldmid.x * s - modifypositionX);
		layoutParams.topMargin = (int) (mid.y - oldmid.y * s - modifypositionY);
		isScale = true;
		scaleW = currentScaleW * s;
		scaleH = currentScaleH * s;
		scaleX = (double) layoutParams.leftMargin / (double) parentWidth;
		scaleY = (double) layoutParams.topMargin / (double) parentHeight;
		DebugMessage.informationLog("StickyObject", "scale", "scale " + layoutParams.leftMargin + "  " + layoutParams.topMargin + "  " + layoutParams.width + "  " + layoutParams.height);
		reScaling(parentWidth, parentHeight);
	}

	/**
	 * Field named after its class; assigned in the constructor and fed every event in
	 * onTouchEvent.
	 */
	GestureDetector GestureDetector;
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	PointF start = new PointF();
	PointF mid = new PointF();
	PointF oldmid = new PointF();
	PointF midPoint = new PointF();
	PointF starMid;
	/**
	 * Finger distance when the second finger went down; the base of the pinch ratio.
	 */
	float oldDist = 1f;
	PointF oldDistPoint = new PointF();
	private int mode = NONE;

	/**
	 * Records the start of each touch, and returns true only for a second finger going down. That
	 * takes the rest of the stream away from the children for the pinch; single-finger events are
	 * not intercepted. twoFinger is reset on every call.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		twoFinger = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				firstTime = System.currentTimeMillis();
				twoFinger = false;
				start.set(event.getRawX(), event.getRawY());
				lastX=start.x;
				lastY=start.y;
				mode = DRAG;
				DebugMessage.informationLog("StickyObject", "onInterceptTouchEvent", count + ": 首次觸控螢幕layout大小: " + layoutParams.width + ", " + layoutParams.height);
				count++;
				// Raw minus local gives the view's screen position; subtracting the margin leaves
				// the parent's screen origin. A view at screen x 300 with leftMargin 200 gives
				// offset 100.
				modifypositionX = event.getRawX() - event.getX() - iniLeftMargin;
				modifypositionY = event.getRawY() - event.getY() - iniTopMargin;
				DebugMessage.informationLog("StickyObject", "onInterceptTouchEvent", "StickyPage : " + modifypositionX + "," + modifypositionY);
				previousLayoutParams.leftMargin = layoutParams.leftMargin;
				previousLayoutParams.topMargin = layoutParams.topMargin;
				previousLayoutParams.width = layoutParams.width;
				previousLayoutParams.height = layoutParams.height;

				break;


			case MotionEvent.ACTION_UP:

				twoFinger = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				twoFinger = true;
				firMove = true;
				oldDist = spacing(event);
				oldDistPoint = spacingPoint(event);
				DebugMessage.informationLog("StickyObject", "onInterceptTouchEvent", layoutParams.leftMargin + "  " + layoutParams.topMargin + "  " + layoutParams.width + "  " + layoutParams.height);

				// Fingers 10 px apart or less do not start a pinch, and mode stays DRAG.
				if (oldDist > 10f)
				{
					mode = ZOOM;
					// The size fractions are frozen here as the base that scale multiplies.
					currentScaleW = scaleW;
					currentScaleH = scaleH;
					DebugMessage.informationLog("StickyObject", "onInterceptTouchEvent", "curr=" + currentScaleW + ", " + currentScaleH);
					midPoint(oldmid, event);
					OuttermidPoint(new PointF(), event);
				}
				break;
		}
		if (twoFinger)
			return true;
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		DebugMessage.informationLog("StickyObject", "onTouchEvent", "StickyObject onTouchEvent catch the event on onTouchEvent");


		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			// Re-enables page scrolling and passes the before and after layouts to addStateStep. A
			// normal note shrunk under 400x300 is reset to that size and then minimised.
			case MotionEvent.ACTION_UP:
				Main.ScrollView.setScrollEnable(true);
				secondTime = System.currentTimeMillis();
				Main.controller.addStateStep(this,previousLayoutParams,layoutParams,0,0);


				if (stickyMode == StickyMode.NormalMode && (layoutParams.width < 400 || layoutParams.height < 300))
				{
					layoutParams.width = 400;
					layoutParams.height= 300;
					scaleW = (double) layoutParams.width / parentWidth;
					scaleH = (double) layoutParams.height / parentHeight;
					stickyView.reScaling(layoutParams.width,layoutParams.height,false);
					minimumStickyView(true);
				}

				requestLayout();


				// Fitting happens after the size floor, and its margins become the committed
				// margins before the state is sent out.
				autoFitToBound();
				iniLeftMargin = layoutParams.leftMargin;
				iniTopMargin = layoutParams.topMargin;

				if(imageSection != null)
				{
					if(GlobalSetting.isDualSyncEnabled)
				    {
						Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.stickyDraw, getAttribute());
				    }
					else
				    {

						imageSection.sendSinglePageNote();

				    }
				}
				break;

			case MotionEvent.ACTION_MOVE:

				// Uses raw coordinates because the view moves under the finger. The fractions are
				// updated, so a later reScaling keeps the new position.
				if (mode == DRAG)
				{
					int moveX = (int) (event.getRawX() - lastX);
					int moveY = (int) (event.getRawY() - lastY);
					lastX=event.getRawX();
					lastY=event.getRawY();
					layoutParams.topMargin = layoutParams.topMargin + moveY;
					layoutParams.leftMargin = layoutParams.leftMargin + moveX;
					iniLeftMargin = layoutParams.leftMargin;
					iniTopMargin = layoutParams.topMargin;
					scaleX = (double) layoutParams.leftMargin / (double) parentWidth;
					scaleY = (double) layoutParams.topMargin / (double) parentHeight;
					isScale = false;

					requestLayout();
				} else if (mode == ZOOM)
				{

					// The ratio is against the start distance, e.g. fingers going from 200 px to
					// 300 px apart give 1.5.
					scale = spacing(event) / oldDist;
					DebugMessage.informationLog("StickyObject", "onTouchEvent", "scale=" + scale);
					oldDistPoint = spacingPoint(event);
					OuttermidPoint(midPoint, event);

					// Only the first move of a pinch snapshots the margins and size fractions, and
					// those fractions go into the controller map under this note's Identifier.
					if (firMove)
					{
						firMove = false;
						firstScale = scale;
						iniX = layoutParams.leftMargin;
						iniY = layoutParams.topMargin;
						finalwidth = layoutParams.width;
						finalheight = layoutParams.height;
						scaleFW = (float) finalwidth / (float) parentWidth;
						scaleFH = (float) finalheight / (float) parentHeight;
					}
					if (Main.controller.allStickyObjectSizeBeforeChangeOrient == null)
					{
						Main.controller.allStickyObjectSizeBeforeChangeOrient = new HashMap<String, Object>();
					}
					Main.controller.allStickyObjectSizeBeforeChangeOrient.put((String) attributeDictionary.get("Identifier"), scaleFW+","+ scaleFH);
					scale(scale, midPoint);
					// Cleared so that later reScaling and drags take margins from the fractions
					// again.
					isScale = false;
				}
				break;

			case MotionEvent.ACTION_DOWN:
				// Page scrolling is off for the length of the gesture and turned back on at
				// ACTION_UP.
				Main.ScrollView.setScrollEnable(false);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// After a finger lifts, moves are ignored until a new ACTION_DOWN sets DRAG again.
				mode = NONE;
				break;
		}
		// onDown returns true, so the detector keeps receiving the stream and can report a tap to
		// onSingleTapUp.
		return GestureDetector.onTouchEvent(event);
	}

	protected void autoFitToBound()
	{
		int newLeft = layoutParams.leftMargin;
		int newTop = layoutParams.topMargin;
		int width = layoutParams.width;
		int height = layoutParams.height;
		if (newLeft < 0 || newLeft + width > parentWidth)
		{
		}
		if (newTop < 0 || newTop + height > parentHeight)
		{
		}
		// Shrinks by one factor on both sides: 1200x600 in a 1000x800 parent gets min(0.833,
		// 1.333) and becomes 1000x500. The local width and height shadow the fields of the same
		// name.
		if (width > parentWidth || height > parentHeight)
		{
			// 等比例縮小以符合父容器大小
			double scaleFactor = Math.min(parentWidth / ((double) width), parentHeight / ((double) height));
			width *= scaleFactor;
			height *= scaleFactor;
			layoutParams.width = width;
			layoutParams.height = height;
			scaleW = (double) layoutParams.width / (double) parentWidth;
			scaleH = (double) layoutParams.height / (double) parentHeight;
		}
		// Left and top are clamped to 0 first, then the right and bottom edges win: parent 1000,
		// width 400 and left 700 give left 600.
		if (newLeft < 0)
			newLeft = 0;
		if (newTop < 0)
			newTop = 0;
		if (newLeft + width > parentWidth)
		{
			newLeft = parentWidth - width;
		}
		if (newTop + height > parentHeight)
		{
			newTop = parentHeight - height;
		}
		layoutParams.leftMargin = newLeft;
		layoutParams.topMargin = newTop;
		// Fractions are refreshed before reScaling, which recomputes the margins from them.
		scaleX = (double) layoutParams.leftMargin / (double) parentWidth;
		scaleY = (double) layoutParams.topMargin / (double) parentHeight;

		reScaling(parentWidth, parentHeight);

	}

	@Override
	public boolean onDown(MotionEvent e)
	{

		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Runs inside the same event, after the ACTION_UP branch has already called addStateStep.
		// It removes the last entry of the controller section's step list, then restores the note
		// if minimised, raises it above its siblings and sends the state.
		Main.controller.imageSection.stepRecordList.remove(Main.controller.imageSection.stepRecordList.size()-1);
		this.normalStickyView(true);
		this.bringToFront();
		if(imageSection != null)
		{
			if(GlobalSetting.isDualSyncEnabled)
		    {
				Main.controller.dualSyncController.sendCurrentActionWithDictionary(GlobalSetting.SyncAction.stickyDraw, getAttribute());
		    }
			else
		    {

				imageSection.sendSinglePageNote();

		    }
		}
		return true;
	}

	/**
	 * Euclidean distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private PointF spacingPoint(MotionEvent event)
	{
		PointF pointf = new PointF();
		pointf.x = event.getX(0) - event.getX(1);
		pointf.y = event.getY(0) - event.getY(1);
		return pointf;
	}

	/**
	 * getRawX is the first pointer's screen position; adding half the local offset to pointer 1
	 * gives the screen midpoint of both fingers.
	 */
	private void OuttermidPoint(PointF point, MotionEvent event)
	{
		PointF pointf = new PointF();
		pointf.x = (event.getX(1) - event.getX(0)) / 2;
		pointf.y = (event.getY(1) - event.getY(0)) / 2;
		point.set(event.getRawX() + pointf.x, event.getRawY() + pointf.y);
	}

	/**
	 * Midpoint in this view's local coordinates, used as the pinch anchor inside the note.
	 */
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private String getViewType()
	{
		return stickyView.getViewType();
	}

	public String getIdentifier()
	{
		return this.attributeDictionary.get("Identifier").toString();
	}

	public String getXFileName()
	{
		return null;
	}

	public void setXFileName(String xFileName)
	{
	}

	/**
	 * Reads the value written by setLayerIndex, parsing it through toString.
	 */
	public int getLayerIndex()
	{
		return Integer.valueOf(this.attributeDictionary.get("LayerIndex").toString());
	}

	public void setLayerIndex(int layerIndex)
	{
		this.attributeDictionary.put("LayerIndex", layerIndex);
	}

	/**
	 * Applies absolute pixel geometry and rebuilds the fractions from it. Size fractions are left
	 * alone while minimised, so restoring keeps the full size. The buttons follow the same
	 * right-to-left rule as reScaling.
	 */
	public void setLayout(int x, int y, int width, int height)
	{
		this.layoutParams.leftMargin = x;
		this.layoutParams.topMargin = y;
		this.layoutParams.width = width;
		this.layoutParams.height = height;
		scaleX = (double) layoutParams.leftMargin / (double) parentWidth;
		scaleY = (double) layoutParams.topMargin / (double) parentHeight;
		if (!isInLittleButton)
		{
			scaleW = (double) layoutParams.width / (double) parentWidth;
			scaleH = (double) layoutParams.height / (double) parentHeight;
		}
		closeParams.width = (int) (closeBtnscaleW * layoutParams.width);
		closeParams.height = (int) (closeBtnscaleH * layoutParams.height);
		minParams.width = (int) (closeBtnscaleW * layoutParams.width);
		minParams.height = (int) (closeBtnscaleH * layoutParams.height);
		settingParams.width = (int) (closeBtnscaleW * layoutParams.width);
		settingParams.height = (int) (closeBtnscaleH * layoutParams.height);
		closeParams.leftMargin = layoutParams.width - closeParams.width - (int) (scaleGap * layoutParams.width);
		minParams.leftMargin = closeParams.leftMargin - minParams.width;
		settingParams.leftMargin = minParams.leftMargin -settingParams.width;
		closeBtn.requestLayout();
		minBtn.requestLayout();
		settingBtn.requestLayout();
		stickyView.reScaling(layoutParams.width, layoutParams.height, false);
		if (stickyLittleButton != null)
			stickyLittleButton.reScaling(parentWidth, parentHeight);
		this.requestLayout();
	}

	enum StickyMode
	{
		NormalMode, MinimunMode
	}

	/**
	 * Exists only while minimised; normalStickyView removes its children and drops the reference.
	 */
	private StickyLittleButton stickyLittleButton;

	public void minimumStickyView(boolean recordStep)
	{
		DebugMessage.informationLog("StickyObject", "minimumStickyView", "iniXY=" + iniX + ", " + iniY);
		// If the map exists but has no entry for this note, the lookup throws inside the try; the
		// error is only logged and scaleFW and scaleFH keep their previous values.
		if (Main.controller.allStickyObjectSizeBeforeChangeOrient != null)
		{
			try
			{
				String scaleFWandscaleFH = Main.controller.allStickyObjectSizeBeforeChangeOrient.get((String) attributeDictionary.get("Identifier")).toString();
				String[] strFWandFH = (scaleFWandscaleFH.split(","));
				scaleFW = Double.parseDouble(strFWandFH[0]);
				scaleFH = Double.parseDouble(strFWandFH[1]);
			}
			catch (Exception e)
			{
				DebugMessage.errorLog("StickyObject", "minimumStickyView 出錯啦!!大大!! ", e.toString());
			}
		}
		else
		{
			scaleFW = scaleW;
			scaleFH = scaleH;
		}
		finalwidth = (int) (scaleFW * parentWidth);
		finalheight = (int) (scaleFH * parentHeight);
		layoutParams.leftMargin = iniX;
		layoutParams.topMargin = iniY;
		// Size stays WRAP_CONTENT when a small button already exists; it is set to the button's
		// size only when a new button is created.
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		if(stickyLittleButton == null)
		{
			DebugMessage.informationLog("StickyObject", "minimumStickyView", "add sticky LittleButton");
			stickyLittleButton = new StickyLittleButton(context,getViewType());
			stickyLittleButton.setAttributeDictionary(attributeDictionary);
			layoutParams.width = stickyLittleButton.getLayoutParams().width;
			layoutParams.height = stickyLittleButton.getLayoutParams().height;
			this.addView(stickyLittleButton);

		}
		isInLittleButton = true;

		if (recordStep)
		{
			Main.controller.addStickSizeStep(this,isInLittleButton);
		}

		stickyMode = StickyMode.MinimunMode;
		stickyView.setVisibility(View.GONE);

		closeBtn.setVisibility(View.GONE);
		minBtn.setVisibility(View.GONE);
		settingBtn.setVisibility(View.GONE);

		stickyLittleButton.setVisibility(View.VISIBLE);
		// With a text handler set, the note is hidden entirely instead of showing the small
		// button.
		if (textInputHandler!=null)
		{
			stickyLittleButton.setVisibility(View.GONE);
		}
		// Persisted so getAttribute and initial see the note as minimised.
		attributeDictionary.put("StickyViewVisibility", false);

		requestLayout();

	}

	/**
	 * Does nothing unless the note is minimised. Otherwise it restores the full size from the map
	 * entry when one exists, else from scaleW and scaleH, then shows the body and buttons again.
	 */
	public void normalStickyView(boolean recordStep)
	{
		if (isInLittleButton)
		{
			scale = firstScale;
			if (stickyLittleButton != null )
			{
				stickyLittleButton.setVisibility(View.INVISIBLE);
				stickyLittleButton.removeAllViews();
				stickyLittleButton = null;
				DebugMessage.informationLog("StickyObject", "normalStickyView", "remove sticky LittleButton");
			}
			if (Main.controller.allStickyObjectSizeBeforeChangeOrient != null)
			{
				if(Main.controller.allStickyObjectSizeBeforeChangeOrient.containsKey(attributeDictionary.get("Identifier")))
				{
					String scaleFWandscaleFH = Main.controller.allStickyObjectSizeBeforeChangeOrient.get((String) attributeDictionary.get("Identifier")).toString();
					String[] strFWandFH = (scaleFWandscaleFH.split(","));
					scaleFW = Double.parseDouble(strFWandFH[0]);
					scaleFH = Double.parseDouble(strFWandFH[1]);
				}
				else
				{
					scaleFW = scaleW;
					scaleFH = scaleH;
				}
			}
			else
			{
				scaleFW = scaleW;
				scaleFH = scaleH;
			}
			finalwidth = (int) (scaleFW * parentWidth);
			finalheight = (int) (scaleFH * parentHeight);
			layoutParams.width = finalwidth;
			layoutParams.height = finalheight;

			// Checked before stickyMode is switched at the end, so the floor applies only if the
			// mode was already Normal on entry.
			if (stickyMode == StickyMode.NormalMode && (layoutParams.width < 400 || layoutParams.height < 300))
			{
				DebugMessage.errorLog("StickyObject", "normal", "太小啦" + layoutParams.width + "," + layoutParams.height);
				layoutParams.width = 400;
				layoutParams.height= 300;
			}

			closeParams.width = (int) (closeBtnscaleW * layoutParams.width);
			closeParams.height = (int) (closeBtnscaleH * layoutParams.height);
			minParams.width = (int) (closeBtnscaleW * layoutParams.width);
			minParams.height = (int) (closeBtnscaleH * layoutParams.height);
			settingParams.width = (int) (closeBtnscaleW * layoutParams.width);
			settingParams.height = (int) (closeBtnscaleH * layoutParams.height);
			closeParams.leftMargin = layoutParams.width - closeParams.width - (int) (scaleGap * layoutParams.width);
			minParams.leftMargin = closeParams.leftMargin - minParams.width;
			settingParams.leftMargin = minParams.leftMargin -settingParams.width;

			closeBtn.requestLayout();
			minBtn.requestLayout();
			settingBtn.requestLayout();
			// Each axis is clamped on one side only, because of the else-if: a negative left goes
			// to 0, otherwise an overflowing right edge pulls left back to parent minus width.
			if(Config.stickyBorderLimitEnable)
			{
				if (layoutParams.leftMargin < 0)
				{
					layoutParams.leftMargin = 0;
					scaleX = (double)layoutParams.leftMargin/(double)parentWidth;
				}
				else if(layoutParams.leftMargin + layoutParams.width > parentWidth)
				{
					layoutParams.leftMargin = parentWidth - layoutParams.width;
					scaleX = (double)layoutParams.leftMargin/(double)parentWidth;
				}
				if (layoutParams.topMargin < 0)
				{
					layoutParams.topMargin = 0;
					scaleY = (double)layoutParams.topMargin/(double)parentHeight;
				}
				else if(layoutParams.topMargin + layoutParams.height > parentHeight)
				{
					layoutParams.topMargin = parentHeight - layoutParams.height;
					scaleY = (double)layoutParams.topMargin/(double)parentHeight;
				}
				iniLeftMargin = layoutParams.leftMargin;
				iniTopMargin = layoutParams.topMargin;
			}

			// Size fractions are taken from the final restored size, so later reScaling keeps it.
			scaleW = (double) layoutParams.width / parentWidth;
			scaleH = (double) layoutParams.height / parentHeight;
			stickyView.reScaling(layoutParams.width, layoutParams.height, false);
			stickyView.setVisibility(View.VISIBLE);
			closeBtn.setVisibility(View.VISIBLE);
			minBtn.setVisibility(View.VISIBLE);
			if (enableSettingButton)
			{
				settingBtn.setVisibility(View.VISIBLE);
			}

			stickyMode = StickyMode.NormalMode;
			attributeDictionary.put("StickyViewVisibility", true);
			stickyObject.requestLayout();
			stickyView.requestLayout();
			// Cleared before the step is recorded, so addStickSizeStep receives false.
			isInLittleButton = false;
			if (recordStep)
			{
				Main.controller.addStickSizeStep(this,isInLittleButton);
			}
		}
	}
}
