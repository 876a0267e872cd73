package com.mivorio.dev647204.app656641;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and keeps list preference summaries matched to their stored values
 * while resumed.
 */
public class PodcastPreferencesFragment
	extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void a()
	{
		if(this.a_4 == null) throw new RuntimeException("This should be called after super.onCreate.");
		PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, this.a_4.b);
		PreferenceManager preferenceManager = this.a_4;
		boolean changed;
		// The inflated screen only replaces the current one when it differs
		if(preferenceScreen != preferenceManager.b)
		{
			if(preferenceManager.b != null) preferenceManager.b.l();
			preferenceManager.b = preferenceScreen;
			changed = true;
		}
		else changed = false;
		if((changed) && (preferenceScreen != null))
		{
			this.b = true;
			// The message is queued only if none is pending, so repeated calls don't stack.
			if((this.c_3) && (!this.e.hasMessages(1))) this.e.obtainMessage(1).sendToTarget();
		}
		// Throws ClassCastException if the DEFAULT_PLAY_MODE entry is not a ListPreference.
		this.playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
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
		// The summary is set here because changes made while paused never reach the listener.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered in onResume and unregistered in onPause, so changes are handled only while
		// the fragment is resumed.
		if(preferences != null) preferences.registerOnSharedPreferenceChangeListener(this);
	}
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		Preference preference = this.a(key);
		// Only list preferences get a new summary; other keys are ignored.
		if((preference instanceof ListPreference)) preference.a(((ListPreference) preference).f());
	}
}
