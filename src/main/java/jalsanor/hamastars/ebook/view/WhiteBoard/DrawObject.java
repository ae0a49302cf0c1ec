/*
 * Draws one freehand stroke on the whiteboard from a list of points stored in attr. setAttr first
 * shifts the points so they are relative to the object's rect. dispatchDraw then scales them, and
 * the stroke width, by the ratio of the board's current width to the width recorded in attr,
 * joining them into one path.
 */
package jalsanor.hamastars.ebook.view.WhiteBoard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.List;

public class DrawObject extends WhiteBoardObject {
	private DrawWhiteBoardView drawWhiteBoardView = null;
	private Paint paint = null;
	
	public DrawObject(Context context, DrawWhiteBoardView drawWhiteBoardView) {
		super(context);
		
		this.drawWhiteBoardView = drawWhiteBoardView;
	
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	public void setAttr(HashMap<String, Object> attr)
	{
		super.setAttr(attr);
		// Requires "rect" and "points" in attr; the PointF objects are changed in place, so the
		// caller's list is changed too.
		Rect rect = (Rect) attr.get("rect");
		List<PointF> points = (List<PointF>) attr.get("points");
		// make the points relative to the object's rect
		for(int i = 0 ; i < points.size(); i++)
		{
			points.get(i).x = points.get(i).x - (float) rect.left;
			points.get(i).y = points.get(i).y - (float) rect.top;				
		}
		attr.put("points", points);
	}
	@Override
	public void dispatchDraw(Canvas canvas) {
		
		// E.g. recorded boardWidth 800 and current width 400 give 0.5, so stroke 6 draws as 3 and
		// point (100,40) as (50,20).
		float scale = (float) drawWhiteBoardView.boardLayoutParams.width / Integer.parseInt(attr.get("boardWidth").toString());
		List<PointF> points = (List<PointF>) attr.get("points");
		// The color must be stored as a decimal integer string, since it is parsed with
		// Integer.parseInt.
		paint.setColor(Integer.parseInt(attr.get("color").toString()));
		paint.setStrokeWidth(Float.parseFloat(attr.get("stroke").toString()) * scale);
		
		Path path = new Path();
		for(int i = 0; i < points.size(); i++)
		{
			float x = points.get(i).x * scale;
			float y = points.get(i).y * scale;
			// The first point starts the path and every later one adds a line to it; an empty list
			// draws nothing.
			if(i == 0)
			{
				path.moveTo(x, y);
			}
			else
			{
				path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
