/*
 * Builds the settings screen from the settings XML and keeps its values in the preferences file
 * that the service names.
 */
package com.prirorel.skymosklivewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the picker: the stars and clouds check boxes
 * write to the preferences that the engine listens to.
 */
public class StanishteWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This comes before loading the XML so the boxes read their stored values from the
		// service's file, not the default one.
		getPreferenceManager().setSharedPreferencesName(StanishteWallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
