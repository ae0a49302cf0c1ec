/*
 * Provides the reader's click, item-click, editor-action and dialog listeners as public fields
 * tied to one Controller and Context, so layout code can attach them to views. Most handlers read
 * or change state on the Controller passed in. Some use the shared Main.controller instead, and
 * some change static flags in Config and GlobalSetting. The panel handlers switch between a full
 * view and its minimized twin inside one container, and they choose the branch by whether the full
 * view has a parent. release() sets the controller field to null, so handlers that read that field
 * cannot be used on the same instance afterwards.
 */
package jalsanor.hamastars.ebook.EventFunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jalsanor.hamastars.ebook.Controller;
import jalsanor.hamastars.ebook.GroupQuestion.GroupExamHandle;
import jalsanor.hamastars.ebook.InitialLayoutView;
import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.InteractiveProcedureSlice;
import jalsanor.hamastars.ebook.MotherBoard.Section.FlashSection;
import jalsanor.hamastars.ebook.Web.FlashPage;
import jalsanor.hamastars.ebook.WhiteBoardObject.FlashObject;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectInterface;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV2;
import jalsanor.hamastars.ebook.WhiteBoardObject.VideoObject.VideoObjectV3;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.synchronism.SyncWebviewActivity;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.Utility;

public class ClickFunction {
	/**
	 * Stored as a Context, but release() and the line-share handler cast it to Activity, so it
	 * must be an Activity there.
	 */
	Context activity;
	public String returnUrl;
	Controller controller;
	final String DEV = "ClickFunction";

	public ClickFunction(Context activity, Controller controller) {
		this.activity = activity;
		this.controller = controller;
	}
	
	/**
	 * Opens the file named by the clicked view's tag. An swf file goes to the in-app FlashPage.
	 * Every other type is handed to an outside app through a FileProvider content URI, with a MIME
	 * type chosen from the extension.
	 */
	public  View.OnClickListener AdditionalFileOpenByOutterAPP = new View.OnClickListener() {
        // Resolves fileName under the resource directory. If that file is missing, it renames a
        // sibling with the same base name and a ".dat" extension into place. For example, a
        // missing "lesson.pdf" beside an existing "lesson.dat" has the .dat file renamed to
        // "lesson.pdf". The target File is returned whether or not the rename worked, because the
        // result of renameTo is ignored, so callers check exists() themselves.
        private File getRealFile(String fileName) {
            String oldFileName = fileName.substring(0, fileName.lastIndexOf("."))+".dat";
            File file = new File(Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator+fileName);

            Log.e("oldFileName", " "+oldFileName);
            Log.e("targetFile", " "+file.getAbsolutePath());

            if(!file.exists()) {
                File OldfileName = new File(Config.getTargetDirectoryPath()+File.separator+Config.ResourceDirectoryPath+File.separator+oldFileName);

                Log.e("OldTargetFile", " "+OldfileName.getAbsolutePath());
                OldfileName.renameTo(file);
            }

            Log.d("AdditionalFileOpen", file.getPath() );
            return file;
        }

        @Override
        public void onClick(View view) {
            if (view.getTag() != null && view.getTag().toString() != null) {

                String fileName = view.getTag().toString();
                // Takes the text after the last dot, trimmed and lower-cased, so a tag of
                // "Photo.JPG" matches the "jpg" branch.
                String extName = fileName.substring(fileName.lastIndexOf(".") + 1).trim().toLowerCase();
                Log.d("AdditionalFileOpen", "onClick:  fileName=" + fileName);
                Log.d("AdditionalFileOpen", "onClick:  extName=" + extName);

                String mime = null;
                File file = null;
                // The swf branch passes the path on without checking exists(), and it returns
                // before the shared open step below.
                if (extName.compareTo("swf") == 0) {
                    file = getRealFile(fileName);
                    Intent intent = new Intent();
                    //启动网页
                    intent.setClass(activity, FlashPage.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("FilePath", file.getPath());
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    return;

                } else if (extName.compareTo("jpg") == 0 || extName.equals("png") || extName.equals("gif")) {
                    file = getRealFile(fileName);
                    Log.d("AdditionalFileOpen", file.getName() );
                    mime = "image/*";
                } else if (extName.compareTo("mp4") == 0) {
                    file = getRealFile(fileName);
                    Log.d("AdditionalFileOpen", file.getName() );
                    mime = "video/*";
                }else if (extName.compareTo("pdf") == 0) {
                    Log.d("additional", "click pdf");
                    file = getRealFile(fileName);
                    mime = "application/pdf";

				} else if (extName.compareTo("doc") == 0) {
					Log.d("additional", "click doc");
					file = getRealFile(fileName);
					mime = "application/msword";
				} else if (extName.compareTo("xls") == 0) {
					Log.d("additional", "click xls");
					file = getRealFile(fileName);
					mime = "application/vnd.ms-excel";
                } else if (extName.compareTo("ppt") == 0 || extName.compareTo("pptx") == 0 || extName.compareTo("pps") == 0) {
                    Log.d("additional", "click ppt extName="+extName);
                    file = getRealFile(fileName);
                    mime = "application/vnd.ms-powerpoint";
                } else {
					Log.d("additional", "click other");
					file = getRealFile(fileName);
					mime = "application/*";
                }
                // If the file is still missing after the .dat rename attempt, the click does
                // nothing and shows no message.
                if (file!=null && file.exists()) {
                    try {
                        // The authority is the package name plus ".provider" and must match a
                        // provider declared for the app. If it does not, getUriForFile throws, and
                        // the catch below shows the no-reader toast.
                        final String providerName = activity.getApplicationContext().getPackageName() + ".provider";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri contentUri = FileProvider.getUriForFile(activity, providerName, file);
                        intent.setDataAndType(contentUri, mime);
                        // Without this read grant, the receiving app could not open the content
                        // URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(activity,
                                Utility.getString("noneSuitableReader", "找不到適合的閱讀器"), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }
    };
	
	public View.OnClickListener RefreshBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Resets the book scale to 1.0.
			controller.motherBoardContainer.reSizeBook(1.0);
		}
	};
	
	public View.OnClickListener cleanSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			controller.currentTouchState = GlobalSetting.CurrentTouchState.none;
			controller.cleanUserCreateObject();
		}
	};

    /**
     * Tears down in a fixed order: it sends the sync return message and unregisters the receiver,
     * then stops the music, then clears the exam flags, and finally releases the controller. Every
     * step except the last needs controller to be non-null, so this order matters.
     */
    public void release() {
        if(Config.screenSynchronousEnable) {
            try {
                // Only a sync sender or an observable device tells the server that it is returning
                // to the bookcase.
                if(GlobalSetting.screenSynState == GlobalSetting.ScreenSynState.screenSynStateSender ||
                            GlobalSetting.screenSynObserveState == GlobalSetting.ScreenSynObserveState.screenSyncStateObservable) {
                    MessagePackage messagePackage = new MessagePackage();
                    messagePackage.addMessageDataTypeScreenSyncMessage(GlobalSetting.ScreenSyncMessage.screenSyncMessageRetuenBookcase, "");
                    MessagePackageController.sendMessageToServer(activity, messagePackage);
                }

                // The receiver field is set to null after unregistering, so a second release skips
                // this step. A receiver that was never registered raises IllegalArgumentException,
                // which is caught and logged.
                if (controller != null && controller.myBroadcastReceiver != null) {
                    ((Activity) activity).unregisterReceiver(controller.myBroadcastReceiver);
                    controller.myBroadcastReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                Log.e("ClickFunction", e.toString());
            }
        }
        // Stops background music. A missing controller, music controller or player shows up as a
        // NullPointerException, which is caught and logged.
        try {
            controller.backgroundMusicController.SoundPlayer.stop();
        } catch (NullPointerException e) {
            Log.e("ClickFunction",
                    "onKeyDown  NullPointerException e=" + e.toString());
        } catch (Exception e) {
            Log.e("ClickFunction", "onKeyDown  Exception e=" + e.toString());
        }
        // These are static flags, so they are reset here or the next book would still see exam
        // recording and random-question mode turned on.
        Config.examinesRecord = false;
        GlobalSetting.isRandomQuestion = false;
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }
	
	/**
	 * Works as a toggle on the wrong-question panel. A detached panel is added and brought to the
	 * front, and an attached one is removed.
	 */
	public View.OnClickListener wrongQuestionCloseButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(controller.wrongQuestionView.getParent() == null){
				controller.wrongQuestionViewContainer.addView(controller.wrongQuestionView);
				controller.wrongQuestionViewContainer.bringToFront();
			}else {
				controller.wrongQuestionViewContainer.removeView(controller.wrongQuestionView);
			}
		}
	};
	
	/**
	 * When the full panel is attached, it is swapped for the minimized panel. When it is detached,
	 * the full panel is added again and the container's other children are left as they are.
	 */
	public View.OnClickListener wrongQuestionMinButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(controller.wrongQuestionView.getParent() == null){
				controller.wrongQuestionViewContainer.addView(controller.wrongQuestionView);
				controller.wrongQuestionViewContainer.bringToFront();
			}else {
				controller.wrongQuestionViewContainer.removeView(controller.wrongQuestionView);
				controller.wrongQuestionViewContainer.addView(controller.wrongQuestionMinView);
				controller.wrongQuestionViewContainer.bringToFront();
			}
		}
	};
	
	/**
	 * The reverse of the minimize handler: a detached full panel replaces the minimized one, and
	 * an attached full panel is removed.
	 */
	public View.OnClickListener wrongQuestionMaxButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(controller.wrongQuestionView.getParent() == null){
				controller.wrongQuestionViewContainer.removeView(controller.wrongQuestionMinView);
				controller.wrongQuestionViewContainer.addView(controller.wrongQuestionView);
				controller.wrongQuestionViewContainer.bringToFront();
			}else {
				controller.wrongQuestionViewContainer.removeView(controller.wrongQuestionView);
			}
		}
	};
	
	/**
	 * Minimizes or restores the exam revision panel. The layout params are copied between the full
	 * and minimized views, so each appears where the other was.
	 */
	public View.OnClickListener examWrongQuestionMinButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(controller.examRevisedView.getParent() == null){
				controller.examRevisedViewContainer.addView(controller.examRevisedView);
				controller.examRevisedView.setRevisedViewParams(controller.examRevisedView.getExamWrongQuestionViewParams());
				controller.examRevisedViewContainer.bringToFront();
			}else {
				// With clipping off, the minimized view can draw outside the container's bounds.
				// The container is then resized to fill its parent.
				controller.examRevisedViewContainer.setClipChildren(false);
				controller.examRevisedViewContainer.setClipToPadding(false);
				controller.examRevisedViewContainer.addView(controller.examRevisedMinView);
				// The full view's params are read and applied to the minimized view before the
				// full view is removed from the container.
				controller.examRevisedMinView.setExamWrongQuestionMinViewParams(controller.examRevisedView.getExamWrongQuestionViewParams());
				controller.examRevisedViewContainer.removeView(controller.examRevisedView);
				controller.examRevisedViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				controller.examRevisedViewContainer.bringToFront();
			}
		}
	};
	
	/**
	 * A plain method, not a listener. It restores the full exam panel using the minimized view's
	 * params, or removes the full panel if it is already shown.
	 */
	public void examWrongQuestionMaxButton() {
		if(controller.examRevisedView.getParent() == null){
			controller.examRevisedViewContainer.removeView(controller.examRevisedMinView);
			controller.examRevisedViewContainer.addView(controller.examRevisedView);
			controller.examRevisedView.setRevisedViewParams(controller.examRevisedMinView.getExamWrongQuestionMinViewParams());
			controller.examRevisedViewContainer.bringToFront();
		}else {
			controller.examRevisedViewContainer.removeView(controller.examRevisedView);
		}
	}
	
	
	/**
	 * Uses the same swap pattern for the countdown. In both branches the layout params are copied
	 * from the view being hidden to the view being shown, so the countdown keeps its position.
	 */
	public View.OnClickListener CountingDownMinButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(controller.countingDownLayout.getParent() == null) {
				controller.countingDownLayoutContainer.addView(controller.countingDownLayout);
				controller.countingDownLayout.setCountingDownLayoutParams(controller.countingDownMinLayout.getCountingDownLayoutParams());
				controller.countingDownLayoutContainer.bringToFront();
			} else {
				controller.countingDownLayoutContainer.removeView(controller.countingDownLayout);

				controller.countingDownLayoutContainer.addView(controller.countingDownMinLayout);
				controller.countingDownMinLayout.setCountingDownLayoutParams(controller.countingDownLayout.getCountingDownLayoutParams());
				controller.countingDownLayoutContainer.bringToFront();
			}
		}
	};
	
	/**
	 * A plain method, not a listener. If the full countdown is detached, it replaces the minimized
	 * one using the minimized one's params. Otherwise the full countdown is removed.
	 */
	public void CountingDownMaxButton() {
		if (controller.countingDownLayout.getParent() == null) {
			controller.countingDownLayoutContainer.removeView(controller.countingDownMinLayout);
			
			controller.countingDownLayoutContainer.addView(controller.countingDownLayout);
			controller.countingDownLayout.setCountingDownLayoutParams(controller.countingDownMinLayout.getCountingDownLayoutParams());
			controller.countingDownLayoutContainer.bringToFront();
		} else {
			controller.countingDownLayoutContainer.removeView(controller.countingDownLayout);
		}
	}

	/**
	 * The clicked button's parent must be a VideoObjectV2.VideoScrollBar, or the cast throws. The
	 * play call goes to the grandparent when it is a VideoObjectV2 or VideoObjectV3, and any other
	 * grandparent is ignored.
	 */
	public View.OnClickListener VideoBarPlay = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (((VideoObjectV2.VideoScrollBar) v.getParent()).getParent() instanceof VideoObjectV2) {
				((VideoObjectV2) ((VideoObjectV2.VideoScrollBar) v
						.getParent())
						.getParent()).startVideo();
			} else if (((VideoObjectV2.VideoScrollBar) v
					.getParent()).getParent() instanceof VideoObjectV3) {
				((VideoObjectV3) ((VideoObjectV2.VideoScrollBar) v
						.getParent())
						.getParent()).startVideo();
			}
		}

	};

	/**
	 * Uses the same parent and grandparent lookup as the play handler, and calls pause.
	 */
	public View.OnClickListener VideoBarPause = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (((VideoObjectV2.VideoScrollBar) v.getParent()).getParent() instanceof VideoObjectV2) {
				((VideoObjectV2) ((VideoObjectV2.VideoScrollBar) v
						.getParent())
						.getParent()).pauseVideo();
			} else if (((VideoObjectV2.VideoScrollBar) v
					.getParent()).getParent() instanceof VideoObjectV3) {
				((VideoObjectV3) ((VideoObjectV2.VideoScrollBar) v
						.getParent())
						.getParent()).pauseVideo();
			}
		}

	};

	/**
	 * Uses the same parent and grandparent lookup as the play handler, and calls stop.
	 */
	public View.OnClickListener VideoBarStop = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (((VideoObjectV2.VideoScrollBar) v.getParent()).getParent() instanceof VideoObjectV2) {
				((VideoObjectV2) ((VideoObjectV2.VideoScrollBar) v
						.getParent())
						.getParent()).stopVideo();
			} else if (((VideoObjectV2.VideoScrollBar) v
					.getParent()).getParent() instanceof VideoObjectV3) {
				((VideoObjectV3) ((VideoObjectV2.VideoScrollBar) v
						.getParent())
						.getParent()).stopVideo();
			}
		}

	};

	/**
	 * StopVideo and StarVideo swap each other onto the clicked view, so a single tap toggles
	 * playback. The view itself must implement VideoObjectInterface.
	 */
	public View.OnClickListener StopVideo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("video", "click");
			((VideoObjectInterface) v).stopVideo();
			v.setOnClickListener(StarVideo);
		}

	};

	public View.OnClickListener StarVideo = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("video", "click");
			((VideoObjectInterface) v).startVideo();
			v.setOnClickListener(StopVideo);
		}

	};
	
	/**
	 * Dispatches by the view's runtime type, and any view that is neither a FlashObject nor a
	 * FlashSection is ignored.
	 */
	public View.OnClickListener StarFlash = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Log.d("StarFlash", "click");
			if(v instanceof FlashObject){
				((FlashObject) v).starVideo();
				Log.d("StarFlash", "FlashObject");
			}else if(v instanceof FlashSection){
				((FlashSection) v).starVideo();
				Log.d("StarFlash", "FlashSection");
			}

		}
		
	};
	
	public DialogInterface.OnClickListener MessageOnly = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Setting the field to null after release keeps a repeated click from releasing the
			// same dialog twice.
			if (controller.errorMessageDialog != null) {
				controller.errorMessageDialog.release();
				controller.errorMessageDialog = null;
			}

		}
	};

	// Gallery方式
	public AdapterView.OnItemClickListener GalleryClick = new AdapterView.OnItemClickListener() {
		// Has two modes. In note-moving mode, a selectedPage of -1 means no source page is chosen
		// yet: the first click picks a source that has notes, a click on that same page cancels,
		// and a click on another page moves the notes there. Outside that mode, a click jumps to
		// the page.
		@Override
		public void onItemClick(AdapterView<?> parent, View menuItem, int position, long arg3) {
			if (controller.galleryContainer.isMovingNote) {
				if (controller.galleryContainer.selectedPage == -1) {
					// Starts from the page's stored user-object list. When that list is null or
					// empty and the page is the current slice, the list comes from
					// motherboard.save() instead.
					List<HashMap<String, Object>> hashmapList = Main.controller.ProcedureSliceList.get(position).getUserCreateObjectDictionaryArray();
					if (Main.controller.ProcedureSliceList.get(position).getUserCreateObjectDictionaryArray() == null || Main.controller.ProcedureSliceList.get(position).getUserCreateObjectDictionaryArray().size() == 0) {
						if (position == Main.controller.CurrentSlice) {
							hashmapList = Main.controller.ProcedureSliceList.get(position).motherboard.save();
						}
					}
					if (hashmapList != null && hashmapList.size() > 0) {
						boolean hasNotePage = false;
						// Entries whose "IsPatch" is "true" are skipped, and any other non-empty
						// map counts as a note. For example, [{IsPatch:"true"}, {}] has no note,
						// so the no-notes dialog is shown.
						for (HashMap<String, Object> hashMap: hashmapList) {
							if (hashMap.containsKey("IsPatch") && hashMap.get("IsPatch").equals("true")) {
							} else 	if(hashMap.size() > 0){
								hasNotePage = true;
								break;
							}
						}

						if (hasNotePage) {
							controller.galleryContainer.selectedPage = position;
							controller.galleryContainer.selectedMenuItem = menuItem;
							// Marks the selection by making visible the menu item's first child
							// tagged "selection".
							for (int i = 0; i < ((ViewGroup) menuItem).getChildCount(); i++) {
								if (((ViewGroup) menuItem).getChildAt(i).getTag() != null && ((ViewGroup) menuItem).getChildAt(i).getTag().equals("selection")) {
									((ViewGroup) menuItem).getChildAt(i).setVisibility(View.VISIBLE);
									break;
								}
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage("此頁無筆記");
							builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
							builder.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("此頁無筆記");
						builder.setPositiveButton(Utility.getString("okMsg", "確定"), null);
						builder.show();
					}
				} else if (controller.galleryContainer.selectedPage == position) { // 取消移動註記
					for (int i = 0; i < ((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildCount(); i++) {
						if (((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag() != null && ((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag().equals("selection")) {
							((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildAt(i).setVisibility(View.GONE);
							break;
						}
					}
					controller.galleryContainer.selectedPage = -1;
				} else {
					// If the move fails, the source stays selected and highlighted, so another
					// target page can be clicked.
					boolean moveSuccess = Main.controller.moveNote(Main.controller.galleryContainer.selectedPage, position);
					if(moveSuccess){
						for (int i = 0; i < ((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildCount(); i++) {
							if (((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag() != null && ((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildAt(i).getTag().equals("selection")) {
								((ViewGroup) controller.galleryContainer.selectedMenuItem).getChildAt(i).setVisibility(View.GONE);
								break;
							}
						}
						controller.galleryContainer.selectedPage = -1;
					}
				}
			} else {
				// Toggles the gallery, resets the jump-page button image, and then jumps to the
				// clicked page.
				if (controller.galleryContainer.getVisibility() != View.GONE) {
					controller.galleryContainer.hide();
				} else {
					controller.galleryContainer.show(false);
				}
				if (Main.controller.buttonController.jumpPageButton != null) {
					Main.controller.buttonController.jumpPageButton.changeToUnPressedImage();
				}
				controller.jumpPage(position);
			}
		}
	};

	/**
	 * Checks the entered text when the keyboard action is any of the listed IME actions. The
	 * current procedure slice must be an InteractiveProcedureSlice, or the cast throws, and the
	 * view's tag must be a String key.
	 */
	public TextView.OnEditorActionListener TextInputComplete = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_NEXT
					|| actionId == EditorInfo.IME_ACTION_NONE
					|| actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {

				boolean verify = ((InteractiveProcedureSlice) controller.currentProcedureSlice()).
						verifyOperation((String) v.getTag(), v.getText()
								.toString());

				// Outside a group exam, a correct answer locks the field and hides the keyboard,
				// while a wrong answer refocuses the field for another try. During a group exam,
				// only the keyboard is hidden, whatever the result.
				if (!GroupExamHandle.getIsExam()) {
					if (verify) {
						v.setFocusable(false);
						v.clearFocus();
						Utility.hideKeyboard(activity);
					} else {
						v.clearFocus();
						v.requestFocus();
					}
				} else
					Utility.hideKeyboard(activity);
			}
			// Always returns true, so every action is consumed and the IME's default handling,
			// such as moving focus on NEXT, does not run.
			return true;
		}
	};

	public DialogInterface.OnClickListener alertMessageClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Releases the alert message but keeps the field set.
			if (controller.alertMessage != null) {
				controller.alertMessage.release();
			}
		}
	};

	/**
	 * 交卷後的檢視答案按鈕事件
	 */
	public View.OnClickListener answerStateButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("ClickFunction", "answerStateButtonListener");
			// The page address is the configured host plus a fixed path. It is opened in the web
			// view with sync turned off.
			String url = Config.HOST_URL
					+ "/QAExam/AnswerStatus.aspx";

			Intent intent = new Intent();
			// 啟動網頁
			intent.setClass(activity,
					SyncWebviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("syncEnable",
					false);
			// 使用Bundle方法來傳遞參數
			bundle.putString("NAVIGATETO", url);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	};

	/**
	 * 	影像註記截取方式1：截取整個畫面的影像
	 */
	public View.OnClickListener shareFullScreenButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("ClickFunction", "擷取畫面整頁分享按鈕事件");
			// Cancels any rectangle selection first, so full-screen mode replaces it.
			controller.cancelSelectingSubScreenAndSharingToSocialNetwork();

			controller.screenshotChoice = GlobalSetting.ScreenshotChoice.fullScreen;

				controller.screenshotChoiceLayout.setVisibility(View.GONE);
				// The image section of the current page is stored on the controller, and the share
				// handlers below draw on it.
				controller.imageSection = Utility.getImageSectionFromPage(Main.controller.CurrentSlice);

				controller.socialShareChoiceView.setVisibility(View.VISIBLE);
				controller.socialShareChoiceView.bringToFront();
		}
	};

	/**
	 * 	影像註記截取方式2：截取部分影像(長方形區域)
	 */
	public View.OnClickListener shareSubScreenButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("ClickFunction", "畫面擷取分享按鈕事件");
			// Switches rectangle-selection mode on or off depending on the current screenshot
			// choice.
			if (controller.screenshotChoice != GlobalSetting.ScreenshotChoice.subScreen) {
				controller.readyForSelectingSubScreenAndSharingToSocialNetwork();
			} else {
				controller.cancelSelectingSubScreenAndSharingToSocialNetwork();
			}
		}
	};

	public View.OnClickListener confirmShareSubScreenshotButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("ClickFunction", "確定畫面擷取分享按鈕事件");

				// Hides the confirm bar and shows the share-target chooser in front of the other
				// views.
				controller.subScreenshotConfirmLayout.setVisibility(View.GONE);

				controller.socialShareChoiceView.setVisibility(View.VISIBLE);
				controller.socialShareChoiceView.bringToFront();
		}
	};

	/**
	 * 取消註記，清除所有繪圖部分，重新回到最初狀態
	 */
	public View.OnClickListener cancelShareSubScreenshotButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Main.controller.returnToInitialStateOfShareScreenshot();
		}
	};

	/**
	 * 關閉輸入分享訊息視窗
	 */
	public View.OnClickListener closeInputSharedMessageWindowButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Utility.hideKeyboard(activity);

			// A null check guards the chooser here, but the later share handlers use it without
			// one.
			if (Main.controller.socialShareChoiceView != null) {
				Main.controller.socialShareChoiceView.setVisibility(View.GONE);
			}

			// 若是部份截圖的模式，需要回到確認部份截圖模式的按鈕按下後的狀態
			if (Main.controller.screenshotChoice.equals(GlobalSetting.ScreenshotChoice.subScreen)) {
				Main.controller.subScreenshotConfirmLayout.setVisibility(View.VISIBLE);

				if (Main.controller.inputSharedMessageLayout != null) {
					Main.controller.inputSharedMessageLayout.setVisibility(View.GONE);
				}

				InitialLayoutView.getSelf().replaceSubScreenshotConfirmLayout();
			} else { // 若是整頁截圖的模式，需要回到最初狀態
				Main.controller.returnToInitialStateOfShareScreenshot();
			}
		}
	};

	/**
	 * Facebook分享按鈕，目前不做任何處理
	 */
	public View.OnClickListener shareScreenshotViaFacebookButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		}
	};

	public View.OnClickListener shareScreenshotViaLineButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Clears the erase section and hides the rectangle handles before the share call runs.
			controller.imageSection.drawEraseSection(null);
			controller.imageSection.layoutForRectAdjustmentPoint.setVisibility(View.GONE);

			Main.controller.socialShareChoiceView.setVisibility(View.GONE);
			// Needs activity to be an Activity. Afterwards the whole screenshot state is reset.
			controller.shareScreenshotToLine((Activity) activity);
			Main.controller.returnToInitialStateOfShareScreenshot();
		}
	};

	public View.OnClickListener shareScreenshotViaEmailButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			controller.imageSection.drawEraseSection(null);
			controller.imageSection.layoutForRectAdjustmentPoint.setVisibility(View.GONE);

			// Reads the typed message before sharing, so the input layout and its edit view must
			// exist at this point.
			controller.sharedMessage = controller.inputSharedMessageLayout.shareMessageEditView.getText().toString();
			controller.shareScreenshotViaEmail();
			Main.controller.returnToInitialStateOfShareScreenshot();
		}
	};

	/**
	 * 超連結功能連結類型的選擇
	 */

	public View.OnClickListener hyperlinkTypeChoiceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("ClickFunction", "插入超連結功能連結類型的選擇");
			// Acts only when the radio button is checked. Its tag must parse as an integer, or
			// parseInt throws. The value 0 selects a plain link, and 1 and 2 also open the maps or
			// video site in the web view. Any other value leaves the link type unchanged.
			RadioButton rb = (RadioButton) view;
			if (rb.isChecked()) {
				int valueOfChoice = Integer.parseInt(rb.getTag().toString());
				if (valueOfChoice == 0) { // 純網址
					Main.controller.typeOfHyperlink = GlobalSetting.TypeOfHyperlink.normal.toString();
				} else if (valueOfChoice == 1){ // googlemap
					Main.controller.typeOfHyperlink = GlobalSetting.TypeOfHyperlink.googlemap.toString();

					Intent intent = new Intent();
					intent.setClass(activity, SyncWebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("object", "HyperLinkObject");
					bundle.putString("NAVIGATETO", "https://maps.google.com.tw/");
					intent.putExtras(bundle);
					activity.startActivity(intent);
				} else if (valueOfChoice == 2) { // youtube
					Main.controller.typeOfHyperlink = GlobalSetting.TypeOfHyperlink.youtube.toString();

					Intent intent = new Intent();
					intent.setClass(activity, SyncWebviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("object", "HyperLinkObject");
					bundle.putString("NAVIGATETO", "https://www.youtube.com/");
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			}
		}
	};

}
