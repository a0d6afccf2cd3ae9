package com.drasavia.remixviral;

import android.widget.Toast;

final class Audioplayer_1601539369_c9e3f999fb$19
  implements Runnable
{
  final Audioplayer_1601539369_c9e3f999fb activity;

  Audioplayer_1601539369_c9e3f999fb$19(Audioplayer_1601539369_c9e3f999fb paramAudioplayer)
  {
    this.activity = paramAudioplayer;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed, then a long toast is shown; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
