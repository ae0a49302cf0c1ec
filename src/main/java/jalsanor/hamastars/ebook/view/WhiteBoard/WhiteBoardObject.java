/*
 * Base RelativeLayout for whiteboard items that carries an attribute map and a delete mark.
 * Marking an item for deletion dims it to 30% opacity, and unmarking it restores full opacity.
 */
package jalsanor.hamastars.ebook.view.WhiteBoard;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class WhiteBoardObject extends RelativeLayout
{
	protected HashMap<String, Object> attr = null;
	
	protected boolean shouldDelete = false;
	
	public WhiteBoardObject(Context context)
	{
		super(context);
	}

	public void setAttr(HashMap<String, Object> attr)
	{
		this.attr = attr;
	}

	public HashMap<String, Object> getAttr()
	{
		return attr;
	}

	public void setShouldDelete(boolean shouldDelete)
	{
		this.shouldDelete = shouldDelete;
		
		if(shouldDelete)
		{
			this.setAlpha(0.3f);
		}
		else
		{
			this.setAlpha(1);
		}
	}

	public boolean getShouldDelete()
	{
		return shouldDelete;
	}
}
