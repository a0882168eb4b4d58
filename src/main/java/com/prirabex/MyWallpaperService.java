/*
 * Runs a live wallpaper that shows one of four pairs of raw-resource pictures, chosen by the
 * "listpref" preference and scaled to the screen size. The engine draws the first picture of the
 * pair each time the wallpaper becomes visible. When the "touch" preference is on, each finger
 * press flashes the second picture for 800 ms before the first is drawn again. Presses count down
 * from 10000, and when none are left the engine switches the preference off. Every redraw goes
 * through the handler posting drawRunner, which draws a single frame and never reschedules itself.
 */
package com.prirabex;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MyWallpaperService extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new MyWallpaperEngine();
	}

	/**
	 * All fields are shared by the callbacks and the handler-run draw(), so they keep their values
	 * between frames.
	 */
	private class MyWallpaperEngine extends Engine {
		private final Handler	handler		= new Handler();
		private final Runnable	drawRunner	= new Runnable()
		{
			@Override
			public void run()
			{
				draw();
			}
		};

		/**
		 * Tracks the latest visibility so that a touch does not schedule a redraw while the
		 * wallpaper is hidden.
		 */
		private boolean		   visible  = true;
		private boolean		   touchEnabled;
		SharedPreferences	   prefs;
		SetWallpaperActivity   prefer	= new SetWallpaperActivity();
		Point				   scr_point= prefer.getScreenSize();
		int					   width	= scr_point.x;
		int					   height	= scr_point.y;
		int xPos;
		int yPos;
		String				   which_w;
		Paint				   textPaint;
		/**
		 * A value of 1 means the text position has not been computed yet; draw() sets it to 2
		 * after the first frame.
		 */
		int draw=1;
		/**
		 * Presses left before touch is switched off. It starts at 10000 and drops by one per
		 * ACTION_DOWN.
		 */
		int counter;
		SharedPreferences.Editor prefed;
		Bitmap bfoto;
		Bitmap bfoto2;
		Canvas				   canvas	= null;

		/**
		 * The prefs field must be set before WhichWallpaper runs, because the wallpaper choice is
		 * read from it. The width and height fields are already filled by the field initializers
		 * at this point.
		 */
		public MyWallpaperEngine()
		{
			counter=10000;
			prefs = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
			textPaint = new Paint();
			which_w=prefs.getString("listpref", "1");
			WhichWallpaper(which_w);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Align.CENTER);
		}
		/**
		 * Loads both bitmaps for the choices "1" to "4", each scaled to exactly width by height.
		 * Any other value leaves both bitmaps null.
		 */
		public void WhichWallpaper(String which)
		{
			bfoto = null;
			bfoto2 = null;
			// A taller-than-wide size selects the bfot* resources, and any other size selects the
			// bfoto* set.
			if (height>width)
			{
				if (which.equals("1"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot11));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot12));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
				if (which.equals("2"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot21));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot22));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
				if (which.equals("3"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot31));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot32));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
				if (which.equals("4"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot41));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfot42));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
			}
			else
			{
				if (which.equals("1"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto11));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto12));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
				if (which.equals("2"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto21));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto22));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
				if (which.equals("3"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto31));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto32));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
				if (which.equals("4"))
				{
					bfoto = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto41));
					bfoto = getResizedBitmap(bfoto, height, width);
					bfoto2 = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bfoto42));
					bfoto2 = getResizedBitmap(bfoto2, height, width);
				}
			}
		}
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			this.visible = visible;
			
			if (visible)
			{
				
				touchEnabled = prefs.getBoolean("touch", false);
				if (touchEnabled)
				{
					// The counter is refilled only after it has run out and the user has switched
					// touch back on.
					if(counter==0){
						counter=10000;
					}
				}
				// Bitmaps are decoded again only when the stored choice differs, so showing the
				// wallpaper with an unchanged setting costs no reload.
				if(!which_w.equals(prefs.getString("listpref", "1"))){
					which_w=prefs.getString("listpref", "1");
					WhichWallpaper(which_w);
					
				}

				// The touch setting is applied to the engine on every SDK.
				setTouchEventsEnabled(touchEnabled);
				handler.post(drawRunner);
			}
			else
			{
				handler.removeCallbacks(drawRunner);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			handler.removeCallbacks(drawRunner);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// The new size takes effect for the bitmaps only on the next WhichWallpaper call,
			// which runs when the choice changes.
			this.width = width;
			this.height = height;
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			if (touchEnabled)
			{
				// Once the counter is 0, the next touch event of any kind turns touch off, both in
				// the engine and in the stored preference.
				if(counter>0){
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						counter--;

						// Show the second picture briefly, then redraw the first one
						SurfaceHolder holder = getSurfaceHolder();
						canvas = null;
						try
						{
							canvas = holder.lockCanvas();
							if (canvas != null)
							{
								canvas.drawBitmap(bfoto2, 0f, 0f, null);
							}
						}
						finally
						{
							if (canvas != null)
							{
								holder.unlockCanvasAndPost(canvas);
							}
						}
						// Dropping any pending redraw first means each press restarts the full 800
						// ms window. Rapid taps therefore keep the second picture showing.
						handler.removeCallbacks(drawRunner);
						if (visible)
						{
							handler.postDelayed(drawRunner, 800);
						}
					}
					// Only presses that arrive while presses are left are passed on to the base
					// engine.
					super.onTouchEvent(event);
				}else{
					prefed = prefs.edit();
					prefed.putBoolean("touch", false);
					prefed.commit();
					touchEnabled=false;
				}
			}
		}

		/**
		 * Draws the first picture at the origin. Afterward it removes any queued run of itself, so
		 * one post yields exactly one frame.
		 */
		private void draw()
		{
			SurfaceHolder holder = getSurfaceHolder();
			canvas = null;
			try
			{
				canvas = holder.lockCanvas();
				if (canvas != null)
				{
					canvas.drawBitmap(bfoto, 0f, 0f, null);
					if(draw==1){
						xPos = (canvas.getWidth() / 2);
						// The text sits at the horizontal centre and at h/2 + h/2.5. For a 600 by
						// 1000 canvas this gives x = 300 and y = 500 + 400 = 900. The position is
						// fixed after the first frame.
						yPos = (int) ((canvas.getHeight() / 2) + (canvas.getHeight() / 2.5));
						draw=2;
					}

					if (!touchEnabled)
					{
						canvas.drawText("Enable touch in settings", xPos, yPos, textPaint);
					}
				}
			}
			finally
			{
				if (canvas != null)
				{
					holder.unlockCanvasAndPost(canvas);
				}
			}
			handler.removeCallbacks(drawRunner);
		}
		/**
		 * Stretches to the exact target size without keeping the aspect ratio. The height argument
		 * comes before the width. For example, 1080x1920 to 720x1280 scales both axes by about
		 * 0.667. Passing false turns off filtering during the scale.
		 */
		public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			return Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
		}
	}
}
