/*
 * Base activity for the app's screens. onCreate runs the subclass's setContentView hook first, so
 * findViewById can find the toolbar, then installs the toolbar as the action bar and posts
 * onDelayedAdLoad to run after creation returns. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady. Subclasses change behaviour by overriding the protected hooks. A press on
 * the Up arrow reaches onOptionsItemSelected, which starts the first class of
 * getParentClassNamesArray and finishes this screen.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: calls the subclass's setContentView() hook, sets up the toolbar
 * as the support action bar with an Up arrow when a parent screen is reachable, navigates Up to
 * the first parent class, reports the theme's toolbar colour through onToolbarSwatchReady and
 * posts one onDelayedAdLoad call after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether an activity can navigate Up to one of its parent classes.
	 */
	public static class ParentHelper
	{
		public ParentHelper()
		{
		}

		/**
		 * True when context is an AndromoActivity naming at least one parent class that is a
		 * declared activity of this package, and the style is "material" (toolbar Up arrow).
		 */
		public boolean canReachParent(Context context, String style)
		{
			// Any style other than "material", or a context that is not one of these activities,
			// means no reachable parent; a null style also fails the equals test.
			if (!"material".equals(style) || !(context instanceof AndromoActivity))
			{
				return false;
			}
			PackageManager packageManager = context.getPackageManager();
			for (String className : ((AndromoActivity) context).getParentClassNamesArray())
			{
				try
				{
					// getActivityInfo throws NameNotFoundException for a class this package's
					// manifest does not declare, so the first declared name ends the search with
					// true.
					packageManager.getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// not a declared activity; try the next name
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			// The Up arrow shows only when the subclass reports a reachable parent; the default
			// answer is false.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Posting defers the call until the main thread's queue reaches it, which is after
		// onCreate and the rest of the current startup message have returned.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Sets the screen's layout; called by onCreate right after super.onCreate.
	 */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics()
	{
		// String.valueOf turns a null title into the text "null" rather than failing.
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called once the toolbar colours are known; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
	}

	/**
	 * Called once, posted after onCreate, when ads may be loaded.
	 */
	public void onDelayedAdLoad()
	{
	}

	public void setToolbarTitle(int resId)
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// CLEAR_TOP closes the screens above the parent when the parent is already in the task,
		// and finish removes this one in any case, so Back afterwards does not return here.
		if (item.getItemId() == android.R.id.home)
		{
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
