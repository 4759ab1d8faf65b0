/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying the track info
 * could not be obtained.
 */
package com.brasafen.adaehisongs;

import android.widget.Toast;

final class Audioplayer_1623931642_d64d966c1f_TrackInfoError implements
 Runnable {
  final Audioplayer_1623931642_d64d966c1f activity;
  Audioplayer_1623931642_d64d966c1f_TrackInfoError(Audioplayer_1623931642_d64d966c1f parent) { activity = parent; }
  @Override public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
