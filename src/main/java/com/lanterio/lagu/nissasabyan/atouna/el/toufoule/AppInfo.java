/*
 * Resolves the app's display name from its ApplicationInfo: the label's resource id when there is
 * one, else the label the package manager loads.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;

/**
 * The application's label resource and display name.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The application label's resource id (0 when the label is not a resource).
	 */
	static int getAppNameId(Context c)
	{
		return c.getApplicationInfo().labelRes;
	}

	/**
	 * The app's display name: the string appNameId names, else the application label.
	 */
	static String getAppName(Context c, int appNameId)
	{
		if (appNameId != 0)
		{
			return c.getString(appNameId);
		}
		// With an id of 0, as for a label written as plain text, the package manager supplies the
		// label instead.
		return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
	}
}
