/*
 * Initialises CacheEnvironment with the application as soon as the process starts, before any
 * activity or service of the app is created.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.app.Application;

/**
 * The application: hands its context to CacheEnvironment at start.
 */
public class AudioApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		CacheEnvironment.init(this);
	}
}
