package com.brasafen.adaehisongs;

/**
 * Passes item load results to the activity and keeps the message for some error types.
 */
final class Audioplayer_1623931642_d64d966c1f_ItemLoaderCallback implements
 TrackItemLoader.Callback {
  final Audioplayer_1623931642_d64d966c1f activity;
  final AudioItem item;
  /** @param item The item being handled. */
  Audioplayer_1623931642_d64d966c1f_ItemLoaderCallback(Audioplayer_1623931642_d64d966c1f activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override public final void onEvent(PlayerStateEvent result) {
    // Process the data.
    activity.handleItemResult(item, result);
  }
  @Override public final void onMessage(String error, int errorType) {
    // Keep the message for error types -3 and -1.
    if (errorType == -3 || errorType == -1) {
      activity.loadErrorMessage = error;
    }
  }
}
