package com.drasavia.remixviral;

final class Audioplayer_1601539369_c9e3f999fb$17
  implements TrackInfoListener
{
  final Audioplayer_1601539369_c9e3f999fb activity;
  final AudioItem item;

  Audioplayer_1601539369_c9e3f999fb$17(Audioplayer_1601539369_c9e3f999fb paramAudioplayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audioplayer_1601539369_c9e3f999fb.access$5300(this.activity);
    this.activity.infoUrl = this.item.url;
    // A null result blanks artist, album and genre, so values from an earlier item never carry
    // over.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoTitle = this.item.title;
    Audioplayer_1601539369_c9e3f999fb.access$5100(this.activity);
    // Every info field is assigned before infoReady is set and dialog 2 is shown.
    this.activity.infoReady = true;
    Audioplayer_1601539369_c9e3f999fb.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
