/*
 * Forwards a message to the current PDF viewer, if one is active: the two ";"-separated numbers
 * after "pdf:" become its scroll ratios.
 */
package jalsanor.hamastars.ebook.PDFViewer;

import jalsanor.hamastars.ebook.utility.GlobalSetting;

public class PDFSyncHandler {

	public static void receiveMessage(String message){
		if(GlobalSetting.currentActivity instanceof PDFViewerActivity) {
			PDFViewerActivity pdfViewer = (PDFViewerActivity)GlobalSetting.currentActivity;
			message = message.substring(message.indexOf("pdf:")+4);
			pdfViewer.scrollToRatio(Float.parseFloat(message.split(";")[0]), Float.parseFloat(message.split(";")[1]));
		}
	}
	
}
