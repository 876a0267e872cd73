/*
 * Builds the start screen from two parallel arrays. STATIONS holds the station activity classes
 * and TITLES holds their title strings at the same indexes. The list's row position is therefore
 * also the index into STATIONS when a row is tapped.
 */
package com.mivorio.dev647204.app656641;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the stations by title and opens the chosen one.
 */
public class StationListActivity extends ListActivity {
    /**
     * Package-visible so tests can find a station by its simple name. A station is added by
     * putting its class here and its title at the same index in TITLES; otherwise rows open the
     * wrong station.
     */
    static final Class<?>[] STATIONS = {Radio187095.class, Radio187096.class, Radio187097.class, Radio187098.class, Radio187099.class, Radio187100.class, Radio187101.class, Radio187104.class, Radio187105.class, Radio187108.class, Radio187110.class, Radio187111.class, Radio187112.class, Radio187113.class, Radio187114.class, Radio187115.class, Radio187116.class, Radio187117.class, Radio187118.class, Radio187119.class, Radio187120.class, Radio187121.class, Radio187122.class, Radio187123.class, Radio187124.class, Radio187125.class, Radio187126.class, Radio187127.class, Radio187128.class, Radio187129.class, Radio187130.class, Radio187131.class, Radio187132.class, Radio187133.class, Radio187134.class};
    private static final int[] TITLES = {R.string.Radio187095_activity_title, R.string.Radio187096_activity_title, R.string.Radio187097_activity_title, R.string.Radio187098_activity_title, R.string.Radio187099_activity_title, R.string.Radio187100_activity_title, R.string.Radio187101_activity_title, R.string.Radio187104_activity_title, R.string.Radio187105_activity_title, R.string.Radio187108_activity_title, R.string.Radio187110_activity_title, R.string.Radio187111_activity_title, R.string.Radio187112_activity_title, R.string.Radio187113_activity_title, R.string.Radio187114_activity_title, R.string.Radio187115_activity_title, R.string.Radio187116_activity_title, R.string.Radio187117_activity_title, R.string.Radio187118_activity_title, R.string.Radio187119_activity_title, R.string.Radio187120_activity_title, R.string.Radio187121_activity_title, R.string.Radio187122_activity_title, R.string.Radio187123_activity_title, R.string.Radio187124_activity_title, R.string.Radio187125_activity_title, R.string.Radio187126_activity_title, R.string.Radio187127_activity_title, R.string.Radio187128_activity_title, R.string.Radio187129_activity_title, R.string.Radio187130_activity_title, R.string.Radio187131_activity_title, R.string.Radio187132_activity_title, R.string.Radio187133_activity_title, R.string.Radio187134_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved on each creation, so they follow the current locale. The adapter
        // keeps TITLES order, which keeps row positions aligned with STATIONS.
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) titles[i] = getString(TITLES[i]);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The intent names only the activity class and carries no extras.
        startActivity(new Intent(this, STATIONS[position]));
    }
}
