/*
 * Runs a live wallpaper that paints a layered night scene: a background, two bokeh layers that
 * fade in and out, stars with a pulsing glow, two clouds drifting right, and a mosque image that
 * bobs up and down with a short pause at each end. The service's onCreate decodes and scales all
 * eight bitmaps once into static fields, and onDestroy recycles them. Each engine reads the stars
 * and clouds switches from preferences. While an engine is visible, drawFrame repaints every
 * layer, advances the animation counters held in the service's fields and re-posts itself after 20
 * ms. The mosque pause uses a Timer whose ticks are posted back through a Handler, and drawFrame
 * polls t and nCounter to see when the pause has ended.
 */
package com.prirorel.skymosklivewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.flurry.android.FlurryAgent;

import helper.InterstitialHelper;

import java.util.Timer;
import java.util.TimerTask;

public class StanishteWallpaperService extends WallpaperService {
	
	/**
	 * Scaled layers shared by every engine of this service. They are filled once in onCreate, read
	 * on every frame by drawFrame and recycled in onDestroy.
	 */
	static Bitmap scale_ovana_pozadina = null;
	static Bitmap scale_ovana_mosk = null;
	static Bitmap scale_ovana_bokeh1 = null;
	static Bitmap scale_ovana_bokeh2 = null;
	static Bitmap scale_ovana_zvezde = null;
	static Bitmap scale_ovana_zvezdeGlow = null;
	static Bitmap scale_ovana_oblakVeliki = null;
	static Bitmap scale_ovana_oblakMali = null;
	
	private Canvas c;
	private NinePatchDrawable nebo;
	int slikeIdNiz[];
	BitmapFactory.Options options;
	
	/**
	 * Both default to true and are overwritten by the engine's onSharedPreferenceChanged from the
	 * "stars" and "clouds" keys. Only drawing is gated by them; the glow alpha and cloud positions
	 * keep advancing while a layer is hidden.
	 */
	boolean oblaciCekirani = true;
	boolean zvezdeCekirane = true;
	public static final String SHARED_PREFS_NAME = "livewallpapersettings";

	TimerTask mTimerTask;
	private int widthS;
	private int hightS;
	private boolean postavioWallpaper = false;
	boolean timerCanceled=true;
	/**
	 * Alpha values for the three fading layers. Traced through drawFrame, bokeh 1 cycles 50..250
	 * in steps of 2, bokeh 2 cycles 0..250 in steps of 2 starting from 200, and the star glow
	 * cycles 0..250 in steps of 10. The turn checks use ==, so each start value and step must keep
	 * hitting the limits exactly.
	 */
	private int intenzitet = 50, intenzitet2 = 200,intenzitet3=100;
	/**
	 * Left x of each cloud. They advance 1 px per frame, and the big cloud starts 200 px to the
	 * right of the small one.
	 */
	private int pozicijaVelikogOblaka = 200, pozicijaMalogOblaka = 0;
	/**
	 * Vertical offset of the mosque in pixels, kept between -20 and +20.
	 */
	private int pomerajMosk = 0, pomocnaMosk2 = 0;
	/**
	 * naGore is the mosque's direction (true moves up). pauza lets only one pause timer start per
	 * turn and is set back to true once the direction flips.
	 */
	private boolean naGore = true, pauza=true;
	boolean pojacavanjeIntenziteta = true, pojacavanjeIntenziteta2 = true, pojacavanjeIntenziteta3 = true;
	
	Paint p = new Paint(); //bokeh 1 
	Paint p2 = new Paint(); //bokeh 2
	Paint p3 = new Paint(); //zvezde glow
	
	/**
	 * Created on the thread that constructs the service, so the Timer's ticks change nCounter and
	 * t on that thread rather than on the timer thread.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Null means no pause timer is running; doTimerTask sets it, and the timer clears it on its
	 * final tick.
	 */
	Timer t = null;
	int nCounter=0; 
	/**
	 * Checks every network entry the ConnectivityManager reports and returns true if any entry of
	 * type WIFI or MOBILE is both connected and available. Without a ConnectivityManager it
	 * returns false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = 
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(cm != null) {
	    	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    	boolean ima = false;
	    	for (NetworkInfo ni : netInfo) {
	    	    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	    	        if (ni.isConnected()&&ni.isAvailable())
	    	           ima=true;
	    	    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	    	        if (ni.isConnected()&&ni.isAvailable())
	    	           ima=true;
	    	}
	    	
	        return ima;
	    }
	    
		return false;
	}
	
	/**
	 * Runs a tick every 150 ms that counts nCounter down to 0, then cancels itself and sets t back
	 * to null. With brojTikova = 1 the first tick (at 0 ms) makes nCounter 0 and the second (at
	 * 150 ms) stops the timer. drawFrame treats t == null with nCounter == 0 as "pause over".
	 */
	public void doTimerTask (int brojTikova) {
		// Set before the timer starts so that drawFrame sees a nonzero count until the first tick.
		nCounter=brojTikova;
	    t = new Timer();
	    mTimerTask = new TimerTask() {
	        public void run() {
	            handler.post(new Runnable() {
	                public void run() {
	                    Log.d("TIMER", "TimerTask run");
	                	if (nCounter >0)
	                	 nCounter--;
	                	else {
	                		Log.i("timer","zaustavljen timer?");
	                		if (mTimerTask!=null)
	                		mTimerTask.cancel();
	                		if (t!=null){
	                		t.cancel();
	                		t = null;
	                		}
	                	}
	                }
	            });
	        }
	    };

	    // Delay 0 means the first tick runs at once, and then one runs every 150 ms until the
	    // count is used up.
	    t.scheduleAtFixedRate(mTimerTask, 0, 150);
	}
	
	@Override public void onDestroy() {
	    super.onDestroy();
	    // Each bitmap is static and is recycled only if decoding set it.
	    if (scale_ovana_pozadina!=null){
	    	scale_ovana_pozadina.recycle();
	    	Log.i("initialisation","scale_ovana_pozadina!=null");
	    }
	    if (scale_ovana_mosk!=null){
	    	scale_ovana_mosk.recycle();
	    	Log.i("initialisation","scale_ovana_mosk!=null");
	    }
	    if (scale_ovana_bokeh1!=null){
	    	scale_ovana_bokeh1.recycle();
	    	Log.i("initialisation","scale_ovana_bokeh1!=null");
	    }
	    if (scale_ovana_bokeh2!=null){
	    	scale_ovana_bokeh2.recycle();
	    	Log.i("initialisation","scale_ovana_bokeh2!=null");
	    }
	    if (scale_ovana_zvezde!=null){
	    	scale_ovana_zvezde.recycle();
	    	Log.i("initialisation","scale_ovana_zvezde!=null");
	    }
	    if (scale_ovana_zvezdeGlow!=null){
	    	scale_ovana_zvezdeGlow.recycle();
	    	Log.i("initialisation","scale_ovana_zvezdeGlow!=null");
	    }
	    if (scale_ovana_oblakVeliki!=null){
	    	scale_ovana_oblakVeliki.recycle();
	    	Log.i("initialisation","scale_ovana_oblakVeliki!=null");
	    }
	    if (scale_ovana_oblakMali!=null){
	    	scale_ovana_oblakMali.recycle();
	    	Log.i("initialisation","scale_ovana_oblakMali!=null");
	    }
		
	    System.gc();
	  }
	
	/**
	 * Picks a subsampling factor by dividing the image's shorter side by the matching requested
	 * side. For example, a 2000x1000 image with req 800x480 is wider than tall, so the result is
	 * round(1000/480) = round(2.08) = 2. If neither side exceeds the request, the result is 1. A
	 * ratio below 0.5 rounds to 0, which BitmapFactory treats the same as 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        if(width > height){
	            inSampleSize = Math.round((float)height / reqHeight);
	        }else{
	            inSampleSize = Math.round((float)width / reqWidth);
	        }
	    }
	    return inSampleSize;
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
	 * outHeight; these feed calculateInSampleSize, and the second pass then decodes pixels at that
	 * reduced size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight){
	  // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options,
	            reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("initialisation","onCreate");
		
		// Orientation is decided here from the screen size at creation time. Every landscape or
		// portrait branch below uses it, and the bitmaps are not rebuilt later.
		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		  widthS = dm.widthPixels;
		  hightS = dm.heightPixels;
		  
		  int pomScal;
		  float faktor;
		  float faktor1;
		  int currentapiVersion = Build.VERSION.SDK_INT;
		  // API levels up to GINGERBREAD_MR1, except FROYO, take the sampled-decode path. There
		  // bitmaps are only subsampled by a whole factor, not scaled exactly, so they are drawn
		  // at whatever size decoding gives.
		  if (currentapiVersion <=Build.VERSION_CODES.GINGERBREAD_MR1 && currentapiVersion!=Build.VERSION_CODES.FROYO)
		  { 
			  // pomScal is the longer screen side. On 800x480 it is 800, so the mosque asks for
			  // (800/5)*2 = 320, the small cloud 800/7 = 114 and the big cloud 800/5 = 160.
			  if (widthS>hightS)
				  pomScal = widthS;
			  else
				  pomScal = hightS;
			  
			  scale_ovana_pozadina = decodeSampledBitmapFromResource(getResources(), R.raw.pozadina, pomScal, pomScal);
			  scale_ovana_bokeh1 = decodeSampledBitmapFromResource(getResources(), R.raw.bokeh_1, widthS, hightS);
			  scale_ovana_bokeh2 = decodeSampledBitmapFromResource(getResources(), R.raw.bokeh_2, widthS, hightS);
			  scale_ovana_zvezde = decodeSampledBitmapFromResource(getResources(), R.raw.zvezde_staticna, widthS, hightS);
			  scale_ovana_zvezdeGlow = decodeSampledBitmapFromResource(getResources(), R.raw.zvezde_glow, widthS, hightS);
			  scale_ovana_mosk = decodeSampledBitmapFromResource(getResources(), R.raw.dzamija, (pomScal/5)*2, (pomScal/5)*2);
			  scale_ovana_oblakMali = decodeSampledBitmapFromResource(getResources(), R.raw.oblak_manji, pomScal/7, pomScal/7);
			  scale_ovana_oblakVeliki = decodeSampledBitmapFromResource(getResources(), R.raw.oblak_veci, pomScal/5, pomScal/5);
			  
		  }
		  else
		  {	
			 // The other API levels decode each image at full size with inPurgeable, scale it to
			 // fit the screen's longer dimension while keeping its aspect ratio, and recycle the
			 // full-size copy.
			 options = new BitmapFactory.Options();
			 options.inPurgeable = true;
			 Bitmap pozadina = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.pozadina,options );
			 
			  if (widthS>hightS)
			  {
			  // faktor keeps the fraction of the ratio. A 2400x1000 image gives 2.4, and a
			  // 1280-wide screen gets a 1280x533 background.
			  faktor = (float)pozadina.getWidth() / pozadina.getHeight();
			  scale_ovana_pozadina = Bitmap.createScaledBitmap(pozadina, widthS, Math.round(widthS/faktor) ,false);
			  pozadina.recycle();
			  }
			  else
			  {
			  // In portrait the height is fixed and the width follows. A 1000x2000 image on a
			  // 1920-tall screen gives faktor1 = 2.0 and a 960x1920 bitmap.
			  faktor1 = (float)pozadina.getHeight() / pozadina.getWidth();	
			  scale_ovana_pozadina = Bitmap.createScaledBitmap(pozadina, Math.round(hightS/faktor1), hightS ,false);
			  pozadina.recycle();
			  }
			  
			  
			  Bitmap bokeh1 = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.bokeh_1,options);
			  if (widthS>hightS)
			  {	  
			  faktor = (float)bokeh1.getWidth() / bokeh1.getHeight();
			  scale_ovana_bokeh1 = Bitmap.createScaledBitmap(bokeh1, widthS, Math.round(widthS/faktor) , false);
			  bokeh1.recycle();
			  }
			  else
			  {
				  faktor1 = (float)bokeh1.getHeight() / bokeh1.getWidth();	
				  scale_ovana_bokeh1 = Bitmap.createScaledBitmap(bokeh1, Math.round(hightS/faktor1), hightS , false); 
				  bokeh1.recycle();
			  }
			  
			  
			  Bitmap bokeh2 = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.bokeh_2,options);
			  if (widthS>hightS)
			  {
			  faktor = (float)bokeh2.getWidth() / bokeh2.getHeight();
			  scale_ovana_bokeh2 = Bitmap.createScaledBitmap(bokeh2, widthS, Math.round(widthS/faktor),false);
			  bokeh2.recycle();
			  }
			  else
			  {
				  faktor1 = (float)bokeh2.getHeight() / bokeh2.getWidth();	
				  scale_ovana_bokeh2 = Bitmap.createScaledBitmap(bokeh2, Math.round(hightS/faktor1), hightS,false);	  
				  bokeh2.recycle();
			  }
			  
			  
			  Bitmap zvezde = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.zvezde_staticna,options);
			  if (widthS>hightS)
			  {
			  faktor = (float)zvezde.getWidth() / zvezde.getHeight();
			  scale_ovana_zvezde = Bitmap.createScaledBitmap(zvezde, widthS, Math.round(widthS/faktor),false);
			  zvezde.recycle();
			  }
			  else
			  {
				  faktor1 = (float)zvezde.getHeight() / zvezde.getWidth();	
				  scale_ovana_zvezde = Bitmap.createScaledBitmap(zvezde, Math.round(hightS/faktor1), hightS,false);	  
				  zvezde.recycle();
			  }
			  
			  
			  Bitmap zvezdeGlow = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.zvezde_glow,options);
			  if (widthS>hightS)
			  {
			  faktor = (float)zvezdeGlow.getWidth() / zvezdeGlow.getHeight();
			  scale_ovana_zvezdeGlow = Bitmap.createScaledBitmap(zvezdeGlow, widthS, Math.round(widthS/faktor),false);
			  zvezdeGlow.recycle();
			  }
			  else
			  {
				  faktor1 = (float)zvezdeGlow.getHeight() / zvezdeGlow.getWidth();	
				  scale_ovana_zvezdeGlow = Bitmap.createScaledBitmap(zvezdeGlow, Math.round(hightS/faktor1), hightS,false);	  
				  zvezdeGlow.recycle();
			  }
			  
			  
			  Bitmap mosk = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.dzamija,options);
			  if (widthS>hightS)
			  {
			  faktor = (float)mosk.getWidth() / mosk.getHeight();
			  // Integer division happens before multiplying, so a 1366-wide screen gives
			  // (1366/5)*3 = 273*3 = 819 px for the mosque width, not 819.6.
			  scale_ovana_mosk = Bitmap.createScaledBitmap(mosk, (widthS/5)*3, Math.round(((widthS/5)*3)/faktor), false);
			  mosk.recycle();
			  }
			  else
			  {
				  faktor1 = (float)mosk.getHeight() / mosk.getWidth();
				  scale_ovana_mosk = Bitmap.createScaledBitmap(mosk, Math.round(((hightS/5)*3)/faktor1), (hightS/5)*3, false);	  
				  mosk.recycle();
			  }
			  
			  
			  Bitmap oblakVeliki = BitmapFactory.decodeResource(getBaseContext().getResources(), R.raw.oblak_veci,options); 
			  if (widthS>hightS)
			  {
			  faktor = (float)oblakVeliki.getWidth() / oblakVeliki.getHeight();
			  // The big cloud is a quarter of the screen width, for example 1280/4 = 320 px.
			  scale_ovana_oblakVeliki = Bitmap.createScaledBitmap(oblakVeliki, widthS/4, Math.round((widthS/4)/faktor),false);
			  oblakVeliki.recycle();
			  }
			  else
			  {
				  faktor1 = (float)oblakVeliki.getHeight() / oblakVeliki.getWidth();
				  scale_ovana_oblakVeliki = Bitmap.createScaledBitmap(oblakVeliki, Math.round((hightS/4)/faktor1), hightS/4, false);	  
				  oblakVeliki.recycle();
			  }
			  
			  
			  Bitmap oblakMali = BitmapFactory.decodeResource(getBaseContext().getResources(),R.raw.oblak_manji,options);
			  if (widthS>hightS)
			  {
			  faktor = (float)oblakMali.getWidth() / oblakMali.getHeight();
			  // The small cloud is a seventh of the screen width, for example 1280/7 = 182 px.
			  scale_ovana_oblakMali = Bitmap.createScaledBitmap(oblakMali, widthS/7, Math.round((widthS/7)/faktor),false);
			  oblakMali.recycle();
			  }
			  else
			  {
				  faktor1 = (float)oblakMali.getHeight() / oblakMali.getWidth();
				  scale_ovana_oblakMali = Bitmap.createScaledBitmap(oblakMali, Math.round((hightS/7)/faktor1), hightS/7, false);	  
				  oblakMali.recycle(); 
			  }
			  
		}
	}	
	
	/**
	 * Called once per engine, so each engine starts an analytics session, and the engine's
	 * onDestroy ends one.
	 */
	@Override
	public Engine onCreateEngine() {
		String flurryAnalyticsID = getResources().getString(R.string.flurryAnalyticsID);
				//flurry
		FlurryAgent.init(this, flurryAnalyticsID);
		FlurryAgent.onStartSession(this);
		if (isOnline())
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The flag is stored in the default preferences and set before the call. Once it is
			// true, later engines skip InterstitialHelper.ZoviReklame. This check runs only when
			// isOnline reports a connection.
			if (!sp.getBoolean("KEY_INTERSTITIAL_ACTIVITY_STARTED", false)){	
				sp.edit().putBoolean("KEY_INTERSTITIAL_ACTIVITY_STARTED", true).apply();		
				InterstitialHelper.ZoviReklame(this, "INTERSTITIAL_ON_ENGINE_START");
				Log.i("test_pri_pozivu_reklama","Pozvana reklama on engine start");
			}
			else{
				Log.i("test_pri_pozivu_reklama","nije pozvana reklama, jer je vec startovana, prethodna");
			}
		}
		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		  widthS = dm.widthPixels;
		  hightS = dm.heightPixels;
		Log.i("initialisation","onCreateEngine");

		return new WallpaperEngine();
	}
	
	/**
	 * Draws the scene on its surface and keeps the star and cloud switches in step with the
	 * SHARED_PREFS_NAME preference file. That file is separate from the default preferences used
	 * in onCreateEngine.
	 */
	class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{
		private final Handler mHandler = new Handler();

		private final Runnable mDrawPattern = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;
		private SharedPreferences mPreferences;

		WallpaperEngine() {
			mPreferences = getSharedPreferences(StanishteWallpaperService.SHARED_PREFS_NAME, MODE_PRIVATE);
			mPreferences.registerOnSharedPreferenceChangeListener(this);
			// Called by hand with a null key so that the switches are loaded before the first
			// frame. The listener reads both keys whatever key changed.
			onSharedPreferenceChanged(mPreferences, null);
			Log.i("initialisation","WallpaperEngine");
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		    zvezdeCekirane = prefs.getBoolean("stars", true);
		    oblaciCekirani = prefs.getBoolean("clouds", true);
		}

		@Override	
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);	
		}
		
		@Override public void onDestroy() {
		    super.onDestroy();
		    FlurryAgent.onEndSession(getBaseContext());
		  }

		/**
		 * Showing the wallpaper draws one frame, and that frame keeps the 20 ms loop going. Hiding
		 * it removes the pending frame, and because mVisible is false, a frame already running
		 * does not re-post.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawPattern);
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			c = holder.lockCanvas();
			 // These sizes are used to centre the layers and to decide where the clouds wrap. The
			 // bitmaps keep the size chosen in onCreate.
			 widthS = width;
			 hightS = height;
			
			holder.unlockCanvasAndPost(c);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops the loop so that no frame tries to lock a surface that is gone.
			mVisible = false;
			mHandler.removeCallbacks(mDrawPattern);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Scrolling between home screens triggers an extra frame. drawFrame removes any
			// pending frame before re-posting, so this does not start a second loop.
			drawFrame();

		}

		/**
		 * Paints the layers back to front: background, bokeh 1, bokeh 2, stars, star glow, small
		 * cloud, mosque, big cloud. Each centred layer is placed at half the screen minus half the
		 * bitmap; a 1280x533 background on a 1280x720 screen lands at y = 360-266 = 94. Every call
		 * also advances the fades, cloud positions and mosque offset by one step.
		 */
		public void drawFrame() {
			
			final SurfaceHolder holder = getSurfaceHolder();
			holder.setFormat(PixelFormat.RGBA_8888);
			
			c = null;
			try {
				c = holder.lockCanvas();
				// lockCanvas can return null, for example when the surface is not ready. In that
				// case no layer is drawn and no counter changes, but the next frame is still
				// posted.
				if (c!= null)
				{
				
		
				//bitmap pozadina
				  c.drawBitmap(scale_ovana_pozadina, widthS/2 -scale_ovana_pozadina.getWidth()/2, hightS/2-scale_ovana_pozadina.getHeight()/2, null);
				  
				    // At 248 the layer is drawn at 248, the value becomes 250 and the flag turns
				    // false. The next frame takes the else branch at 250 and counts down to 50,
				    // where the flag turns back on.
				    if(intenzitet<=250&&pojacavanjeIntenziteta){
				     p.setAlpha(intenzitet);
				     c.drawBitmap(scale_ovana_bokeh1, widthS/2 -scale_ovana_bokeh1.getWidth()/2, hightS/2-scale_ovana_bokeh1.getHeight()/2, p);
				     intenzitet=intenzitet+2;
				     if(intenzitet==250){
				      pojacavanjeIntenziteta = false;
				     }
				    }
				    else{
				     p.setAlpha(intenzitet);
				     c.drawBitmap(scale_ovana_bokeh1, widthS/2 -scale_ovana_bokeh1.getWidth()/2, hightS/2-scale_ovana_bokeh1.getHeight()/2, p);
				     intenzitet=intenzitet-2;
				     if(intenzitet==50){
				            pojacavanjeIntenziteta = true;
				     }
				    }
				 
				    
				    if(intenzitet2<=250&&pojacavanjeIntenziteta2){
				     p2.setAlpha(intenzitet2);
				     c.drawBitmap(scale_ovana_bokeh2, widthS/2 -scale_ovana_bokeh2.getWidth()/2, hightS/2-scale_ovana_bokeh2.getHeight()/2, p2);
				     intenzitet2=intenzitet2+2;
				     if(intenzitet2==250){
				      pojacavanjeIntenziteta2 = false;
				     }
				    }
				    else{
				     p2.setAlpha(intenzitet2);
				     c.drawBitmap(scale_ovana_bokeh2, widthS/2 -scale_ovana_bokeh2.getWidth()/2, hightS/2-scale_ovana_bokeh2.getHeight()/2, p2);
				     intenzitet2=intenzitet2-2;
				     if(intenzitet2==0){
				            pojacavanjeIntenziteta2 = true;
				     }
				    }
				    if (zvezdeCekirane){
				      c.drawBitmap(scale_ovana_zvezde, widthS/2 -scale_ovana_zvezde.getWidth()/2, hightS/2-scale_ovana_zvezde.getHeight()/2, null);
				    }
				    // The glow starts at 100 and moves in steps of 10: 100+15*10 reaches 250 and
				    // 250-25*10 reaches 0, so both turn checks are hit exactly.
				    if(intenzitet3<=250&&pojacavanjeIntenziteta3){
					     p3.setAlpha(intenzitet3);
					     
					     if (zvezdeCekirane){
					      c.drawBitmap(scale_ovana_zvezdeGlow, widthS/2 -scale_ovana_zvezdeGlow.getWidth()/2, hightS/2-scale_ovana_zvezdeGlow.getHeight()/2, p3);
					     }
					     intenzitet3=intenzitet3+10;
					     if(intenzitet3==250){
					      pojacavanjeIntenziteta3 = false;
					     }
					    }
					    else{
					     p3.setAlpha(intenzitet3);
					     if (zvezdeCekirane){
					      c.drawBitmap(scale_ovana_zvezdeGlow,widthS/2 -scale_ovana_zvezdeGlow.getWidth()/2, hightS/2-scale_ovana_zvezdeGlow.getHeight()/2, p3);
					     }
					     intenzitet3=intenzitet3-10;
					     if(intenzitet3==0){
					            pojacavanjeIntenziteta3 = true;
					     }
					    }
				    
				 
				 // The position advances until the cloud's left edge is one cloud width past the
				 // right screen edge. It then jumps to minus the cloud width, so the cloud
				 // re-enters from fully off the left side.
				 if (pozicijaMalogOblaka < widthS+scale_ovana_oblakMali.getWidth())
				 {
				  pozicijaMalogOblaka = pozicijaMalogOblaka + 1;
				 }
				 else
				 {
				  pozicijaMalogOblaka = -scale_ovana_oblakMali.getWidth();
				 }
				 
				 if (oblaciCekirani){ 
				  // Both clouds are drawn a fifth of the way down the screen.
				  c.drawBitmap(scale_ovana_oblakMali, pozicijaMalogOblaka, hightS/5, null);
				 }
				  
				//mosk
				  c.drawBitmap(scale_ovana_mosk, widthS/2-scale_ovana_mosk.getWidth()/2, hightS/2-scale_ovana_mosk.getHeight()/2 -pomerajMosk, null);

				  // pomerajMosk is subtracted from y, so positive values lift the mosque. It
				  // travels between +20 and -20, 1 px per frame.
				  if (pomerajMosk<20&&naGore)
				  {
				   pomerajMosk=pomerajMosk+1;
				  }
				  
				  // At the top the mosque stays still. The first frame here starts a one-count
				  // timer, and later frames keep redrawing at +20. On the frame that finds t null
				  // with nCounter 0, about 150 ms later, the direction flips and the check below
				  // moves the mosque down 1 px in that same frame.
				  if (pomerajMosk==20)
				  {
				   pomocnaMosk2=0;
				   
				   if (t==null&&pauza){
				       doTimerTask(1);
				       pauza=false;
				        }
				   if (nCounter==0&&t==null)
				        {
				       naGore=false;
				          pauza=true;
				        } 
				  }
				  
				  // Only moves once naGore is false, so nothing moves during the pause at +20.
				  if (pomerajMosk>-20&&naGore==false)
				  {
				   pomerajMosk=pomerajMosk-1;
				  }
				  
				  // The bottom pause works like the top one. When it ends, naGore turns true and
				  // the next frame starts moving up again.
				  if (pomerajMosk==-20)
				  {
				   pomocnaMosk2=0;
				   
				   if (t==null&&pauza){
				       doTimerTask(1);
				       pauza=false;
				        }
				   if (nCounter==0&&t==null)
				        {
				       naGore=true;
				          pauza=true;
				        } 
				  }
				
				  
				
				//veliki oblak
				  
				  if (pozicijaVelikogOblaka < widthS+scale_ovana_oblakVeliki.getWidth())
				  {
				   pozicijaVelikogOblaka = pozicijaVelikogOblaka + 1;
				  }
				  else
				  {
				   pozicijaVelikogOblaka = -scale_ovana_oblakVeliki.getWidth();
				  }
				  
				  if (oblaciCekirani){
				   c.drawBitmap(scale_ovana_oblakVeliki, pozicijaVelikogOblaka, hightS/5, null);
				  }
				  
				  Log.i("DRAWFRAME","pomerajMosk= "+pomerajMosk);
				  Log.i("DRAWFRAME","pozMalOb= "+pozicijaMalogOblaka);
				    Log.i("DRAWFRAME","pozVelOb= "+pozicijaVelikogOblaka);
				    Log.i("DRAWFRAME","intenzitet= "+intenzitet);
				    Log.i("DRAWFRAME","intenzitet2= "+intenzitet2);
				  Log.i("DRAWFRAME","intenzitet3= "+intenzitet3);
				   Log.i("DRAWFRAME","==============");
				}
		
			} finally {
				
				// The canvas is posted only if it was locked. An exception from posting is caught
				// so that the removal and re-post of the next frame below still run.
				if (c != null)
					
					try
				{
						holder.unlockCanvasAndPost(c);
				}
						
					catch(Exception e)
				{
						
				}			
			}
			// Removing first keeps at most one pending frame, even when drawFrame is also called
			// from onVisibilityChanged or onOffsetsChanged.
			mHandler.removeCallbacks(mDrawPattern);
			if (mVisible) {
				mHandler.postDelayed(mDrawPattern, 20);
			}
		}
	}
}
