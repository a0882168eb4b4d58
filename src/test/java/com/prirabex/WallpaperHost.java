/*
 * Stand-in for Android's wallpaper host, the system part that binds a live wallpaper, which
 * Robolectric does not play. As a shadow of the engine's surface holder it makes lockCanvas()
 * draw into a screen-sized Bitmap; its static methods set the settings through the settings
 * screen, bind the service, create its engine, give it the surface, show and hide it, pass it
 * taps and run the main looper's time. run() is the README's start command.
 */
package com.prirabex;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager.LayoutParams;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class WallpaperHost
{
	/**
	 * Every frame is drawn into this bitmap; start() replaces it with a new display-sized one, and
	 * the tests read their pixels from it.
	 */
	static Bitmap screen;
	/**
	 * Numbers the saved PNG files; being static, it keeps counting across frames and engines.
	 */
	static int frames;
	/**
	 * Only run() sets this, so the other tests save no frames.
	 */
	static boolean record;

	@Implementation
	public Canvas lockCanvas()
	{
		// Each frame gets a new Canvas over the same bitmap, so the engine's drawing lands in
		// screen and stays there until it is drawn over.
		return new Canvas(screen);
	}

	@Implementation
	public void unlockCanvasAndPost(Canvas canvas) throws IOException
	{
		if (record)
		{
			// The prefix increment names the first file frame1.png, and mkdirs creates
			// target/frames when the first frame is saved.
			File file = new File("target/frames/frame" + ++frames + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Prints the file and the centre colour as six hex digits; the mask drops the alpha
			// byte.
			System.out.printf("%s #%06x%n", file, centre() & 0xffffff);
		}
	}

	static int centre()
	{
		return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
	}

	static void settings(String wallpaper, boolean touch)
	{
		// Going through the real settings screen saves the values into the default
		// SharedPreferences, where MyWallpaperServiceTest reads them back.
		SetWallpaperActivity activity = Robolectric.setupActivity(SetWallpaperActivity.class);
		((ListPreference) activity.findPreference("listpref")).setValue(wallpaper);
		((CheckBoxPreference) activity.findPreference("touch")).setChecked(touch);
	}

	static WallpaperService.Engine start()
	{
		WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		DisplayMetrics size = Resources.getSystem().getDisplayMetrics();
		// The bitmap uses the same system display metrics as getScreenSize(), and it must exist
		// before onSurfaceChanged so that any drawing started there has a target.
		screen = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, size.widthPixels, size.heightPixels);
		return engine;
	}

	static void show(WallpaperService.Engine engine, boolean visible)
	{
		engine.onVisibilityChanged(visible);
		// idle(0) runs the tasks already due on the main looper, so work posted on a visibility
		// change finishes before the caller checks pixels.
		idle(0);
	}

	/** As on Android, a press reaches the engine only while its touch events are enabled. */
	static void tap(WallpaperService.Engine engine)
	{
		// mWindowFlags is a private framework field read by reflection; while FLAG_NOT_TOUCHABLE
		// is set, the tap is dropped without any sign.
		if ((ReflectionHelpers.<Integer>getField(engine, "mWindowFlags") & LayoutParams.FLAG_NOT_TOUCHABLE) == 0)
		{
			engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
	}

	static void idle(int ms)
	{
		// Moves the paused main looper's clock forward by ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void run()
	{
		// The system properties orientation, wallpaper, touch and taps choose what run() shows;
		// touch stays off unless it is set to true.
		RuntimeEnvironment.setQualifiers(System.getProperty("orientation", "port"));
		settings(System.getProperty("wallpaper", "1"), Boolean.getBoolean("touch"));
		record = true;
		WallpaperService.Engine engine = start();
		show(engine, true);
		for (int i = 0; i < Integer.getInteger("taps", 0); i++)
		{
			tap(engine);
			// Each tap is followed by a full 800 ms, so the redraw due after it runs and is saved
			// before the next tap.
			idle(800);
		}
		show(engine, false);
	}
}
