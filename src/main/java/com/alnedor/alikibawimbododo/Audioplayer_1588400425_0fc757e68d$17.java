package com.alnedor.alikibawimbododo;

final class Audioplayer_1588400425_0fc757e68d$17 implements TrackInfoCallback
{
  final Audioplayer_1588400425_0fc757e68d activity;
  final AudioItem item;

  Audioplayer_1588400425_0fc757e68d$17(Audioplayer_1588400425_0fc757e68d activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Title and path always come from the item. A null trackInfo blanks artist, album and genre, so
   * no values from an earlier item remain. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audioplayer_1588400425_0fc757e68d.access$4900(this.activity);
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoGenre = trackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1588400425_0fc757e68d.access$4700(this.activity);
    this.activity.infoAvailable = true;
    Audioplayer_1588400425_0fc757e68d.access$5100(this.activity);
    this.activity.showDialog(2);
  }
}
