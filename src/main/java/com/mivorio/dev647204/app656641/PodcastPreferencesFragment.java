/*
 * Shows preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * showing its chosen entry. The change listener is registered on the default shared preferences in
 * onResume and removed in onPause, so it only hears changes while the fragment is resumed. For
 * that reason onResume also sets the play-mode summary directly.
 */
package com.mivorio.dev647204.app656641;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
	extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		this.addPreferencesFromResource(R.xml.podcast_preferences);
		this.playModePreference = (ListPreference) this.findPreference("DEFAULT_PLAY_MODE");
	}
	public void onPause()
	{
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	public void onResume()
	{
		super.onResume();
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(preferences != null) preferences.registerOnSharedPreferenceChangeListener(this);
	}
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Keys with no preference on this screen give null, which fails the instanceof test, so
		// only list preferences here get a new summary.
		Preference preference = this.findPreference(key);
		if((preference instanceof ListPreference)) preference.setSummary(((ListPreference) preference).getEntry());
	}
}
