package com.alnedor.alikibawimbododo;

final class Audioplayer_1588400425_0fc757e68d$18
  implements Runnable
{
  final Audioplayer_1588400425_0fc757e68d activity;
  final AudioItem item;

  Audioplayer_1588400425_0fc757e68d$18(Audioplayer_1588400425_0fc757e68d activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Like the track-info callback but with no track data: only title and path are filled and the
   * rest are blanked. Here access$5100 runs before the fields are set, not after.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1588400425_0fc757e68d.access$4900(this.activity);
    Audioplayer_1588400425_0fc757e68d.access$5100(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer_1588400425_0fc757e68d.access$4700(this.activity);
    this.activity.infoAvailable = true;
    this.activity.showDialog(2);
  }
}
