package com.drasavia.remixviral;

final class Audioplayer_1601539369_c9e3f999fb$18
  implements Runnable
{
  final Audioplayer_1601539369_c9e3f999fb activity;
  final AudioItem item;

  Audioplayer_1601539369_c9e3f999fb$18(Audioplayer_1601539369_c9e3f999fb paramAudioplayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // This is used when no track info is available: the fields get only the item's url and title,
    // and the rest are blanked before dialog 2 is shown.
    this.activity.removeDialog(3);
    Audioplayer_1601539369_c9e3f999fb.access$5300(this.activity);
    Audioplayer_1601539369_c9e3f999fb.access$5500(this.activity);
    this.activity.infoUrl = this.item.url;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoTitle = this.item.title;
    Audioplayer_1601539369_c9e3f999fb.access$5100(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
