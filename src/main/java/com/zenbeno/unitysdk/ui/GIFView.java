/*
 * Plays the raw resource loading as an animated android.graphics.Movie, scaled uniformly to fit
 * the space the parent offers and centered in the view. Each constructor decodes it once through
 * initializeView. onMeasure then fixes the scale and size, onLayout fixes the centering offsets,
 * and onDraw picks the frame from elapsed uptime and calls invalidate to keep redrawing. Without a
 * decoded movie the view measures to its suggested minimum and draws nothing.
 */
package com.zenbeno.unitysdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zenbeno.unitysdk.R;

import java.io.IOException;
import java.io.InputStream;

public class GIFView extends View {

    public GIFView(Context context) {
        super(context);
        initializeView();
    }

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    }

    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView();
    }


    /**
     * Null when the resource could not be decoded; the measuring and drawing steps both check for
     * it.
     */
    private Movie mMovie;
    /**
     * Zero means no frame has been drawn yet; the first onDraw stores the current uptime as the
     * loop start.
     */
    private long mMovieStart = 0;

    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;
    private float mScaleH = 1.0F;
    private float mScaleW = 1.0F;
    private float mLeft;
    private float mTop;

    private void initializeView() {
        try (InputStream is = getContext().getResources().openRawResource(R.raw.loading)) {
            mMovie = Movie.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();
            float scaleH = 1.0F;
            float scaleW = 1.0F;
            int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
            // Only a bounded mode (EXACTLY or AT_MOST) limits the size; UNSPECIFIED keeps that
            // axis at scale 1.
            if(measureModeWidth != MeasureSpec.UNSPECIFIED){
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                //calculate the scale
                scaleW = (float) maximumWidth / (float) movieWidth;
            }
            int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
            if(measureModeHeight != MeasureSpec.UNSPECIFIED){
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                //calculate the scale
                scaleH = (float) maximumHeight / (float) movieHeight;
            }
            // Taking the smaller factor keeps the aspect ratio. Example: a 200x100 movie offered
            // 400 wide and 300 high gives scaleW 2, scaleH 3, scale 2 and a measured size of
            // 400x200.
            float scale = Math.min(scaleH, scaleW);
            mScaleH = scale;
            mScaleW = scale;
            mMeasuredMovieWidth = (int)(movieWidth * scale);
            mMeasuredMovieHeight = (int)(movieHeight * scale);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The parent may make the view larger than measured. Example: a 400x300 view holding a
        // 400x200 movie gives mLeft 0 and mTop 50.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2.0F;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2.0F;
    }

    Paint paint;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();

        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        if (mMovie != null) {
            int duration = mMovie.duration();
            // A zero duration, as for a single-frame image, would make the modulo below divide by
            // zero, so time cycles over one second instead.
            if (duration == 0) {
                duration = 1000;
            }
            // Example: 2500 ms after the start with a 1000 ms duration gives frame time 500.
            int relTime = (int) ((now - mMovieStart) % duration);
            mMovie.setTime(relTime);
            canvas.save();
            canvas.scale(mScaleW, mScaleH);
            // The canvas is already scaled, so the offsets are divided back into movie units: mTop
            // 50 at scale 2 becomes 25, which lands at 50 on screen.
            mMovie.draw(canvas, mLeft / mScaleW, mTop / mScaleH, paint);
            canvas.restore();
            // Requests the next frame at once, so the animation keeps running for as long as the
            // view is drawn.
            invalidate();
        }
    }

}
