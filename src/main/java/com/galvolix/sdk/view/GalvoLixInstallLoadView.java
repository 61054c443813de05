/*
 * Draws a translucent dark disc that is cut away clockwise from twelve o'clock as a 0–100 progress
 * value rises. The shape is painted off-screen into a cached ARGB bitmap, and onDraw only copies
 * that bitmap. The bitmap is sized from explicit layout params or from the first nonzero size the
 * view receives. Each setProgress call rebuilds the bitmap through update and then invalidates, so
 * nothing appears until a bitmap exists.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GalvoLixInstallLoadView extends View {

	/**
	 * Off-screen buffer that update paints and onDraw copies; null until a positive size is known,
	 * and not recreated on later resizes.
	 */
	private Bitmap mCacheBitmap;
	private Paint mPathPaint=new Paint();
	/**
	 * Perimeter point last reached by update; it is only read within the same call.
	 */
	private int mX=0;
	private int mY=0;
	private int mWidth;
	private int mHeight;
	private int progress=0;
	
	public GalvoLixInstallLoadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GalvoLixInstallLoadView(Context context) {
		this(context,null);
	}

	public GalvoLixInstallLoadView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	private void init(){
		mPathPaint.setDither(true);
		mPathPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCacheBitmap != null) {
			canvas.drawBitmap(mCacheBitmap, 0, 0, null);
		}
		super.onDraw(canvas);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// match-parent and wrap-content give no size here: onSizeChanged makes the bitmap then
		if (params.width > 0 && params.height > 0) {
			mWidth = params.width;
			mHeight = params.height;
			mCacheBitmap=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mX=mWidth/2;
			mY=0;
		}
		super.setLayoutParams(params);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first usable size creates a buffer, so a later size change keeps the old bitmap
		// dimensions.
		if (mCacheBitmap == null && w > 0 && h > 0) {
			mWidth = w;
			mHeight = h;
			mCacheBitmap=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mX=mWidth/2;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		update();
	}
	
	private void update(){
		// Without a buffer the progress value is stored but not drawn; it takes effect on the
		// first call made after sizing.
		if (mCacheBitmap == null) {
			return;
		}
		Canvas canvas=new Canvas(mCacheBitmap);
		// Clearing the previous frame lets the shaded area shrink instead of piling up on the old
		// one.
		canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		Path path=new Path();
		path.moveTo(mWidth/2, 0);
		path.lineTo(mWidth/2, mHeight/2);
		
		// Progress is mapped onto the rectangle's perimeter, 2*(width+height), walked clockwise
		// from the top centre; e.g. a 100x100 view at 25 gives pro 100, which falls in the second
		// branch (50 to 150), so mY is 50 and the point is (100,50), three o'clock.
		float pro=(mWidth+mHeight)*2f/100f*progress;
		// The five branches cover five edges in turn: the right half of the top, the right side,
		// the bottom, the left side and the left half of the top. Each path runs from the centre
		// to the current point, then round the remaining corners back to the top centre, enclosing
		// the part still to go. At 100 or more no branch matches, the closed path has no area and
		// the overlay disappears.
		if(pro==0||pro<mWidth/2){
			mX=(int) (mWidth/2f+pro);
			path.lineTo(mX, 0);
			path.lineTo(mWidth, 0);
			path.lineTo(mWidth, mHeight);
			path.lineTo(0, mHeight);
			path.lineTo(0, 0);
			path.lineTo(mWidth/2, 0);			
		}else if(pro>=mWidth/2&&pro<mWidth/2+mHeight){
			mY=(int) (pro-mWidth/2f);
			path.lineTo(mWidth, mY);
			path.lineTo(mWidth, mHeight);
			path.lineTo(0, mHeight);
			path.lineTo(0, 0);
			path.lineTo(mWidth/2, 0);			
		}else if(pro>=(mWidth/2+mHeight)&&pro<mWidth+mWidth/2+mHeight){
			mX=(int) (mWidth-(pro-(mWidth/2+mHeight)));
			path.lineTo(mX, mHeight);
			path.lineTo(0, mHeight);
			path.lineTo(0, 0);
			path.lineTo(mWidth/2, 0);
		}else if(pro>=mWidth+mWidth/2+mHeight&&pro<mWidth+mWidth/2+mHeight*2f){
			mY=(int) (mHeight-(pro-(mWidth+mWidth/2+mHeight)));
			path.lineTo(0, mY);
			path.lineTo(0, 0);
			path.lineTo(mWidth/2, 0);
		}else if(pro>=mWidth+mWidth/2+mHeight*2f&&pro<(mWidth+mHeight)*2f){
			mX=(int) (pro-(mWidth+mWidth/2+mHeight*2f));
			path.lineTo(mX, 0);
			path.lineTo(mWidth/2, 0);
		}
		
		path.close();
		// Clipping to that wedge leaves the disc visible only over the unfinished part.
		canvas.clipPath(path);
		
		Paint paint=new Paint();
		paint.setColor(Color.parseColor("#55000000"));
		// Centre and radius both come from the width, so the disc sits in the top square of the
		// view.
		canvas.drawCircle(mWidth/2, mWidth/2, mWidth/2, paint);

		this.invalidate();
	}

}
