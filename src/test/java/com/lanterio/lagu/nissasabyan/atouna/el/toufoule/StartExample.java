/*
 * Prints the app name and every launcher row to standard output, then requires exactly three rows.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.launcherList;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches the launcher activity in Robolectric and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void launcherListsTheThreeScreens()
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcherList(launcher);
		System.out.println(launcher.getString(R.string.app_name));
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		// Three is the number of audio screens that ScreenBasicsTest opens at positions 0 to 2.
		// Adding or removing a screen changes this count.
		assertEquals(3, list.getAdapter().getCount());
	}
}
