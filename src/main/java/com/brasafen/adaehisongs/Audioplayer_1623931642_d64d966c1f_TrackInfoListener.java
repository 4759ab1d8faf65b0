/*
 * Receives track info, copies it with the item's title and source into the activity's fields,
 * updates the views, then shows dialog 2.
 */
package com.brasafen.adaehisongs;

final class Audioplayer_1623931642_d64d966c1f_TrackInfoListener implements
 TrackInfoListener {
  final Audioplayer_1623931642_d64d966c1f activity;
  final AudioItem item;
  /** @param audioItem The audio item to which the info applies. */
  Audioplayer_1623931642_d64d966c1f_TrackInfoListener(Audioplayer_1623931642_d64d966c1f parent, AudioItem audioItem){
    activity = parent; item = audioItem;
  }
  @Override public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.hideLoadingDialog();
    activity.trackTitle = item.title;
    if (info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackGenre = info.genre;
    } else {
      // Null info blanks artist, album and genre rather than leaving values from an earlier track.
      activity.trackArtist = activity.trackAlbum = activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackSource = item.source;

    // Update views.
    activity.updateTrackViews();
    activity.trackInfoLoaded = true;

    // Called after the fields and the loaded flag are set, unlike in the fallback runnable.
    activity.refreshTrackInfo();

    // Show the dialog with the info now.
    activity.showDialog(2);
  }
}
