/*
 * Hosts the podcast settings screen by placing a PodcastPreferencesFragment into
 * R.id.podcast_pref_content. It installs the layout's toolbar as the action bar, with an up button
 * that closes the activity. The static getPlayMode lets other code read the chosen play mode
 * without opening the screen.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences
	extends AppCompatActivity
{
	protected Toolbar toolbar;
	/**
	 * Reads DEFAULT_PLAY_MODE from the default preferences, falling back to STREAM when unset;
	 * valueOf throws IllegalArgumentException if the stored text is not a PlayerType constant
	 * name.
	 */
	public static PlayerType getPlayMode(Context context)
	{
		PlayerType playMode = PlayerType.STREAM;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if(preferences != null) playMode = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		return playMode;
	}
	protected void onCreate(Bundle savedInstanceState)
	{
		boolean b = true;
		ActionBar supportActionBar;
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.podcast_preferences_layout);
		this.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		// With no toolbar in the layout, getSupportActionBar may still return null, which the
		// check below covers.
		if(this.toolbar != null) this.setSupportActionBar(this.toolbar);
		supportActionBar = this.getSupportActionBar();
		if(supportActionBar != null)
		{
			supportActionBar.show();
			supportActionBar.setDisplayShowTitleEnabled(false);
			supportActionBar.setDisplayShowTitleEnabled(b);
			supportActionBar.setDisplayHomeAsUpEnabled(b);
			supportActionBar.setHomeButtonEnabled(b);
			supportActionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// 16908332 is android.R.id.home, the up button enabled in onCreate.
		if(item.getItemId() == 16908332) this.finish();
		return super.onOptionsItemSelected(item);
	}
	protected void onStart()
	{
		super.onStart();
	}
	protected void onStop()
	{
		super.onStop();
		AdManager.onStop(this);
	}
}
