package com.drasavia.remixviral;

final class Audioplayer_1601539369_c9e3f999fb$16
  implements TrackResolver.Callback
{
  final Audioplayer_1601539369_c9e3f999fb activity;
  final AudioItem item;

  Audioplayer_1601539369_c9e3f999fb$16(Audioplayer_1601539369_c9e3f999fb paramAudioplayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResolved(ResolvedTrack paramResolvedTrack)
  {
    Audioplayer_1601539369_c9e3f999fb.access$3300(this.activity, this.item, paramResolvedTrack);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to store the message in resolveErrorMessage. Every other
    // status code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.resolveErrorMessage = paramString;
  }
}
