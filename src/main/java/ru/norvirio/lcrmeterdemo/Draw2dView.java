/*
 * Renders a background picture plus two vector lines into an offscreen bitmap and shows that
 * bitmap in a given ImageView, rather than drawing on screen itself. The constructor builds the
 * bitmap and its canvas. showQuadratures turns three complex values into log-scaled points, builds
 * a blue and a red path from a shared start point, and redraws. That redraw reaches onDraw, which
 * pushes the result to the ImageView.
 */
package ru.norvirio.lcrmeterdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class Draw2dView extends View {
    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();
    final String TAG="myLogs";
    private Bitmap mBitmap;
    private Bitmap mBitmap0;
    boolean bShowLines;
    boolean bShowPicture;
    Bitmap bmp;
    Canvas canvas;
    Drawable drawable;
    ImageView ivTarget;
    Path pathBlue = null;
    Path pathRed = null;
    Path pathBlueLine = null;
    Path pathRedLine = null;
    int width, height;

    public Draw2dView(Context context, ImageView imageView, boolean bLine, boolean bFrame) {
        super(context);
        int drawableResource;
        bShowLines = bLine;
        bShowPicture = bFrame;
        ivTarget = imageView;
        if (bFrame)
            drawableResource = R.drawable.lcr_sch;
        else
            drawableResource = R.drawable.plot;
        mBitmap = BitmapFactory.decodeResource(this.getResources(), drawableResource);
        // A transparent bitmap sized like the decoded picture. It backs both the canvas and the
        // drawable, so drawing into the canvas changes what the ImageView displays.
        bmp = Bitmap.createBitmap(mBitmap.getWidth(),
                mBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);  //and this creates a transparent bitmap with height and width same as first layer
        canvas = new Canvas(bmp);
        width = canvas.getWidth();
        height    = canvas.getHeight();
        // Scaled to the canvas size so the background covers the bitmap exactly from (0,0).
        mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, false);
        drawable = new BitmapDrawable(getResources(), bmp);
        // Calling draw on the private canvas runs onDraw, which also hands the drawable to the
        // ImageView.
        draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is painted first so the lines sit on top of it.
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        if (bShowLines) {
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            if (pathRed != null) {
                mPaint.setColor(Color.RED);
                mPaint.setStrokeWidth(50);
                canvas.drawPath(pathRed, mPaint);
            }
            if (pathBlue != null) {
                mPaint.setColor(Color.BLUE);
                mPaint.setStrokeWidth(50);
                canvas.drawPath(pathBlue, mPaint);
            }
        }
        // postInvalidate queues the ImageView refresh to its UI thread, so this can run from other
        // threads.
        ivTarget.setImageDrawable(drawable);
        ivTarget.postInvalidate();
    }

    /**
     * Points are laid out in design units centered at (250,200) and scaled by k = height/400; for
     * example, a height of 800 gives k = 2 and a center at (500,400).
     */
    public void showQuadratures(double [] vals) { // calculating coordinates for plot vector points
        double k = height;
        k /= 400;
        // atan2 takes vals[10] as the vertical and vals[11] as the horizontal component; y is
        // subtracted below because screen y grows downward.
        double Uph = Math.atan2(vals[10], vals[11]);
        // The radius is logarithmic: 180·(1 + log10|v|/4). So |v| = 1 gives 180, |v| = 0.01 gives
        // 90, and any |v| at or below 1e-4, including 0, is clamped to the center.
        double Umodul = Math.max(0, 1 + Math.log10(Math.abs(Math.sqrt(vals[10] * vals[10] + vals[11] * vals[11]))) / 4);
        Umodul *= 180;
        float xV0 = (float)((250 + Umodul * Math.cos(Uph)) * k);
        float yV0 = (float)((200 - Umodul * Math.sin(Uph)) *k);
        Uph = Math.atan2(vals[0], vals[1]);
        Umodul = Math.max(0, 1 + Math.log10(Math.abs(Math.sqrt(vals[0] * vals[0] + vals[1] * vals[1]))) / 4);
        Umodul *= 180;
        float xV1 = (float) ((250 + Umodul * Math.cos(Uph)) * k);
        float yV1 = (float) ((200 - Umodul * Math.sin(Uph)) * k);
        // Blue runs from the vals[10..11] point to the vals[0..1] point; red, below, runs from the
        // same start to the vals[2..3] point.
        pathBlue = new Path();
        pathBlue.moveTo(xV0, yV0);
        pathBlue.lineTo(xV1, yV1);
        Uph = Math.atan2(vals[2], vals[3]);
        Umodul = Math.max(0, 1 + Math.log10(Math.abs(Math.sqrt(vals[2] * vals[2] + vals[3] * vals[3]))) / 4);
        Umodul *= 180;
        float xV2 = (float)((250 + Umodul * Math.cos(Uph)) * k);
        float yV2 = (float)((200 - Umodul * Math.sin(Uph)) * k);
        pathRed = new Path();
        pathRed.moveTo(xV0, yV0);
        pathRed.lineTo(xV2, yV2);
        draw(canvas);
    }
}
