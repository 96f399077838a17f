package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanterio.lagu.nissasabyan.atouna.el.toufoule.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
	static final String P = "com.lanterio.lagu.nissasabyan.atouna.el.toufoule.";
	private static StubServer server;

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** every intent delivered to a service, in order */
	final List<Intent> delivered = new ArrayList<>();
	private int startId;

	AppHarness()
	{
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
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		});
		clearStatic(AudioCacheService.class, "cacheMaps");
		clearStatic(Audio372630_PlaylistManager.class, "currentPlaylist");
		clearStatic(Audio372640_PlaylistManager.class, "currentPlaylist");
		clearStatic(Audio372652_PlaylistManager.class, "loadedPlaylist");
		ComponentName audio = new ComponentName(app, AudioService.class);
		for (String action : new String[] { P + "audio.action.START", P + "audio.action.PLAY" })
		{
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class), audio,
					service(AudioService.class).onBind(null));
		}
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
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
		if ((action == null) ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
				: action.equals(P + "audio.action.START"))
		{
			// Robolectric lists bindService intents with the started ones; a bind starts nothing
			return;
		}
		delivered.add(intent);
		try
		{
			Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			if ((service instanceof IntentService) && ((action == null) || !action.endsWith(".action.CANCEL")))
			{
				// the worker thread's work, done here so tests see its results at once
				Method own = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				own.setAccessible(true);
				own.invoke(service, intent);
			}
			else
			{
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Sends a local broadcast as another part of the app would. */
	void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	void close()
	{
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		services.clear();
		idle();
		// the broadcast manager outlives the test; receivers of screens left open must not hear the next one
		clearStatic(LocalBroadcastManager.class, "mInstance");
	}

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
