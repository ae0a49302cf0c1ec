package jalsanor.hamastars.ebook.DualSync;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jalsanor.hamastars.ebook.Interface.UserCreateObject;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.MotherBoard.Section.ImageSection;
import jalsanor.hamastars.ebook.socket.InnerMessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackage;
import jalsanor.hamastars.ebook.socket.MessagePackageController;
import jalsanor.hamastars.ebook.utility.GlobalSetting;
import jalsanor.hamastars.ebook.utility.GlobalSetting.MessageDataType;
import jalsanor.hamastars.ebook.utility.ToastMsg;
import jalsanor.hamastars.ebook.utility.Utility;

/**
 * 雙子母畫線 (dual sync drawing): two devices in the same sync room draw on the same page
 * together. While it is on (GlobalSetting.isDualSyncEnabled, switched by the toolbar's multi
 * drawing button through sendOpenDualSync), every stroke, sticky and erase on a page is sent to
 * the room at once, instead of the page-note message of a sync sender.
 *
 * What is sent is the page as it is after the action: all notes of the page in the single page
 * note format (Controller.getSinglePageNoteStringbyList) in a NoteSyncDrawingData item. The sync
 * service hands it to the other device's reader as noteSyncMessageDraw, which puts the page's notes
 * in place of its own (Controller.changeSinglePageNoteByString), so both devices show the same
 * page whoever drew last. An erase is sent before the objects go: the page is sent without the
 * objects named in the erase.
 */
public class DualSyncController {
	private static final String DEV = "DualSyncController";

	private Context context;

	public DualSyncController(Context context) {
		this.context = context;
	}

	/**
	 * 開關雙向同步畫線. When it is switched on, the current page is sent once, so the other device
	 * starts from the same notes.
	 */
	public void sendOpenDualSync() {
		// Each call flips the switch, so two calls in a row leave it as it was.
		GlobalSetting.isDualSyncEnabled = !GlobalSetting.isDualSyncEnabled;
		Log.d(DEV, "sendOpenDualSync " + GlobalSetting.isDualSyncEnabled);
		if (GlobalSetting.isDualSyncEnabled) {
			new ToastMsg(context, Utility.getString("dualSyncOn", "雙向同步畫線：開啟"));
			// The page is sent only when a reader is open.
			if (Main.controller != null && Main.controller.imageSection != null)
				sendPage(Main.controller.imageSection, null);
		} else {
			new ToastMsg(context, Utility.getString("dualSyncOff", "雙向同步畫線：關閉"));
		}
	}

	/**
	 * An object was drawn or changed (draw, stickyDraw); dictionary is its attribute map.
	 */
	public void sendCurrentActionWithDictionary(GlobalSetting.SyncAction action, HashMap<String, Object> dictionary) {
		if (!GlobalSetting.isDualSyncEnabled || Main.controller == null)
			return;
		// Without an Identifier, the current page is sent.
		String identifier = (dictionary != null && dictionary.get("Identifier") != null) ? dictionary.get("Identifier").toString() : null;
		ImageSection section = findSection(identifier == null ? null : Arrays.asList(identifier));
		Log.d(DEV, "sendCurrentActionWithDictionary " + action + " " + identifier);
		if (section != null)
			sendPage(section, null);
	}

	/**
	 * Objects are about to be erased (erase); data is their identifiers, separated by commas.
	 */
	public void sendCurrentActionWithString(GlobalSetting.SyncAction action, String data) {
		if (!GlobalSetting.isDualSyncEnabled || Main.controller == null)
			return;
		Set<String> identifiers = new HashSet<String>();
		if (data != null) {
			// Example: "a, b,,a" gives {"a", "b"}.
			for (String identifier : data.split(",")) {
				if (identifier.trim().length() > 0)
					identifiers.add(identifier.trim());
			}
		}
		Log.d(DEV, "sendCurrentActionWithString " + action + " " + identifiers.size());
		ImageSection section = findSection(identifiers.isEmpty() ? null : new ArrayList<String>(identifiers));
		if (section == null)
			return;
		// Only an erase leaves out the named objects, because they are still on the page when this
		// is called. Other actions send the page as it is.
		if (action == GlobalSetting.SyncAction.erase)
			sendPage(section, identifiers);
		else
			sendPage(section, null);
	}

	/**
	 * The shown page that holds one of the objects; the current page when none does.
	 */
	private ImageSection findSection(List<String> identifiers) {
		// With double pages several sections are shown. The first one holding any of the
		// identifiers wins, in the order of the map's values.
		if (identifiers != null && Main.controller.indexOfImageSection != null) {
			for (ImageSection section : Main.controller.indexOfImageSection.values()) {
				if (section == null || section.userCreateObjectList == null)
					continue;
				for (UserCreateObject object : section.userCreateObjectList) {
					if (identifiers.contains(object.getIdentifier()))
						return section;
				}
			}
		}
		// This can be null. Both callers skip the send when it is.
		return Main.controller.imageSection;
	}

	/**
	 * Sends all notes of the page, leaving out the objects named in excluded.
	 */
	private void sendPage(ImageSection section, Set<String> excluded) {
		List<HashMap<String, Object>> notes = new ArrayList<HashMap<String, Object>>();
		for (UserCreateObject object : section.userCreateObjectList) {
			if (excluded != null && excluded.contains(object.getIdentifier()))
				continue;
			HashMap<String, Object> attribute = object.getAttribute();
			// Objects without an attribute map are not sent.
			if (attribute != null)
				notes.add(attribute);
		}
		String pageNote = Main.controller.getSinglePageNoteStringbyList(notes, section.page);
		// Nothing is sent when the notes cannot be written, so the other device keeps its notes.
		if (pageNote == null || pageNote.equals("")) {
			Log.e(DEV, "sendPage: the notes of page " + section.page + " cannot be written");
			return;
		}
		InnerMessagePackage item = new InnerMessagePackage();
		item.messageDataType = MessageDataType.messageDataTypeNoteSyncDrawingData;
		item.NoteSyncDrawingData = pageNote;
		MessagePackage pack = new MessagePackage();
		pack.list.add(item);
		MessagePackageController.sendMessageToServer(context, pack);
	}
}
