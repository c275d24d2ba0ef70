package com.alnedor.alikibawimbododo;

/**
 * Callback tied to one activity and one AudioItem.
 */
final class Audioplayer_1588400425_0fc757e68d$16 implements AudioRequest.Callback
{
  final Audioplayer_1588400425_0fc757e68d activity;
  final AudioItem item;

  Audioplayer_1588400425_0fc757e68d$16(Audioplayer_1588400425_0fc757e68d activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioResult result)
  {
    Audioplayer_1588400425_0fc757e68d.access$3200(this.activity, this.item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in errorMessage. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.errorMessage = message;
    }
  }
}
