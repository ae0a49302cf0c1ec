package jalsanor.hamastars.ebook.WhiteBoardObject.websearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import jalsanor.hamastars.ebook.utility.Utility;

/**
 * The dialog that changes the keyword of a web-search marker (a long press on the marker): the
 * keyword is edited and OK gives the marker the new keyword and the search address of the new
 * keyword with the same engine; the page's notes are then sent again.
 */
public class WebSearchChangeKeyDialogView {

	private Context context = null;
	private WebSearchObject webSearchObject = null;

	public WebSearchChangeKeyDialogView(Context context) {
		this.context = context;
	}

	public void setWebSearchObject(WebSearchObject webSearchObject) {
		this.webSearchObject = webSearchObject;
	}

	public void show() {
		if (webSearchObject == null)
			return;
		// Kept in a final local, so that OK edits the marker the dialog was opened for.
		final WebSearchObject target = webSearchObject;
		final EditText keywordText = new EditText(context);
		keywordText.setSingleLine(true);
		keywordText.setText(target.getName());
		keywordText.setSelection(keywordText.getText().length());
		new AlertDialog.Builder(context)
				.setTitle(Utility.getString("changeKeyword", "修改關鍵字"))
				.setView(keywordText)
				.setPositiveButton(Utility.getString("okMsg", "確定"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String keyword = keywordText.getText().toString().trim();
						// An empty keyword leaves the marker as it is, but the dialog still
						// closes.
						if (keyword.length() == 0)
							return;
						// The engine is read from the old address before the new one is set.
						target.setSearchUrl(WebSearchDialogView.getSearchUrl(getEngineIndex(target), keyword));
						target.setName(keyword);
						if (target.imageSection != null)
							target.imageSection.sendSinglePageNote();
					}
				})
				.setNegativeButton(Utility.getString("cancelMsg", "取消"), null)
				.show();
	}

	/**
	 * The engine of the marker's present address (Google when it is none of the known ones).
	 */
	private int getEngineIndex(WebSearchObject target) {
		Object url = target.attributeDictionary.get("SearchUrl");
		if (url != null) {
			for (int i = 0; i < WebSearchDialogView.ENGINE_URLS.length; i++) {
				// Prefixes are matched in ENGINE_URLS order, so indexes follow ENGINE_NAMES.
				if (url.toString().startsWith(WebSearchDialogView.ENGINE_URLS[i]))
					return i;
			}
		}
		return 0;
	}
}
