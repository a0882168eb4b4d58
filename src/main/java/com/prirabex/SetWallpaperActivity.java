/*
 * Shows the preference screen built from R.xml.prefs as the wallpaper's settings activity, and
 * reports the display's pixel size from the system-wide Resources rather than from this activity's
 * own.
 */
package com.prirabex;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;

public class SetWallpaperActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}

	/**
	 * The screen's size in pixels (x the width, y the height). It needs no Context, so the
	 * engine can call it on an instance made with new.
	 */
	public Point getScreenSize()
	{
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
