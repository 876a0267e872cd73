/*
 * Checks the podcast play-mode preference: the screen starts with STREAM as the stored mode and
 * "Stream" as the list's summary, and a choice of CACHE made through the change listener changes
 * both what PodcastPreferences.getPlayMode reads and the summary shown.
 */
package com.mivorio.dev647204.app656641;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void chosenPlayModeIsTheDefault() {
        final PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
        final PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        final ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // What the list dialog does with a choice.
        if (playMode.callChangeListener("CACHE")) playMode.setValue("CACHE");

        // The mode is read back through the static getter with the activity as context, so the
        // choice has to be visible outside the fragment's widget.
        assertEquals(PlayerType.CACHE, PodcastPreferences.getPlayMode(activity));
        assertEquals("Cache for offline play", playMode.getSummary().toString());
    }
}
