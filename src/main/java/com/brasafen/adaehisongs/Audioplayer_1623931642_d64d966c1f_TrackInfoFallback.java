/*
 * Runnable that fills the activity's track fields from the audio item alone, blanking the rest,
 * then shows dialog 2.
 */
package com.brasafen.adaehisongs;

final class Audioplayer_1623931642_d64d966c1f_TrackInfoFallback implements
 Runnable {
  final Audioplayer_1623931642_d64d966c1f activity;
  final AudioItem item;
  /** @param audioItem The audio item to which the info applies. */
  Audioplayer_1623931642_d64d966c1f_TrackInfoFallback(Audioplayer_1623931642_d64d966c1f parent, AudioItem audioItem){
    activity = parent; item = audioItem;
  }
  @Override public final void run() {
    activity.removeDialog(3);
    activity.hideLoadingDialog();
    // Runs before the fields are set, whereas TrackInfoListener calls it last.
    activity.refreshTrackInfo();
    activity.trackTitle = item.title;
    // Artist, album, genre and comment all become empty, so only the title and the source carry
    // data.
    activity.trackArtist = activity.trackAlbum = activity.trackGenre = activity.trackComment = "";
    activity.trackSource = item.source;

    // Update views.
    activity.updateTrackViews();
    activity.trackInfoLoaded = true;

    // Show partial track info.
    activity.showDialog(2);
  }
}
