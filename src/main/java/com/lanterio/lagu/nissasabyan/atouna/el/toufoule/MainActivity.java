/*
 * Builds its whole UI in code: a ListView of the three screen titles, where tapping a row starts
 * the activity at the same index of SCREENS.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the three audio screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * Must stay in the same order as titles in onCreate, because the tapped row position indexes
	 * this array.
	 */
	private static final Class<?>[] SCREENS = { Audio372630.class, Audio372640.class, Audio372652.class };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = {
				getString(R.string.Audio372630_activity_title),
				getString(R.string.Audio372640_activity_title),
				getString(R.string.Audio372652_activity_title) };
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position is the row index 0 to 2; the new screen opens on top of this one, which
				// stays on the back stack.
				startActivity(new Intent(MainActivity.this, SCREENS[position]));
			}
		});
		setContentView(listView);
	}
}
