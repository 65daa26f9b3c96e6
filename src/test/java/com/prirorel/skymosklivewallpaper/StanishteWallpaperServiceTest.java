/*
 * Drives the wallpaper service under Robolectric the way the wallpaper system would, then checks
 * what it draws and the state it keeps. A started engine draws onto the service's canvas. The
 * shadow canvas keeps a running text log of those draws. nextFrame takes the part of that log
 * written in one 20 ms window, and layers reduces it to the ordered raw picture names. Other
 * checks read the service's fields by name through reflection, so renaming one of those fields
 * breaks a test when it runs, not when it compiles. Each network entry, preference flag and log
 * that a test depends on is set inside that test.
 */
package com.prirorel.skymosklivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.android.internal.os.HandlerCaller;
import com.flurry.android.FlurryAgent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StanishteWallpaperServiceTest {

	/** Sets the WIFI and MOBILE entries: the one named is connected, with the availability given. */
	static void network(StanishteWallpaperService service, String connectedType, boolean available) {
		ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
		String[] names = {"WIFI", "MOBILE"};
		int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
		// Both entries are rewritten on every call, so a type set earlier is cleared, and with
		// connectedType null both end up disconnected.
		for (int i = 0; i < 2; i++) {
			boolean up = names[i].equals(connectedType);
			// Only the connected entry can be available: up && available is false for the other
			// type, whatever available says.
			NetworkInfo info = ShadowNetworkInfo.newInstance(
					up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					types[i], 0, up && available,
					up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			// newInstance takes no type name, so the name is written by reflection to make
			// getTypeName give WIFI or MOBILE.
			ReflectionHelpers.setField(info, "mTypeName", names[i]);
			shadowOf(cm).setNetworkInfo(types[i], info);
		}
	}

	/** Does what the wallpaper system does with a new engine, and plays the window it attaches. */
	static StanishteWallpaperService.WallpaperEngine start(StanishteWallpaperService service, int width, int height) {
		StanishteWallpaperService.WallpaperEngine engine =
				(StanishteWallpaperService.WallpaperEngine) service.onCreateEngine();
		// No real window attaches this engine, so the fields it would get that way are set by
		// reflection, and the HandlerCaller callback ignores every message.
		ReflectionHelpers.setField(engine, "mCaller",
				new HandlerCaller(service, Looper.getMainLooper(), msg -> { }, true));
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// This is the system's order: create, then the surface size, then visible. The layers are
		// centred on the size given here.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static String drawn(StanishteWallpaperService service) {
		// Robolectric's shadow canvas appends a description of each draw call to its log, so this
		// string only grows.
		Canvas c = ReflectionHelpers.getField(service, "c");
		return shadowOf(c).getDescription();
	}

	/** Runs what is due, then lets the main looper run for 20 ms and returns what the canvas was given meanwhile. */
	static String nextFrame(StanishteWallpaperService service) {
		// Running what is already due first keeps a pending draw out of the window, so the diff
		// holds only the calls made within those 20 ms.
		shadowOf(Looper.getMainLooper()).idle();
		String before = drawn(service);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return drawn(service).substring(before.length()).trim();
	}

	static List<String> layers(String frame) {
		List<String> names = new ArrayList<>();
		// The names keep their draw order and their repeats, so a layer drawn twice appears twice.
		Matcher m = Pattern.compile("raw/(\\w+)").matcher(frame);
		while (m.find())
			names.add(m.group(1));
		return names;
	}

	static int field(StanishteWallpaperService service, String name) {
		return ReflectionHelpers.<Integer>getField(service, name);
	}

	static void drawFrames(StanishteWallpaperService.WallpaperEngine engine, int n) {
		// This calls drawFrame directly, so frames advance without idling the looper.
		for (int i = 0; i < n; i++)
			engine.drawFrame();
	}

	static StanishteWallpaperService online() {
		StanishteWallpaperService service = Robolectric.setupService(StanishteWallpaperService.class);
		network(service, "WIFI", true);
		return service;
	}

	@Test
	public void startsAndDrawsFrames() {
		StanishteWallpaperService service = online();
		start(service, 480, 800);
		// Idling for 200 ms lets the first frames run before one frame is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		String frame = nextFrame(service);
		System.out.println("One frame of the wallpaper on a 480 x 800 surface:\n" + frame);

		// These names run back to front: the stars and glow sit between the bokeh and the small
		// cloud, and the mosque sits between the two clouds.
		assertEquals(List.of("pozadina", "bokeh_1", "bokeh_2", "zvezde_staticna", "zvezde_glow",
				"oblak_manji", "dzamija", "oblak_veci"), layers(frame));
		// 470 is the longer side of Robolectric's default 320 x 470 dp mdpi screen, not of the 480
		// x 800 surface. The layers are centred on the surface: (480 - 470) / 2 = 5 and (800 -
		// 470) / 2 = 165.
		for (String fullScreen : List.of("pozadina", "bokeh_1", "bokeh_2", "zvezde_staticna", "zvezde_glow"))
			assertTrue(frame, frame.contains("raw/" + fullScreen + " scaled to 470 x 470 at (5,165)"));
		// The mosque gets 3/5 of that side, 470 / 5 * 3 = 282, centred across at (480 - 282) / 2 =
		// 99; its y is left unchecked.
		assertTrue(frame, frame.contains("raw/dzamija scaled to 282 x 282 at (99,"));
	}

	/**
	 * Gives every layer a picture 240 x 100, wider than tall, starts the service on a 640 px
	 * longer side and checks that each layer gets its share of that side and keeps its shape.
	 */
	static void assertWidePicturesScaled(boolean portrait) {
		// The hints must be in place before the service is created, because the scaled layers are
		// read from its static fields right after setup.
		for (int id : new int[] {R.raw.pozadina, R.raw.bokeh_1, R.raw.bokeh_2, R.raw.zvezde_staticna,
				R.raw.zvezde_glow, R.raw.dzamija, R.raw.oblak_veci, R.raw.oblak_manji})
			ShadowBitmapFactory.provideWidthAndHeightHints(id, 240, 100);
		Robolectric.setupService(StanishteWallpaperService.class);
		Bitmap[] layers = {StanishteWallpaperService.scale_ovana_pozadina,
				StanishteWallpaperService.scale_ovana_bokeh1, StanishteWallpaperService.scale_ovana_bokeh2,
				StanishteWallpaperService.scale_ovana_zvezde, StanishteWallpaperService.scale_ovana_zvezdeGlow,
				StanishteWallpaperService.scale_ovana_mosk, StanishteWallpaperService.scale_ovana_oblakVeliki,
				StanishteWallpaperService.scale_ovana_oblakMali};
		int side = 640;
		// These are the shares of the longer side, in layer order: the whole side for the first
		// five, 640 / 5 * 3 = 384 for the mosque, 640 / 4 = 160 for the big cloud and 640 / 7 = 91
		// for the small one.
		int[] sides = {side, side, side, side, side, side / 5 * 3, side / 4, side / 7};
		for (int i = 0; i < layers.length; i++) {
			int w = layers[i].getWidth(), h = layers[i].getHeight();
			// Portrait fits the height to the share and widens it by 240 / 100, while landscape
			// fits the width and divides. For example the mosque is 922 x 384 in portrait (384 *
			// 2.4 = 921.6) and 384 x 160 in landscape.
			assertEquals(sides[i], portrait ? h : w);
			assertEquals(Math.round(sides[i] * (portrait ? 2.4f : 1 / 2.4f)), portrait ? w : h);
		}
	}

	/**
	 * At mdpi, 360 x 640 dp is 360 x 640 px, so the longer side is 640 in both configurations.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void scalesLayersToPortraitHeight() {
		assertWidePicturesScaled(true);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void scalesLayersToLandscapeWidth() {
		assertWidePicturesScaled(false);
	}

	@Test
	public void bokehAndGlowAlphasTurnAtTheirEnds() {
		StanishteWallpaperService service = online();
		StanishteWallpaperService.WallpaperEngine engine = start(service, 480, 800);
		// 276 frames, 0 to 275, cover bokeh 2's 25 frames up to 250, 125 frames down to 0 and 125
		// frames back up.
		int frames = 276;
		int[][] alpha = new int[3][frames];
		Paint[] paints = {service.p, service.p2, service.p3};
		// Frame 0 is read before any drawFrame, so alpha[i][f] is the value after f frames.
		for (int f = 0; f < frames; f++) {
			if (f > 0)
				engine.drawFrame();
			for (int i = 0; i < 3; i++)
				alpha[i][f] = paints[i].getAlpha();
		}
		// bokeh 1: 50 up to 250 by 2, back down to 50, up again
		assertEquals(List.of(50, 52, 250, 248, 52, 50, 52),
				List.of(alpha[0][0], alpha[0][1], alpha[0][100], alpha[0][101], alpha[0][199], alpha[0][200], alpha[0][201]));
		// bokeh 2: 200 up to 250, down to 0, up again
		assertEquals(List.of(200, 250, 248, 2, 0, 2, 250),
				List.of(alpha[1][0], alpha[1][25], alpha[1][26], alpha[1][149], alpha[1][150], alpha[1][151], alpha[1][275]));
		// glow: 100 up to 250 by 10, down to 0, up again
		assertEquals(List.of(100, 240, 250, 240, 10, 0, 10),
				List.of(alpha[2][0], alpha[2][14], alpha[2][15], alpha[2][16], alpha[2][39], alpha[2][40], alpha[2][41]));
	}

	@Test
	public void cloudsMoveAPixelAFrameAndRestartOffTheLeft() {
		StanishteWallpaperService service = online();
		// A 100 px wide surface lets both clouds pass the restart point within the 300 frames.
		StanishteWallpaperService.WallpaperEngine engine = start(service, 100, 800);
		String[] position = {"pozicijaMalogOblaka", "pozicijaVelikogOblaka"};
		int[] width = {StanishteWallpaperService.scale_ovana_oblakMali.getWidth(),
				StanishteWallpaperService.scale_ovana_oblakVeliki.getWidth()};
		assertEquals(List.of(1, 201), List.of(field(service, position[0]), field(service, position[1])));
		int[] restarts = new int[2];
		for (int f = 0; f < 300; f++) {
			int[] before = {field(service, position[0]), field(service, position[1])};
			engine.drawFrame();
			for (int i = 0; i < 2; i++) {
				// The check uses the position before the frame: once the position reaches the
				// surface width plus the cloud's width, it becomes minus that width instead of
				// growing by 1.
				boolean past = before[i] >= 100 + width[i];
				assertEquals(past ? -width[i] : before[i] + 1, field(service, position[i]));
				if (past)
					restarts[i]++;
			}
		}
		assertEquals(List.of(1, 1), List.of(restarts[0], restarts[1]));
	}

	/** Lets the one-tick timer's two ticks (0 and 150 ms) reach the service's handler. */
	void runOutTimer() throws InterruptedException {
		// The timer runs on real time, not the looper's paused clock. Sleeping 400 ms outlasts its
		// 150 ms tick, and idle then delivers what it posted.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mosqueRisesHoldsForTheTimerThenFalls() throws InterruptedException {
		StanishteWallpaperService service = online();
		StanishteWallpaperService.WallpaperEngine engine = start(service, 480, 800);
		// The offset starts at 1 and gains 1 per frame, so 1 + 19 = 20. It then holds and a timer
		// is set.
		assertEquals(1, field(service, "pomerajMosk"));
		drawFrames(engine, 19);
		assertEquals(20, field(service, "pomerajMosk"));
		assertNotNull(service.t);
		drawFrames(engine, 5);
		assertEquals(20, field(service, "pomerajMosk"));

		runOutTimer();
		assertNull(service.t);
		assertEquals(0, service.nCounter);
		drawFrames(engine, 1);
		// The first frame after the timer goes down, 20 - 1 = 19. Then 19 - 39 = -20, which holds
		// for the next 5 frames.
		assertEquals(19, field(service, "pomerajMosk"));
		drawFrames(engine, 39);
		assertEquals(-20, field(service, "pomerajMosk"));
		drawFrames(engine, 5);
		assertEquals(-20, field(service, "pomerajMosk"));
		runOutTimer();
		drawFrames(engine, 2);
		assertEquals(-19, field(service, "pomerajMosk"));
	}

	@Test
	public void framesRepeatWhileVisibleAndStopWhenHidden() {
		StanishteWallpaperService service = online();
		StanishteWallpaperService.WallpaperEngine engine = start(service, 480, 800);
		Duration second = Duration.ofSeconds(1);
		// One second at one frame per 20 ms is 50 frames, each moving the small cloud 1 px: 1 + 50
		// = 51.
		shadowOf(Looper.getMainLooper()).idleFor(second);
		assertEquals(1 + 50, field(service, "pozicijaMalogOblaka"));

		// While hidden the looper runs no frames, so the cloud stays at 51.
		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idleFor(second);
		assertEquals(51, field(service, "pozicijaMalogOblaka"));
		// An offsets change while hidden draws exactly one frame, 51 to 52, and does not restart
		// the loop.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		shadowOf(Looper.getMainLooper()).idleFor(second);
		assertEquals(52, field(service, "pozicijaMalogOblaka"));

		engine.onVisibilityChanged(true);
		// The 600 x 1000 surface recentres the 470 px layers: (600 - 470) / 2 = 65 and (1000 -
		// 470) / 2 = 265.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 600, 1000);
		assertTrue(nextFrame(service).contains("raw/pozadina scaled to 470 x 470 at (65,265)"));
		// Destroying the surface ends the frame loop even though the engine is still visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		int stopped = field(service, "pozicijaMalogOblaka");
		shadowOf(Looper.getMainLooper()).idleFor(second);
		assertEquals(stopped, field(service, "pozicijaMalogOblaka"));
	}

	static int interstitialsAsked() {
		// ZoviReklame logs one line under this tag per call, and Robolectric clears its log
		// between tests, so this counts the requests made in the test.
		return ShadowLog.getLogsForTag("InterstitialHelper").size();
	}

	static boolean interstitialFlag(StanishteWallpaperService service) {
		return PreferenceManager.getDefaultSharedPreferences(service).getBoolean("KEY_INTERSTITIAL_ACTIVITY_STARTED", false);
	}

	@Test
	public void asksForTheInterstitialOnceOnline() {
		StanishteWallpaperService service = Robolectric.setupService(StanishteWallpaperService.class);
		// Mobile data counts as online, just as WIFI does.
		network(service, "MOBILE", true);
		service.onCreateEngine();
		assertEquals(1, interstitialsAsked());
		assertTrue(interstitialFlag(service));
		// The second engine finds the flag set and asks for nothing.
		service.onCreateEngine();
		assertEquals(1, interstitialsAsked());
	}

	@Test
	public void asksForNoInterstitialOffline() {
		StanishteWallpaperService service = Robolectric.setupService(StanishteWallpaperService.class);
		// Neither no connected entry nor a connected but unavailable WIFI counts as online. The
		// flag stays unset, so a later online engine still asks.
		network(service, null, true);
		service.onCreateEngine();
		network(service, "WIFI", false);
		service.onCreateEngine();
		assertEquals(0, interstitialsAsked());
		assertFalse(interstitialFlag(service));
		network(service, "WIFI", true);
		service.onCreateEngine();
		assertEquals(1, interstitialsAsked());
	}

	@Test
	public void flurrySessionLastsAsLongAsTheEngine() {
		StanishteWallpaperService service = online();
		// FlurryAgent's counters are static and may keep values from earlier tests, so the count
		// is compared with its value before start.
		int open = ReflectionHelpers.getStaticField(FlurryAgent.class, "openSessions");
		StanishteWallpaperService.WallpaperEngine engine = start(service, 480, 800);
		// Starting the engine gives Flurry the flurryAnalyticsID string and opens one session, and
		// onDestroy closes it.
		assertEquals(service.getString(R.string.flurryAnalyticsID),
				ReflectionHelpers.getStaticField(FlurryAgent.class, "apiKey"));
		assertEquals(open + 1, (int) ReflectionHelpers.getStaticField(FlurryAgent.class, "openSessions"));
		engine.onDestroy();
		assertEquals(open, (int) ReflectionHelpers.getStaticField(FlurryAgent.class, "openSessions"));
	}

	@Test
	public void destroyRecyclesEveryLayer() {
		// Every static layer bitmap must be recycled after the service is created and destroyed,
		// even though no engine was started.
		Robolectric.buildService(StanishteWallpaperService.class).create().destroy();
		for (Bitmap layer : new Bitmap[] {StanishteWallpaperService.scale_ovana_pozadina,
				StanishteWallpaperService.scale_ovana_mosk, StanishteWallpaperService.scale_ovana_bokeh1,
				StanishteWallpaperService.scale_ovana_bokeh2, StanishteWallpaperService.scale_ovana_zvezde,
				StanishteWallpaperService.scale_ovana_zvezdeGlow, StanishteWallpaperService.scale_ovana_oblakVeliki,
				StanishteWallpaperService.scale_ovana_oblakMali})
			assertTrue(layer.isRecycled());
	}

	static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		// Only the sizes are filled in, as a bounds-only decode would leave them.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return StanishteWallpaperService.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	@Test
	public void sampleSizeFollowsTheShorterSide() {
		// The ratio is taken on the picture's shorter side: 1000 / 480 ≈ 2.08 gives 2 and 900 /
		// 300 gives 3. A 400 x 300 picture that fits in 800 x 480 keeps 1.
		assertEquals(2, sampleSize(2000, 1000, 800, 480));
		assertEquals(1, sampleSize(400, 300, 800, 480));
		assertEquals(3, sampleSize(900, 1000, 300, 800));
	}

	@Test
	public void decodesARawResourceSubsampled() {
		StanishteWallpaperService service = Robolectric.setupService(StanishteWallpaperService.class);
		Bitmap b = StanishteWallpaperService.decodeSampledBitmapFromResource(service.getResources(), R.raw.pozadina, 16, 16);
		assertEquals(16, b.getWidth());
		assertEquals(16, b.getHeight());
	}
}
