/*
 * Checks that the settings screen drives a running wallpaper. An engine is started first, then the
 * boxes on the real settings screen are unticked by clicking their rows, and the next frame is
 * read back through the service test's helpers. Unticking stars drops both star layers and
 * unticking clouds drops both clouds, leaving the background, the bokeh and the mosque.
 */
package com.prirorel.skymosklivewallpaper;

import static com.prirorel.skymosklivewallpaper.StanishteWallpaperServiceTest.layers;
import static com.prirorel.skymosklivewallpaper.StanishteWallpaperServiceTest.nextFrame;
import static com.prirorel.skymosklivewallpaper.StanishteWallpaperServiceTest.online;
import static com.prirorel.skymosklivewallpaper.StanishteWallpaperServiceTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StanishteWallpaperSettingsTest {

	static void untick(StanishteWallpaperSettings screen, String key) {
		CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
		assertTrue(box.isChecked());
		ListView list = screen.getListView();
		int row = box.getOrder();
		// The click goes through the list adapter as a tap would, which toggles the box and writes
		// its value; the box's order stands for its row index.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	@Test
	public void uncheckingStarsThenCloudsLeavesThemOutOfTheFrame() {
		StanishteWallpaperService service = online();
		start(service, 480, 800);
		StanishteWallpaperSettings screen = Robolectric.buildActivity(StanishteWallpaperSettings.class).setup().get();
		assertEquals(2, screen.getListView().getAdapter().getCount());

		untick(screen, "stars");
		assertEquals(List.of("pozadina", "bokeh_1", "bokeh_2", "oblak_manji", "dzamija", "oblak_veci"),
				layers(nextFrame(service)));
		untick(screen, "clouds");
		assertEquals(List.of("pozadina", "bokeh_1", "bokeh_2", "dzamija"), layers(nextFrame(service)));
	}
}
