/*
 * Shows a plain ListView of titles and starts the chosen screen. SCREENS and TITLES match by index
 * for the first five rows, and TITLES has one extra last row, the market entry, which has no
 * SCREENS entry.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the five audio screens and the market link, and opens the one chosen.
 * The screens name it as their parent in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	static final String[] SCREENS = { "Audio205767", "Audio205773", "Audio205778", "Audio205780", "Audio205783" };
	private static final int[] TITLES = { R.string.Audio205767_activity_title, R.string.Audio205773_activity_title,
			R.string.Audio205778_activity_title, R.string.Audio205780_activity_title,
			R.string.Audio205783_activity_title, R.string.Market141800_title };

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] entries = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			entries[i] = getString(TITLES[i]);
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Rows 0 to 4 open a screen, e.g. row 1 starts the class named by the package name plus
		// ".Audio205773"; row 5 falls through to Market141800.
		if (position < SCREENS.length) {
			// The class is looked up by name at run time, so each SCREENS entry must name an
			// activity in this package.
			startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
		} else {
			new Market141800().runIntent(this);
		}
	}
}
