/*
 * Checks the settings screen and the wallpaper's manifest entry under Robolectric. The first test
 * starts the activity and reads its preferences by key. The second resolves the services that
 * answer the wallpaper interface action, then builds a WallpaperInfo from the single match, which
 * reads the XML named in that service's meta-data.
 */
package com.prirabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest
{
	@Test
	public void settingsScreenShowsThePictureListAndTheTouchCheckbox()
	{
		SetWallpaperActivity settings = Robolectric.setupActivity(SetWallpaperActivity.class);
		// listpref and touch are the same keys that WallpaperHost.settings() sets; the list must
		// hold four entries, have "3" as its third value and default to "1".
		ListPreference list = (ListPreference) settings.findPreference("listpref");
		assertEquals(4, list.getEntries().length);
		assertEquals("3", list.getEntryValues()[2]);
		assertEquals("1", list.getValue());
		assertNotNull((CheckBoxPreference) settings.findPreference("touch"));
	}

	@Test
	public void pickerFindsTheWallpaperWithItsSettingsDescriptionAndThumbnail() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// GET_META_DATA is needed because the WallpaperInfo constructor reads its wallpaper XML
		// through the service's meta-data.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service may answer the action, so adding a second wallpaper service breaks
		// this count.
		assertEquals(1, found.size());
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(MyWallpaperService.class.getName(), info.getServiceName());
		assertEquals(SetWallpaperActivity.class.getName(), info.getSettingsActivity());
		assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(pm));
		assertNotNull(info.loadThumbnail(pm));
	}
}
