/*
 * Drives the wallpaper engine through the WallpaperHost helpers and checks what it drew into
 * WallpaperHost.screen, one pixel at a time. Each test writes the settings first, then starts the
 * engine and makes it visible through shown(). A picture's expected colour is pixel (0, 0) of its
 * decoded resource. Time passes only when idle() runs the main looper, so a tap and the redraw 800
 * ms later can be placed to the exact millisecond.
 */
package com.prirabex;

import static com.prirabex.WallpaperHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The engine's jobs, run through the wallpaper host stand-in and checked on the frame's pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWallpaperServiceTest
{
	/**
	 * The settings are written before start(), so they are already saved when the engine is
	 * created and first shown.
	 */
	private static WallpaperService.Engine shown(String wallpaper, boolean touch)
	{
		settings(wallpaper, touch);
		WallpaperService.Engine engine = start();
		show(engine, true);
		return engine;
	}

	private static int colour(int picture)
	{
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), picture).getPixel(0, 0);
	}

	/** White pixels in the 60 columns left (side -1) or right (side 1) of x = width / 2, above y = height / 2 + height / 2.5. */
	private static int hint(int side)
	{
		int x = screen.getWidth() / 2;
		// On the 320 by 470 portrait screen, 470 / 2 = 235 by integer division plus 470 / 2.5 =
		// 188.0 gives y = 423, so the strip covers rows 412 to 423.
		int y = (int) (screen.getHeight() / 2 + screen.getHeight() / 2.5);
		int white = 0;
		// The strip is 60 columns by 12 rows, so each side counts at most 720 white pixels; with x
		// = 160 and side -1 it spans columns 160 down to 101.
		for (int dx = 0; dx < 60; dx++)
		{
			for (int dy = 0; dy < 12; dy++)
			{
				white += screen.getPixel(x + side * dx, y - dy) == Color.WHITE ? 1 : 0;
			}
		}
		return white;
	}

	@Test
	public void showsTheChosenPictureStretchedToAPortraitOrLandscapeScreen()
	{
		shown("2", true);
		assertEquals(colour(R.drawable.bfot21), screen.getPixel(0, 0));
		// (319, 469) is the bottom-right pixel of the 320 by 470 portrait screen, so the picture
		// must cover both corners.
		assertEquals(colour(R.drawable.bfot21), screen.getPixel(319, 469));
		// In landscape the screen becomes 470 by 320, and the check expects the drawable bfoto21
		// there instead of bfot21.
		RuntimeEnvironment.setQualifiers("land");
		shown("2", true);
		assertEquals(470, screen.getWidth());
		assertEquals(colour(R.drawable.bfoto21), screen.getPixel(469, 319));
	}

	@Test
	public void asksForTouchInWhiteOnlyWhileTouchIsOff()
	{
		shown("1", false);
		assertTrue(hint(-1) > 0 && hint(1) > 0);
		shown("1", true);
		assertEquals(0, hint(-1) + hint(1));
	}

	@Test
	public void aTapShowsTheSecondPictureUntil800MsAfterTheLastTap()
	{
		WallpaperService.Engine engine = shown("3", true);
		tap(engine);
		// The colour is read straight after the tap, with no idle, so the switch to the second
		// picture must happen during the tap itself.
		assertEquals(colour(R.drawable.bfot32), centre());
		idle(700);
		tap(engine);
		// The tap at 700 ms restarts the wait: at 1499 ms the second picture still shows, and one
		// more millisecond, 800 after that tap, brings back the first.
		idle(799);
		assertEquals(colour(R.drawable.bfot32), centre());
		idle(1);
		assertEquals(colour(R.drawable.bfot31), centre());
	}

	@Test
	public void theTouchAfterTheBudgetTurnsTouchOffAndTheSettingsRefillIt()
	{
		WallpaperService.Engine engine = shown("1", true);
		// 10000 taps leave touch on, as the next check shows; only the tap after them turns it
		// off.
		for (int i = 0; i < 10000; i++)
		{
			tap(engine);
		}
		idle(800);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(prefs.getBoolean("touch", false));
		tap(engine);
		assertFalse(prefs.getBoolean("touch", true));
		tap(engine);
		// After touch is turned off, a further tap must leave the first picture in place.
		assertEquals(colour(R.drawable.bfot11), centre());
		// Saving touch as on and then hiding and showing the engine is what makes taps work again.
		settings("1", true);
		show(engine, false);
		show(engine, true);
		tap(engine);
		assertEquals(colour(R.drawable.bfot12), centre());
	}

	@Test
	public void aNewChoiceIsDrawnWhenTheWallpaperIsNextShown()
	{
		WallpaperService.Engine engine = shown("1", true);
		settings("4", true);
		show(engine, false);
		show(engine, true);
		assertEquals(colour(R.drawable.bfot41), centre());
		// The engine's private field bfoto is read by reflection, so renaming that field breaks
		// this test.
		Object pictures = ReflectionHelpers.getField(engine, "bfoto");
		show(engine, false);
		show(engine, true);
		assertSame("an unchanged choice is not decoded again", pictures, ReflectionHelpers.getField(engine, "bfoto"));
	}

	@Test
	public void hiddenOrWithoutSurfaceThePendingRedrawIsDropped()
	{
		WallpaperService.Engine engine = shown("2", true);
		tap(engine);
		// Hiding right after the tap means the redraw due 800 ms later must not run, so the second
		// picture stays.
		show(engine, false);
		idle(800);
		assertEquals(colour(R.drawable.bfot22), centre());
		show(engine, true);
		tap(engine);
		// The same holds when the surface is destroyed while the wallpaper is visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		idle(800);
		assertEquals(colour(R.drawable.bfot22), centre());
	}
}
