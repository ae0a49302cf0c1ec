/*
 * Drives the reader's page-turn cycle for its two content loaders, each holding a current, forward
 * and backward web view. switchWebView swaps the current view with a neighbour slot and moves the
 * live client and scroll callback onto the new current view. checkPageLoaded runs on a new
 * background thread, polling content height and scroll state with capped sleeps, and branches on
 * fullScreenType and the loader's jumpPageType before handing off to the single- or double-page
 * loaders or starting another jump. onPageChangingFinished then completes the turn on the UI
 * thread. All shared state lives in static fields of EPubGlobalValue and EPubReader, which must be
 * set up before these methods run.
 */
package jalsanor.hamastars.ebook.EPubReader.Controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import jalsanor.hamastars.ebook.EPubReader.Content.EPubContentLoader;
import jalsanor.hamastars.ebook.EPubReader.Content.EPubWebView;
import jalsanor.hamastars.ebook.EPubReader.EPubGlobalValue;
import jalsanor.hamastars.ebook.EPubReader.EPubPageList;
import jalsanor.hamastars.ebook.EPubReader.EPubReader;
import jalsanor.hamastars.ebook.EPubReader.EPubUtility;
import jalsanor.hamastars.ebook.Loader.Config;

/**
 * Holds no page state of its own; every method reads and writes the static reader globals, so one
 * instance can serve both loaders.
 */
public class LoadedPageController {

	private String TAG = "LoadedPageController";
	/**
	 * Must be an Activity: both onPageChangingFinished and checkPageLoaded cast it to post work
	 * with runOnUiThread, and any other Context throws ClassCastException there.
	 */
	private Context context = null;
	
	/**
	 * Pass the hosting Activity here, since the stored context is later cast to Activity.
	 */
	public LoadedPageController(Context context){
		this.context = context;
	}
	//切換firstWebView、secondWebView的當前頁面
	public void switchWebView(EPubContentLoader contentLoader, boolean forward){
		// This is a swap, not a three-way rotation: the chosen neighbour view becomes current and
		// the old current view takes the neighbour's slot, while the opposite slot is untouched.
		EPubWebView newWebView = null;
		if(forward){
			newWebView = contentLoader.forwardContent;
			contentLoader.forwardContent = contentLoader.currentContent;
			contentLoader.forwardContentPage = EPubUtility.urlToFilePageIndex(contentLoader.currentContent.getUrl()) + 1;
		}
		else{
			newWebView = contentLoader.backwardContent;
			contentLoader.backwardContent = contentLoader.currentContent;
			contentLoader.backwardContentPage = EPubUtility.urlToFilePageIndex(contentLoader.currentContent.getUrl()) + 1;
		}
		// From here on, currentContent is the incoming view; it gets the main client and the
		// scroll callback so that only the visible view reports loads and scrolls to the content
		// controller.
		contentLoader.currentContent = newWebView;
		contentLoader.currentContent.setVisibility(View.VISIBLE);
		contentLoader.currentContent.setWebViewClient(contentLoader.contentWebViewClient);
		contentLoader.currentContent.setOnScrollChangedCallback(new EPubWebView.OnScrollChangedCallback() {
			
			@Override
			public void onScroll(int moveX, int moveY, int oldMoveX, int oldMoveY) {
				EPubReader.contentController.currentContentScrollEvent(contentLoader, moveX, moveY, oldMoveX, oldMoveY);
			}
		});
		//舊的設為不顯示
		if(forward){
			// After the swap, this slot holds the previous current view; it is hidden, given the
			// neighbour client, and its scroll callback is removed so scrolling it while hidden
			// reports nothing.
			contentLoader.forwardContent.setVisibility(View.INVISIBLE);
			contentLoader.forwardContent.setWebViewClient(contentLoader.forAndBackwardWebViewClient);
			contentLoader.forwardContent.setOnScrollChangedCallback(null);
		}
		else{
			contentLoader.backwardContent.setVisibility(View.INVISIBLE);
			contentLoader.backwardContent.setWebViewClient(contentLoader.forAndBackwardWebViewClient);
			contentLoader.backwardContent.setOnScrollChangedCallback(null);
		}
	}
	//頁面變換完成
	public void onPageChangingFinished(){
		// Safe to call from any thread, because all of its work is posted to the UI thread;
		// checkPageLoaded calls it from its background thread.
		EPubUtility.logMsg(TAG, "onPageChangingFinished", "\u9801\u9762\u8b8a\u63db\u7d50\u675f");
		((Activity)context).runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Any exception is only logged, so every step after the failing one (zoom, seek
				// bar, notes, preload) is skipped for this turn.
				try{
					//隱藏進度轉軸
					EPubReader.progressCircleLayout.setVisibility(View.GONE);
					EPubReader.javascriptController.playPageMusic(EPubGlobalValue.firstWebView.currentContent);
					// All six conditions must hold: both loaders on page 1, neither scrolled past
					// scrollXOffset, fullScreenType not 1, and a landscape screen; otherwise the
					// first loader becomes the touched one.
					if(EPubGlobalValue.firstWebView.scrollPosition <= EPubGlobalValue.scrollXOffset && EPubGlobalValue.secondWebView.scrollPosition <= EPubGlobalValue.scrollXOffset && EPubGlobalValue.firstWebView.currentPage == 1 && EPubGlobalValue.secondWebView.currentPage == 1 && EPubGlobalValue.fullScreenType != 1 && Config.ScreenWidth > Config.ScreenHeight)
						//雙頁橫式，封面目前是第一頁，防止兩個都是封面，強制以第二頁為主
						EPubGlobalValue.currentTouchedContentLoader = EPubGlobalValue.secondWebView;
					else
						EPubGlobalValue.currentTouchedContentLoader = EPubGlobalValue.firstWebView;
					// Clearing the jump type and the continuous flag makes the next load of either
					// loader count as a normal page turn.
					EPubGlobalValue.firstWebView.jumpPageType = EPubReader.JumpPageType.none;
					EPubGlobalValue.secondWebView.jumpPageType = EPubReader.JumpPageType.none;
					EPubGlobalValue.firstWebView.isContinuousPage = false;
					EPubGlobalValue.secondWebView.isContinuousPage = false;
					//固定排版單頁才支援縮放
					if(EPubGlobalValue.fullScreenType == 1)
						EPubGlobalValue.firstWebView.currentContent.getSettings().setSupportZoom(true);
					else
						EPubGlobalValue.firstWebView.currentContent.getSettings().setSupportZoom(false);
					//流動排版修正scrollX偏移並將scrollY歸零
					if(EPubGlobalValue.fullScreenType == 0){
						// The leftover width past the last full page becomes the offset only when
						// it is under half a view; for example, a view width of 1000 gives offset
						// 300 for content width 2300, but 0 for 2500, where the remainder 500 is
						// not under 500.
						if(EPubGlobalValue.firstWebView.currentContent.getContentWidth()%EPubGlobalValue.webViewWidth < EPubGlobalValue.webViewWidth/2)
							EPubGlobalValue.scrollXOffset = EPubGlobalValue.firstWebView.currentContent.getContentWidth()%EPubGlobalValue.webViewWidth;
						else
							EPubGlobalValue.scrollXOffset = 0;
						if(EPubGlobalValue.firstWebView.scrollPosition%EPubGlobalValue.webViewWidth != EPubGlobalValue.scrollXOffset){
							// Snaps to the start of the current page plus the offset; with width
							// 1000 and offset 300, a position of 2150 has remainder 150, not 300,
							// so it becomes 2*1000+300 = 2300.
							EPubGlobalValue.firstWebView.setScrollXPosition(EPubGlobalValue.firstWebView.scrollPosition/EPubGlobalValue.webViewWidth*EPubGlobalValue.webViewWidth + EPubGlobalValue.scrollXOffset, true);
						}
						// The inner web view and the loader are both reset to scrollY 0.
						EPubGlobalValue.firstWebView.currentContent.setScrollY(0);
						EPubGlobalValue.firstWebView.setScrollY(0);
						// The second loader is realigned only while it is visible.
						if(EPubGlobalValue.secondWebView.getVisibility() == View.VISIBLE){
							EPubGlobalValue.secondWebView.currentContent.setScrollY(0);
							EPubGlobalValue.secondWebView.setScrollY(0);
							if(EPubGlobalValue.secondWebView.scrollPosition%EPubGlobalValue.webViewWidth != EPubGlobalValue.scrollXOffset){
								EPubGlobalValue.secondWebView.setScrollXPosition(EPubGlobalValue.secondWebView.scrollPosition/EPubGlobalValue.webViewWidth*EPubGlobalValue.webViewWidth + EPubGlobalValue.scrollXOffset, true);
							}
						}
					}
					//scrollX設為未決定
					EPubGlobalValue.firstWebView.isScrollXDecided = false;
					// Both loaders must work out scrollX again on their next load.
					EPubGlobalValue.secondWebView.isScrollXDecided = false;
					
					// The mode is reset before zoom is applied, so the new text size is pushed to
					// these views only once per change.
					if(!EPubReader.ePubBookContent.textSizeChangedMode.equals(EPubReader.TextSizeChangedMode.none)){ 
						EPubReader.ePubBookContent.textSizeChangedMode = EPubReader.TextSizeChangedMode.none;
						//設定字體大小
						EPubGlobalValue.firstWebView.forwardContent.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
						EPubGlobalValue.firstWebView.backwardContent.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
						EPubGlobalValue.secondWebView.currentContent.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
						EPubGlobalValue.secondWebView.forwardContent.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
						EPubGlobalValue.secondWebView.backwardContent.getSettings().setTextZoom(EPubGlobalValue.textSizeScale);
					}
					//設定seekBar進度
					int bookPage = EPubReader.contentController.getBookPage(EPubGlobalValue.firstWebView);
					// A page of -1 leaves the seek bar where it was, but the label below is still
					// rebuilt from its current progress.
					if(bookPage != -1)
						EPubReader.pageSeekBar.setProgress(bookPage);
					EPubReader.seekBarPageView.setText(EPubReader.ePubPageList.seekBarTextFormat(EPubReader.pageSeekBar.getProgress()) + " / " + EPubPageList.totalPage);
					// Notes use the reflowable note controller in mode 0 and the fixed-layout one
					// in modes 1 and 2.
					if(EPubGlobalValue.fullScreenType == 0){
						//firstWebView註記顯示
						EPubGlobalValue.firstWebView.noteView.setVisibility(View.VISIBLE);
						EPubReader.reFlowableNoteController.loadNoteOfPage(EPubGlobalValue.firstWebView);
						//載入secondWebView註記
						if(EPubGlobalValue.secondWebView.getVisibility() == View.VISIBLE){
							EPubGlobalValue.secondWebView.noteView.setVisibility(View.VISIBLE);
							EPubReader.reFlowableNoteController.loadNoteOfPage(EPubGlobalValue.secondWebView);
						}
					} else if(EPubGlobalValue.fullScreenType == 1){
						//firstWebView註記顯示
						EPubGlobalValue.firstWebView.noteView.setVisibility(View.VISIBLE);
						EPubReader.fixedLayoutNoteController.loadNoteOfPage(EPubGlobalValue.firstWebView);
					} else if(EPubGlobalValue.fullScreenType == 2){
						// In mode 2, only one side gets notes when the second loader is on page 1,
						// or when the first loader is at or past the last entry of the page URL
						// list; in every other case both sides get them.
						if(EPubGlobalValue.secondWebView.currentPage == 1){//第一頁是封面，當做單頁繪製
							//繪製註記
							EPubGlobalValue.secondWebView.noteView.setVisibility(View.VISIBLE);
							EPubReader.fixedLayoutNoteController.loadNoteOfPage(EPubGlobalValue.secondWebView);
						}
						else if(EPubGlobalValue.firstWebView.currentPage >= EPubReader.ePubBookProperty.getPageUrlList().size()){//第二頁是封底，當做單頁繪製
							//繪製註記
							EPubGlobalValue.firstWebView.noteView.setVisibility(View.VISIBLE);
							EPubReader.fixedLayoutNoteController.loadNoteOfPage(EPubGlobalValue.firstWebView);
						}
						else{
							//firstWebView註記顯示
							EPubGlobalValue.firstWebView.noteView.setVisibility(View.VISIBLE);
							EPubReader.fixedLayoutNoteController.loadNoteOfPage(EPubGlobalValue.firstWebView);
							//載入secondWebView註記
							EPubGlobalValue.secondWebView.noteView.setVisibility(View.VISIBLE);
							EPubReader.fixedLayoutNoteController.loadNoteOfPage(EPubGlobalValue.secondWebView);
						}
					}
					//preLoadRequest
					EPubReader.preLoadController.startPreLoad();
				}catch(Exception ee){
					// Only the exception text is logged; nothing retries the finishing steps.
					EPubUtility.logMsg(TAG, "onPageChangingFinished", "Exception e:" + ee.toString());
				}
			}
			
		});
	}
	
	/**
	 * Expected after a loader's page finishes loading; it logs which loader it is, then does all
	 * of its waiting off the UI thread.
	 */
	public void checkPageLoaded(final EPubContentLoader contentLoader, final String url){
		if(contentLoader.equals(EPubGlobalValue.firstWebView))
			EPubUtility.logMsg(TAG, "checkPageLoaded", "\u5224\u65b7firstWebView\u6240\u6709\u7576\u524d\u6a94\u6848\u9801\u662f\u5426\u5df2\u8f09\u5b8c, jumpPageType=" + contentLoader.jumpPageType);
		else
			EPubUtility.logMsg(TAG, "checkPageLoaded", "\u5224\u65b7secondWebView\u6240\u6709\u7576\u524d\u6a94\u6848\u9801\u662f\u5426\u5df2\u8f09\u5b8c, jumpPageType=" + contentLoader.jumpPageType);
		// Each call starts its own thread; nothing here joins or cancels a thread from an earlier
		// call.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					//////////固定排版雙頁//////////
					if(EPubGlobalValue.fullScreenType == 2){
						// The fixed-layout handlers are called directly from this background
						// thread, unlike the reflowable path, which posts them to the UI thread.
						if(contentLoader.equals(EPubGlobalValue.firstWebView))
							EPubReader.loadDoublePage.firstWebViewDidLoadNewPage();
						else
							EPubReader.loadDoublePage.secondWebViewDidLoadNewPage();
					}
					//////////固定排版單頁//////////
					else if(EPubGlobalValue.fullScreenType != 0){
						EPubReader.loadSinglePage.didLoadNewPage();
					}
					//////////流動排版//////////
					else{
						//跨頁註腳跳轉
						if(contentLoader.jumpPageType.equals(EPubReader.JumpPageType.differentPageFootnote)){
							//contentHeight歸零
							contentLoader.currentContent.currentContentHeight = 0;
							// Waits 300 ms, then up to 16 polls of 100 ms (about 1.9 s in all) for
							// a positive height no more than 10 px above the view height; on
							// timeout it goes on anyway.
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {}
							int waitCount = 0;
							while(contentLoader.currentContent.getContentHeight() <= 0 || contentLoader.currentContent.getContentHeight() - EPubGlobalValue.webViewHeight > 10){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								waitCount++;
								if(waitCount > 15)
									break;
							}
							//UI執行
							((Activity)context).runOnUiThread(new Runnable(){

								@Override
								public void run() {
									//scrollX不決定
									contentLoader.isScrollXDecided = false;
									contentLoader.isScrollXFixed = false;
									// The flags are cleared before reloading the target url
									// through location.replace, so the reloaded page decides its
									// scroll position again.
									contentLoader.currentContent.loadUrl("javascript:window.location.replace('" + url + "');");
								}});
							// The return skips the rest of the reflowable handling for this load.
							return;
						}
						//同頁註腳跳轉
						if(contentLoader.jumpPageType.equals(EPubReader.JumpPageType.samePageFootnote)){
							if(EPubGlobalValue.fullScreenType == 0){
								//等待scrollX修正
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {}
								int waitCount = 0;
								while(!contentLoader.isScrollXFixed){
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {}
									waitCount++;
									if(waitCount > 1*10)
										break;
								}
								contentLoader.isScrollXFixed = true;
								// Snapshots scrollX; in landscape, the loop below keeps waiting,
								// up to 11 polls, while the live scrollX differs from this
								// snapshot.
								contentLoader.scrollPosition = contentLoader.currentContent.getScrollX();
								//橫式則自動定位位置
								if(Config.ScreenWidth > Config.ScreenHeight){
									waitCount = 0;
									//等待位置穩定
									while(contentLoader.currentContent.getScrollX() != contentLoader.scrollPosition){
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {}
										waitCount++;
										if(waitCount > 1*10)
											break;
									}
									contentLoader.scrollPosition = contentLoader.currentContent.getScrollX();
									//UI執行
									((Activity)context).runOnUiThread(new Runnable(){

										@Override
										public void run() {
											//scrollY歸零
											contentLoader.currentContent.setScrollY(0);
											// A known page number leads to a jump of the first
											// loader to that page; -1 instead loads the page next
											// to this one into the other loader.
											int bookPage = EPubReader.contentController.getBookPage(contentLoader);
											if(bookPage != -1){
												//頁碼是奇數補齊成偶數
												if(bookPage%2 != 0)
													bookPage -= 1;
												// Finds the file holding the page from the per-file
												// page counts; with counts [5,4,6], page 7 rounds
												// down to 6, and the loop ends on the second file
												// with pageCount 1, since 6 ≤ 5+4. A page past the
												// total stops on the last file.
												int fileCount = 0, pageCount = 0, sum = 0;
												for(int i=0;i<EPubReader.ePubPageList.totalPageArray.length;i++){
													pageCount = bookPage-sum;
													fileCount = i+1;
													sum += EPubReader.ePubPageList.totalPageArray[i];
													if(bookPage <= sum){
														break;
													}
												}
												//跳到該頁碼所在的檔案位置
												EPubGlobalValue.firstWebView.jumpPageType = EPubReader.JumpPageType.normal;
												// With pageCount 1, the x position is just
												// scrollXOffset; each later page adds one view
												// width.
												EPubReader.loadingPageController.startJumpPage(EPubGlobalValue.firstWebView, "file://" + EPubReader.ePubBookProperty.getPageUrlList().get(fileCount - 1), EPubGlobalValue.scrollXOffset + Math.max(0, (pageCount-1)* EPubGlobalValue.webViewWidth));
											}
											else{
												//另一個webView載入相鄰的頁面
												EPubContentLoader anotherWebView = null;
												if(contentLoader.equals(EPubGlobalValue.firstWebView))
													anotherWebView = EPubGlobalValue.secondWebView;
												else
													anotherWebView = EPubGlobalValue.firstWebView;
												// The other loader is marked continuous so that its
												// load is treated as the page next to this one.
												anotherWebView.jumpPageType = EPubReader.JumpPageType.normal;
												anotherWebView.isContinuousPage = true;
												int urlIndex = EPubUtility.urlToFilePageIndex(contentLoader.currentContent.getUrl());
												//另一個webView是firstWebView
												if(anotherWebView.equals(EPubGlobalValue.firstWebView)){
													//本檔案左邊已無頁面，跳到前一個檔案的最後
													if(contentLoader.scrollPosition - EPubGlobalValue.webViewWidth - EPubGlobalValue.scrollXOffset <= 10)
														EPubReader.loadingPageController.startJumpPage(anotherWebView, "file://" + EPubReader.ePubBookProperty.getPageUrlList().get(urlIndex - 1),Integer.MAX_VALUE);
													else
														EPubReader.loadingPageController.startJumpPage(anotherWebView, contentLoader.currentContent.getUrl(), contentLoader.scrollPosition - EPubGlobalValue.webViewWidth);
												}
												//另一個webView是secondWebView
												else{
													//本檔案右邊已無頁面，跳到下一個檔案的開頭
													if(contentLoader.scrollPosition + EPubGlobalValue.webViewWidth > contentLoader.currentContent.getContentWidth())
														EPubReader.loadingPageController.startJumpPage(anotherWebView, "file://" + EPubReader.ePubBookProperty.getPageUrlList().get(urlIndex + 1),0);
													else
														EPubReader.loadingPageController.startJumpPage(anotherWebView, contentLoader.currentContent.getUrl(), contentLoader.scrollPosition + EPubGlobalValue.webViewWidth);
												}
											}
										}});
									// In landscape, the finishing work happens inside these jumps,
									// so the return skips the direct call below.
									return;		
								}
								// In portrait, no neighbour page is loaded, and the turn is
								// finished directly.
								EPubReader.loadedPageController.onPageChangingFinished();
								return;
							}
						}
						else if(contentLoader.jumpPageType.equals(EPubReader.JumpPageType.search)){
							//contentHeight歸零
							contentLoader.currentContent.currentContentHeight = 0;
							// Uses the same height wait as the footnote branch, then scrolls to
							// the keyword from this background thread.
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {}
							int waitCount = 0;
							while(contentLoader.currentContent.getContentHeight() <= 0 || contentLoader.currentContent.getContentHeight() - EPubGlobalValue.webViewHeight > 10){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								waitCount++;
								if(waitCount > 15)
									break;
							}
							//顯示關鍵字
							EPubReader.javascriptController.scrollToKeyword(contentLoader.currentContent);
						}
						else{
							//contentHeight歸零
							contentLoader.currentContent.currentContentHeight = 0;
							// Waits 300 ms, then up to 21 polls of 100 ms for any positive content
							// height.
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {}
							
							int waitCount = 0;
							while(contentLoader.currentContent.getContentHeight() <= 0){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								waitCount++;
								if(waitCount > 1*10*2)
									break;
							}
							
							// Set only when reflowable CSS was applied, so the next loop also
							// waits for the content width to move more than 10 px away from one
							// view width.
							boolean needWaitCSS = false;
							//內容高度 - 螢幕高度 > 閥值危險需做流動排版
							if(contentLoader.currentContent.getContentHeight() - EPubGlobalValue.webViewHeight > 10){
								//CSS修正
								EPubReader.javascriptController.setReflowableCSS(contentLoader.currentContent);
								//繼續等待
								needWaitCSS = true;
							}
							
							// Up to 21 polls of 100 ms; on timeout it proceeds with whatever
							// layout exists.
							waitCount = 0;
							//需要等CSS執行或等contentWidth大於螢幕寬度1倍或等contentHeight底定
							while(contentLoader.currentContent.getContentHeight() - EPubGlobalValue.webViewHeight > 10 || (needWaitCSS && Math.abs(contentLoader.currentContent.getContentWidth() - EPubGlobalValue.webViewWidth) <= 10)){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								waitCount++;
								if(waitCount > 1*10*2)
									break;
							}
							
							//contentHeight歸零
							contentLoader.currentContent.currentContentHeight = 0;
							// Clears the cached height, then waits up to 41 polls of 50 ms for a
							// fresh measurement after the CSS change.
							waitCount = 0;
							while(contentLoader.currentContent.getContentHeight() <= 0){
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {}
								waitCount++;
								if(waitCount > 1*10*4)
									break;
							}
							
							// For example, with a view height of 1000 and a content height of
							// 2300, the remainder is 300, giving lastHeight 700; a modified height
							// of 800 is cut to 700, which differs from 1000, so the CSS is
							// reapplied and page counting restarts.
							if(contentLoader.currentContent.getContentHeight() > EPubGlobalValue.webViewHeight){
								//最後一頁剩餘高 = 頁高 - 內容高度除以頁高的餘數
								int lastHeight = EPubGlobalValue.webViewHeight - contentLoader.currentContent.getContentHeight()%EPubGlobalValue.webViewHeight;
								//動態高 > 剩餘高 且 剩餘高 > 0 才動態高設為剩餘高
								if(EPubGlobalValue.webViewModifiedHeight > lastHeight && lastHeight > 0)
									EPubGlobalValue.webViewModifiedHeight = lastHeight;
								//動態高與頁高不同時，重新修正CSS高度
								if(Math.abs(EPubGlobalValue.webViewModifiedHeight - EPubGlobalValue.webViewHeight) > 1){
									//重新修正CSS
									EPubReader.javascriptController.setReflowableCSS(contentLoader.currentContent);
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {}
									//重新統計
									EPubReader.ePubPageList.restartHandler();
								}
							}
							
							// A final wait of up to 16 polls of 100 ms for the height to come
							// within 10 px of the view height.
							waitCount = 0;
							//等內容高度底定
							while(contentLoader.currentContent.getContentHeight() - EPubGlobalValue.webViewHeight > 10){
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								waitCount++;
								if(waitCount > 15)
									break;
							}
							//UI執行
							((Activity)context).runOnUiThread(new Runnable(){

								// A landscape screen routes reflowable content to the double-page
								// loader for whichever loader this is; a portrait screen goes to
								// the single-page loader.
								@Override
								public void run() {
									//流動雙頁
									if(Config.ScreenWidth > Config.ScreenHeight){
										if(contentLoader.equals(EPubGlobalValue.firstWebView))
											EPubReader.loadDoublePage.firstWebViewDidLoadNewPage();
										else
											EPubReader.loadDoublePage.secondWebViewDidLoadNewPage();
									}
									else{
										//VIEW頁數
										EPubReader.loadSinglePage.didLoadNewPage();
									}
								}});
						}
					}

				}catch(Exception ee){
					// Any exception in the waiting thread ends the check with only a log line, so
					// no finishing handler runs for that load.
					EPubUtility.logMsg(TAG, "checkPageLoaded", "Exception e: " + ee.toString());
				}
			}
			
		}).start();
	}
}
