/*
 * Stand-in for the interstitial ad helper, an ad service that is not rebuilt here: it logs the
 * placement it was asked for and shows no ad.
 */
package helper;

import android.content.Context;
import android.util.Log;

public final class InterstitialHelper {

	public static void ZoviReklame(Context context, String placement) {
		Log.i("InterstitialHelper", "interstitial asked for at " + placement + "; no ad is shown");
	}
}
