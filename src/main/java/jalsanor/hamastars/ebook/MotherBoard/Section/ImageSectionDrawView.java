/*
 * Draws one overlay for a whiteboard section: either a selection shape or the stroke path being
 * drawn. When a rect is set, dispatchDraw draws a dashed oval after drawCircle, or otherwise a
 * filled rectangle with a dashed outline. With no rect, the current path is stroked in a colour
 * and width picked from the controller's touch state and draw colour, and an empty or missing path
 * clears the canvas and resets the fill colour. Each setter stores state and, where it changes the
 * picture, invalidates the view.
 */
package jalsanor.hamastars.ebook.MotherBoard.Section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import jalsanor.hamastars.ebook.Loader.Config;
import jalsanor.hamastars.ebook.Main;
import jalsanor.hamastars.ebook.utility.CheckDeviceLayout;
import jalsanor.hamastars.ebook.utility.GlobalSetting;

/**
 * @file ImageSectionDrawView.java
 *
 * @brief This basic layer (canvas) for section of whiteboard
 *
 */

public class ImageSectionDrawView extends RelativeLayout {
    final String DEV="ImageSectionDrawView";
    private Paint paint;
    private PathEffect effect;
    public int fillColor = 0;
    private Path linePath;
    private int color;
    public Rect rect;
    private Context context = null;
    public Path pathTemp;
    private boolean drawNewPath = false;
    private Matrix matrix;
    private boolean isCircle = false;
    private PointF initialPoint = null;

    public ImageSectionDrawView(Context context) {
        super(context);
        this.context = context;
        paint=new Paint();
        // The dash pattern draws 2 on, 0.5 off, 0.5 on, 0.5 off, repeating.
        effect=new DashPathEffect(new float[]{2f,0.5f,0.5f,0.5f},0);
        // pathTemp and matrix exist only under the new brush; dispatchDraw reads them only under
        // the same flag.
        if(Config.brushNewVer) {
            pathTemp = new Path();
            matrix = new Matrix();
            matrix.setScale(1f, 1f, 0, 0);
        }
    }
    public void setStrokeWidth(int width)
    {
        paint.setStrokeWidth(width);
    }
    @Override
    public void dispatchDraw(Canvas canvas) {
        // A non-null rect takes priority over any path; setting it back to null through
        // eraseSection returns the view to drawing the path.
        if(rect!=null)
        {
            if(isCircle)
            {
                // The oval is drawn once: the flag is cleared here, so a later redraw with the
                // same rect draws the rectangle instead.
                isCircle = false;
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(effect);
                paint.setColor(color);
                canvas.drawOval(new RectF(rect),paint);
            } else {
                // The fill is drawn before the outline so the dashed border stays on top.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawRect(rect, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(effect);
                paint.setColor(color);
                canvas.drawRect(rect, paint);
            }
        }
        else{
            if(linePath!=null&&!linePath.isEmpty()){
                paint.setStyle(Paint.Style.STROKE);
                // While annotating, the pen is always black at the device-scaled width, ignoring
                // the chosen draw colour.
                if(Main.controller.currentTouchState == GlobalSetting.CurrentTouchState.drawAnnotation)
                {
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(CheckDeviceLayout.getPenSizeByDeviceDpi());
                }
                else
                {
                    if(Main.controller.drawColor==GlobalSetting.DrawColor.black)
                    {
                        paint.setColor(Color.BLACK);
                        paint.setStrokeWidth(Main.controller.drawPaint.fontSize);
                    }
                    else if(Main.controller.drawColor==GlobalSetting.DrawColor.blue)
                    {
                        paint.setColor(Color.BLUE);
                        paint.setStrokeWidth(Main.controller.drawPaint.fontSize);
                    }
                    else if(Main.controller.drawColor==GlobalSetting.DrawColor.userDefined)
                    {
                        paint.setColor(Main.controller.drawPaint.color);
                        paint.setStrokeWidth(Main.controller.drawPaint.fontSize);
                    }
                    else
                    {
                        // Any other draw colour falls back to red with the device-scaled width
                        // rather than the paint's font size.
                        paint.setColor(Color.RED);
                        paint.setStrokeWidth(CheckDeviceLayout.getPenSizeByDeviceDpi());
                    }

                }
                // The dashed effect left on the shared paint by the rectangle branch is cleared so
                // strokes draw solid.
                paint.setPathEffect(null);
                if(Config.brushNewVer) {
                    // linePath is kept in unscaled coordinates and a scaled copy is drawn: at a
                    // scale ratio of 1.5, a point at (100, 40) is drawn at (150, 60).
                    pathTemp.set(linePath);
                    matrix.setScale((float) Main.controller.motherBoardContainer.getScaleRatio(), (float) Main.controller.motherBoardContainer.getScaleRatio());
                    pathTemp.transform(matrix);
                    canvas.drawPath(pathTemp, paint);
                } else {
                    if(drawNewPath)
                        canvas.drawColor(Color.TRANSPARENT);
                    drawNewPath = false;
                    canvas.drawPath(linePath, paint);
                }
            }
            else
            {
                // An empty path clears the overlay and drops the fill colour, so the next
                // rectangle draws unfilled unless setFillColor is called again.
                canvas.drawColor(0);
                fillColor = 0;
            }
        }
    }
    public void setEffect(PathEffect effect){
        this.effect=effect;
    }
    public void setPath(Path path){
        // The caller's Path object is stored, not copied, so later changes the caller makes to it
        // show on the next redraw.
        linePath=path;
        this.invalidate();
    }
    public void setNewPath(Path path){
        linePath=path;
        drawNewPath = true;
        this.invalidate();
    }
    public void setColor(int color){
        this.color=color;
    }
    public void setFillColor(int color){
        fillColor = color;
    }
    public void clearLinePath(){
        // reset empties the shared Path in place, which also empties it for the code that passed
        // it in.
        if(linePath!=null)
            linePath.reset();
        this.invalidate();
    }
    public void eraseSection(Rect rect)
    {
        this.rect = rect;
        this.invalidate();
    }

    public void drawCircle(Rect rect,PointF initialPoint)
    {
        this.rect = rect;
        isCircle = true;
        this.initialPoint = initialPoint;
        this.invalidate();
    }
}
