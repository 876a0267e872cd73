/*
 * Drives a manual run of the app under Robolectric. It starts the stub station server on its fixed
 * port and prepares storage and the audio service. It then either stays on the station list or,
 * when the station property names a station, taps that row and builds the station activity from
 * the captured intent. The final screen is laid out at 480 by 800, its visible text is printed
 * depth-first and its pixels are written as a PNG.
 */
package com.mivorio.dev647204.app656641;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev647204.app656641.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the app from its launcher under Robolectric with the station
 * server up, prints what the screen shows and saves it to target/screenshot.png. With
 * -Dstation=RadioNNNNNN it opens that station, as a tap on its title in the list would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final StationServer server = new StationServer(StationServer.DEFAULT_PORT).start();
        try {
            Host.mountStorage();
            // Created before any activity, so binds from the stations connect to this one
            // registered instance.
            Host.service(AudioService.class);
            Activity screen = Robolectric.buildActivity(StationListActivity.class).setup().get();
            // The default empty name matches no class, so the loop opens nothing and the list is
            // what gets printed.
            final String station = System.getProperty("station", "");
            for (int i = 0; i < StationListActivity.STATIONS.length; i++) {
                if (StationListActivity.STATIONS[i].getSimpleName().equals(station)) {
                    for (String track : new String[]{"live", "track.wav"}) {
                        // Both sources get a 60000 ms duration and no preparation delay, so
                        // ShadowMediaPlayer has media info for the station's live and track.wav
                        // URLs on the stub server.
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/" + station + "/" + track),
                                new ShadowMediaPlayer.MediaInfo(60000, 0));
                    }
                    shadowOf(((StationListActivity) screen).getListView()).performItemClick(i);
                    // Robolectric records the started intent rather than launching the activity,
                    // so the station is built here from that same intent.
                    final Intent open = shadowOf(screen).getNextStartedActivity();
                    screen = Robolectric.buildActivity(StationListActivity.STATIONS[i].asSubclass(Activity.class), open).setup().get();
                    Host.runStartedServices();
                    Host.runStartedServices();
                }
            }
            final View root = screen.getWindow().getDecorView();
            // Nothing lays out the decor view under the test, so it is measured and laid out at
            // exactly 480 by 800 to match the bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== " + screen.getTitle());
            print(root);
            final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with all its children, so only what is shown
        // gets printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
