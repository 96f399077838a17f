/*
 * Each reader obtains a one-entry TypedArray for a single attribute, reads index 0 with a default,
 * and recycles the array before returning. resolveTheme builds a theme for such reads without
 * changing the context's own theme.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resource ids from themes and theme attributes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The colour a theme attribute of the context's theme holds, 0 when unset.
	 */
	static int getAttrColor(Context c, int attr)
	{
		TypedArray a = c.obtainStyledAttributes(new int[] { attr });
		// The value is read before recycle, since a recycled TypedArray must not be used.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource id a theme attribute of the context's theme points at, 0 when unset.
	 */
	static int getAttrResId(Context c, int attr)
	{
		TypedArray a = c.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/**
	 * A new theme: the context's theme with the given style applied on top.
	 */
	static Resources.Theme resolveTheme(Context c, int themeResId)
	{
		Resources.Theme theme = c.getResources().newTheme();
		// Copying first leaves the context's theme untouched; force true lets the style override
		// attributes the theme already sets.
		theme.setTo(c.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * android:textColorPrimary of the theme.
	 */
	static int getTextColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// 0, which is transparent, when the attribute is unset.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * android:textColorSecondary of the theme, else fallback.
	 */
	static int getSecondaryColor(Resources.Theme theme, int fallback)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
