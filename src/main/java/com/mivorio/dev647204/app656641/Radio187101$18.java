/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string, using the activity
 * as the toast's context.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187101$18 implements Runnable {
    final /* synthetic */ Radio187101 this$0;

    Radio187101$18(Radio187101 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
