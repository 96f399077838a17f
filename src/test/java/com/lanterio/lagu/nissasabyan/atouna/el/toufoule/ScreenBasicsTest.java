/*
 * Robolectric tests that open each of the three audio screens the way a user would. The launcher
 * is built, the screen's row is clicked, the started intent is checked to name that screen class,
 * and that same intent is handed to the harness to build the screen. A new AppHarness is made
 * before every test and closed after it, so no test sees state left by another. EachScreen repeats
 * every check once per parameter row. Rules calls AndromoActivity.ParentHelper and ThemeUtils
 * directly, without going through the launcher.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AppHarness.launcherList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The launcher and what every screen shows once opened from it: toolbar, options menu, Up, the
 * themed control bar, the share text and the ad slot; then the rules Up and the colours rest on.
 */
@RunWith(Enclosed.class)
public class ScreenBasicsTest
{
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class EachScreen
	{
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static List<Object[]> screens()
		{
			// Each row gives the test label, the row's position in the launcher list, the screen
			// class, its title string and whether the screen is expandable. Only an expandable
			// screen expects a refresh item, so the Audio372652 row (false) expects the top-level
			// menu without R.id.refresh.
			return Arrays.asList(new Object[][] {
					{ "Audio372630", 0, Audio372630.class, R.string.Audio372630_activity_title, true },
					{ "Audio372640", 1, Audio372640.class, R.string.Audio372640_activity_title, true },
					{ "Audio372652", 2, Audio372652.class, R.string.Audio372652_activity_title, false } });
		}

		/**
		 * This is the row index in the launcher list. openFromLauncher checks that the adapter
		 * item at this index is the screen's title before it clicks the row.
		 */
		private final int position;
		private final Class<? extends AndromoActivity> screenClass;
		private final int titleRes;
		private final boolean expandable;
		/**
		 * A new harness is made in setUp and closed in tearDown, so each test runs with its own.
		 */
		private AppHarness h;

		public EachScreen(String name, int position, Class<? extends AndromoActivity> screenClass, int titleRes,
				boolean expandable)
		{
			this.position = position;
			this.screenClass = screenClass;
			this.titleRes = titleRes;
			this.expandable = expandable;
		}

		@Before
		public void setUp()
		{
			h = new AppHarness();
		}

		@After
		public void tearDown()
		{
			h.close();
		}

		@Test
		public void opensFromTheLauncherWithToolbarMenuAndUp()
		{
			AndromoActivity screen = openFromLauncher();
			Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
			assertEquals(screen.getString(titleRes), String.valueOf(toolbar.getTitle()));
			// The home button must be set to show as Up, because the home click further down is
			// expected to navigate to the launcher.
			assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

			Menu menu = toolbar.getMenu();
			List<Integer> top = new ArrayList<>(Arrays.asList(R.id.share, R.id.refresh, R.id.goto_current_track,
					R.id.shuffle_mode, R.id.repeat_mode, R.id.stop));
			// ids() lists items by index, so this list must match the menu's order exactly. For a
			// screen that is not expandable, only refresh is taken out, which gives share,
			// goto_current_track, shuffle_mode, repeat_mode, stop.
			if (!expandable)
			{
				// The cast to Integer selects List.remove(Object). Without it, remove(int) would
				// treat the resource id as an index and fail.
				top.remove((Integer) R.id.refresh);
			}
			assertEquals(top, ids(menu));
			assertEquals(Arrays.asList(R.id.shuffle_mode_on, R.id.shuffle_mode_off),
					ids(menu.findItem(R.id.shuffle_mode).getSubMenu()));
			assertEquals(Arrays.asList(R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all),
					ids(menu.findItem(R.id.repeat_mode).getSubMenu()));

			// Up must be handled, must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, and
			// must finish the screen.
			assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			assertTrue(screen.isFinishing());
		}

		@Test
		public void controlBarTakesTheToolbarColourAndTheThemeTint()
		{
			AndromoActivity screen = openFromLauncher();
			// Both backgrounds are cast to ColorDrawable, so any other kind of drawable fails with
			// a ClassCastException rather than a failed assertion.
			int toolbarColor = ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
			assertEquals(toolbarColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
			// the toolbar theme (ThemeOverlay.AppCompat.Dark.ActionBar) has white primary text
			PorterDuffColorFilter tint = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			// All four playback buttons must carry a white SRC_IN filter, the same colour as the
			// toolbar text.
			for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
			{
				assertEquals(tint, ((ImageView) screen.findViewById(id)).getColorFilter());
			}
		}

		@Test
		public void shareWithNothingPlayingNamesTheApp()
		{
			AndromoActivity screen = openFromLauncher();
			// With no track playing, the share text falls back to "Listening to " followed by
			// R.string.app_name.
			assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
			Intent send = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("Listening to " + screen.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
		}

		@Test
		public void adSlotHoldsTheAd()
		{
			// Exactly one child is allowed. AdHelper.loadAd adds nothing when the slot already has
			// a child, so loading twice still leaves one label.
			LinearLayout slot = (LinearLayout) openFromLauncher().findViewById(R.id.contentAdLayout);
			assertEquals(1, slot.getChildCount());
			assertEquals("Ad", String.valueOf(((TextView) slot.getChildAt(0)).getText()));
		}

		@Test
		public void leavingBeforeThePlayerConnectsUnbindsIt()
		{
			// The screen is stopped and destroyed before the harness idles, so a bind started in
			// create cannot connect first. After idling, no service connection may remain bound.
			Robolectric.buildActivity(screenClass).create().start().stop().destroy();
			h.idle();
			assertEquals(Collections.emptyList(), h.shadowApp.getBoundServiceConnections());
		}

		/** Taps the screen's row in the launcher and opens the screen the launcher asked for. */
		private AndromoActivity openFromLauncher()
		{
			// setup() runs the whole start-up lifecycle, so the list is filled before it is read.
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = launcherList(launcher);
			assertEquals(launcher.getString(titleRes), list.getAdapter().getItem(position));
			// performItemClick needs a row view. getView with a null convertView builds a fresh
			// one, and the position is passed both as the position and as the id.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screenClass.getName(), intent.getComponent().getClassName());
			// The launcher's own intent builds the screen, so whatever the launcher put into it
			// reaches the screen.
			return h.open(screenClass, intent).get();
		}

		/**
		 * Collects the item ids of this menu level only, in index order. Submenus are read
		 * separately through getSubMenu.
		 */
		private static List<Integer> ids(Menu menu)
		{
			List<Integer> ids = new ArrayList<>();
			for (int i = 0; i < menu.size(); i++)
			{
				ids.add(menu.getItem(i).getItemId());
			}
			return ids;
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Rules
	{
		private AppHarness h;

		@Before
		public void setUp()
		{
			h = new AppHarness();
		}

		@After
		public void tearDown()
		{
			h.close();
		}

		@Test
		public void parentIsReachableOnlyInMaterialStyleThroughADeclaredActivity()
		{
			Audio372652 screen = Robolectric.buildActivity(Audio372652.class).setup().get();
			AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
			// Both conditions are needed: the style must be "material" and the context must be an
			// activity. h.app is the Application, so the third check fails even in material style.
			assertTrue(helper.canReachParent(screen, "material"));
			assertFalse(helper.canReachParent(screen, "holo"));
			assertFalse(helper.canReachParent(h.app, "material"));

			// Once the launcher is removed from the shadow package manager, the parent cannot be
			// reached. A screen built afterwards must leave DISPLAY_HOME_AS_UP off.
			shadowOf(h.app.getPackageManager()).removeActivity(new ComponentName(h.app, MainActivity.class));
			assertFalse(helper.canReachParent(screen, "material"));
			Audio372652 orphan = Robolectric.buildActivity(Audio372652.class).setup().get();
			assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		}

		@Test
		public void themeLookupsGiveZeroOrTheFallbackWhenTheAttributeIsMissing()
		{
			// Theme_Material does not define the app's toolbar_theme or its colorPrimary
			// attribute, so both lookups find nothing and return 0. A brand-new empty theme makes
			// getSecondaryColor return the fallback unchanged, here 0x12345678.
			Context plain = new ContextThemeWrapper(h.app, android.R.style.Theme_Material);
			assertEquals(0, ThemeUtils.getAttrResId(plain, R.attr.toolbar_theme));
			assertEquals(0, ThemeUtils.getAttrColor(plain, R.attr.colorPrimary));
			assertEquals(0x12345678, ThemeUtils.getSecondaryColor(h.app.getResources().newTheme(), 0x12345678));
		}
	}
}
