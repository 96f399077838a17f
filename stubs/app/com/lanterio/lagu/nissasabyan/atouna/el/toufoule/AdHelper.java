/*
 * Stand-in for the ad service: the ad SDK is not part of this build. loadAd puts a plain "Ad"
 * label into the screen's ad area; resume does nothing.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: shows a placeholder label where an ad would go.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * Puts one "Ad" label into adLayout (once); a null layout is ignored.
	 */
	static void loadAd(Activity a, LinearLayout adLayout)
	{
		if (adLayout == null || adLayout.getChildCount() > 0)
		{
			return;
		}
		TextView label = new TextView(a);
		label.setText(R.string.ad_placeholder);
		adLayout.addView(label);
	}

	/**
	 * Nothing to resume in the stand-in.
	 */
	static void resume()
	{
	}
}
