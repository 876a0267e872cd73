/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the owner.
 */
package com.mivorio.dev647204.app656641;

import android.widget.Toast;

final class Radio187131$18 implements Runnable
{
  final Radio187131 owner;

  Radio187131$18(Radio187131 audioFolderBrowser)
  {
    this.owner = audioFolderBrowser;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
