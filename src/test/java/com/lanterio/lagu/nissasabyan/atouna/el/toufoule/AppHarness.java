/*
 * Drives the app's screens and services inside Robolectric without real threads. The constructor
 * resets the app's static caches and the broadcast manager, starts one StubServer for the whole
 * JVM and makes every AsyncTask run inline. It also registers bind answers for AudioService and
 * AudioCacheService. Each service class gets one created instance kept in a map, so binds and
 * started intents reach the same object. pump() alternates draining the main looper with
 * delivering started intents, calling onHandleIntent directly for IntentServices. A test builds
 * the harness before opening screens and calls close() at the end.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanterio.lagu.nissasabyan.atouna.el.toufoule.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs the app as a device would under Robolectric: the stand-in server answers the tracks' urls,
 * each service the app starts or binds is one real instance, and pump() hands every started
 * intent to its service until nothing is left to do.
 */
final class AppHarness
{
	/**
	 * Prefix for the app's intent actions and extras; tests append names such as audio.action.PLAY
	 * or extra.FILE to it.
	 */
	static final String P = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	/** the stand-in server's audio file */
	static final String TONE = "http://localhost:8765/tone.mp3";
	/**
	 * Static, so every test in the JVM shares one server; it is started on the first construction
	 * and never stopped here.
	 */
	private static StubServer server;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * One controller per service class, kept in creation order; close() destroys them in that
	 * order.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** every intent delivered to a service, in order */
	final List<Intent> delivered = new ArrayList<>();
	/**
	 * Counts onStartCommand deliveries so that each gets a new, increasing start id beginning at
	 * 1.
	 */
	private int startId;

	AppHarness()
	{
		// a new broadcast manager: screens an earlier test left open stay registered with the old one
		clearStatic(LocalBroadcastManager.class, "mInstance");
		if (server == null)
		{
			server = new StubServer(8765, new File("stubs/server/files"));
			try
			{
				server.start();
			}
			catch (UncheckedIOException e)
			{
				// another test run on this machine already serves the same folder on that port
			}
		}
		// Every data source gets a 1000 ms length and no preparation delay, unless a test installs
		// its own provider afterwards.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTask work runs synchronously on the calling thread, so background results exist
		// before the next idle.
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		});
		// Static state in the app outlives a test in the same JVM; emptying these maps and fields
		// makes each harness start as a fresh process would.
		clearStatic(AudioCacheService.class, "cacheMaps");
		clearStatic(Audio372630_PlaylistManager.class, "currentPlaylist");
		clearStatic(Audio372640_PlaylistManager.class, "currentPlaylist");
		clearStatic(Audio372652_PlaylistManager.class, "loadedPlaylist");
		// Both the START and PLAY intents bind to the binder of the one AudioService instance
		// created here, so a bind and a later delivery reach the same object.
		ComponentName audio = new ComponentName(app, AudioService.class);
		for (String action : new String[] { P + "audio.action.START", P + "audio.action.PLAY" })
		{
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), audio,
					service(AudioService.class).onBind(null));
		}
		// A plain component intent for AudioCacheService binds to that service's single instance.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		// The controller is created (onCreate run) only on the first request; later calls return
		// the same instance until close() empties the map.
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null)
		{
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** Runs the main looper and hands every started service intent to its service until all is done. */
	void pump()
	{
		// Idles first so posted work that starts services runs before the queue is read, and idles
		// again after each delivery because a service may post or start more; the loop ends only
		// when no started intent remains.
		idle();
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null)
		{
			deliver(intent);
			idle();
		}
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void deliver(Intent intent)
	{
		String action = intent.getAction();
		// A null action aimed at AudioCacheService, or the START action, is how the bind requests
		// appear; these are skipped and not added to delivered.
		if ((action == null) ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
				: action.equals(P + "audio.action.START"))
		{
			// Robolectric lists bindService intents with the started ones; a bind starts nothing
			return;
		}
		delivered.add(intent);
		try
		{
			// The service is found by the intent's component class and created through service()
			// if nothing has requested it yet.
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			// Actions ending in .action.CANCEL take the onStartCommand path even on an
			// IntentService, as every intent for other services does.
			if ((service instanceof IntentService) && ((action == null) || !action.endsWith(".action.CANCEL")))
			{
				// the worker thread's work, done here so tests see its results at once
				Method own = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				own.setAccessible(true);
				own.invoke(service, intent);
			}
			else
			{
				// Flags are 0 and the id comes from the counter, e.g. the third start delivered by
				// this harness gets id 3.
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		catch (ReflectiveOperationException e)
		{
			// A missing class or method, or an exception thrown inside onHandleIntent, surfaces as
			// a test failure.
			throw new AssertionError(e);
		}
	}

	/** Sends a local broadcast as another part of the app would. */
	void broadcast(Intent intent)
	{
		// The default category is added so that receivers built with broadcastFilter match; idling
		// then runs the receivers LocalBroadcastManager posts to the main looper.
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	/** Moves the main looper's clock on by millis, running what falls due. */
	void idleFor(int millis)
	{
		// Does not pump: services started by the work that falls due wait for the caller's next
		// pump().
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens a screen as the app does (with that start intent, or a plain one when null) and pumps. */
	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent start)
	{
		// setup() takes the screen through create, start, resume and visible before its started
		// services are delivered.
		ActivityController<T> controller = Robolectric.buildActivity(screen, start).setup();
		pump();
		return controller;
	}

	/** Opens a screen with a plain start intent and pumps. */
	<T extends Activity> ActivityController<T> open(Class<T> screen)
	{
		return open(screen, null);
	}

	/** Leaves a screen for good (pause, stop, destroy) and pumps. */
	void closeScreen(ActivityController<? extends Activity> controller)
	{
		// Pumping afterwards delivers the intents the screen starts while it stops.
		controller.pause().stop().destroy();
		pump();
	}

	/** Taps the list row at that position and pumps. */
	void tap(Activity screen, int position)
	{
		// row() lays the list out again before looking the row up, so the click reaches a bound
		// view.
		row(screen, position).performClick();
		pump();
	}

	void close()
	{
		// Destroying a service may start or post work; idle() runs what is posted, but started
		// intents stay queued for a later pump().
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		// With the map empty, the next service() call creates a new instance, which is how a test
		// imitates a new process.
		services.clear();
		idle();
		// the broadcast manager outlives the test; receivers of screens left open must not hear the next one
		clearStatic(LocalBroadcastManager.class, "mInstance");
	}

	/** The three playlist screens, one parameter row each, for ParameterizedRobolectricTestRunner. */
	static Collection<Object[]> screens()
	{
		// Each row holds one screen class; the runner passes it to the test class's constructor
		// and shows it in the test name.
		return Arrays.asList(new Object[][] { { Audio372630.class }, { Audio372640.class }, { Audio372652.class } });
	}

	/** The screen's track list, measured and laid out so that every row has its view. */
	static RecyclerView laidOut(Activity screen)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measured and laid out at exactly 480 by 4000 pixels on every call, so rows are bound
		// before a test looks them up.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** The screen's PlaylistAdapter. */
	static PlaylistAdapter adapter(Activity screen)
	{
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** The view of the list row at that position. */
	static View row(Activity screen, int position)
	{
		return laidOut(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The status text the row at that position shows. */
	static String rowStatus(Activity screen, int position)
	{
		return ((TextView) row(screen, position).findViewById(R.id.row_status)).getText().toString();
	}

	/** The position of the list's first track of that type. */
	static int position(Activity screen, AudioItem.Type type)
	{
		// Scans in adapter order and returns the lowest matching index; the test fails when no
		// track has that type.
		PlaylistAdapter adapter = adapter(screen);
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			if (adapter.getItem(i).type == type)
			{
				return i;
			}
		}
		throw new AssertionError("no " + type + " track");
	}

	/** Long-presses the row and clicks the entry of the group in the context menu dialog. */
	static void pickContextItem(Activity screen, int position, int group)
	{
		// The long click must be handled or the test fails; the dialog read is the latest one
		// shown, and its list entries are the context menu items.
		assertTrue(row(screen, position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			// Matches by group id, not item id, and clicks only the first entry of that group.
			if (((MenuItem) entries.getItem(i)).getGroupId() == group)
			{
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no context menu group " + group);
	}

	/** The menu's item of that group. */
	static MenuItem groupItem(Menu menu, int group)
	{
		// Returns the first item of that group, or fails the test when none has it.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu group " + group);
	}

	/** A filter for the app's local broadcasts of those actions (they carry CATEGORY_DEFAULT). */
	static IntentFilter broadcastFilter(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		// A receiver with this filter hears only intents carrying CATEGORY_DEFAULT, the category
		// broadcast() adds.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** The launcher's list of the screens. */
	static ListView launcherList(MainActivity launcher)
	{
		// Takes the first child of the content view as the list; the cast fails if the layout
		// differs.
		return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * A Map value is emptied in place, so references held elsewhere see the change; any other
	 * value is set to null. A missing field fails the test.
	 */
	private static void clearStatic(Class<?> owner, String name)
	{
		try
		{
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			Object value = field.get(null);
			if (value instanceof Map)
			{
				((Map<?, ?>) value).clear();
			}
			else
			{
				field.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
