package com.brasafen.adaehisongs;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays a track's source with a MediaPlayer and tells its callback each state the player reaches,
 * with a message first when the source can't be opened (-1) or the player fails (-3).
 */
public class TrackItemLoader implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public interface Callback {
        void onEvent(PlayerStateEvent playerStateEvent);

        void onMessage(String msg, int messageId);
    }

    private final MediaPlayer player = new MediaPlayer();
    private final Context context;
    private final Callback callback;

    public TrackItemLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /** Opens the source and prepares it off the main thread; it starts once prepared. */
    public void play(String source) {
        try {
            player.setDataSource(source);
        } catch (IOException | IllegalArgumentException e) {
            // -1 marks a source that cannot be opened. The ERROR event follows the message, and
            // PREPARING is not sent.
            callback.onMessage(context.getString(R.string.cannot_open_track, source), -1);
            callback.onEvent(PlayerStateEvent.ERROR);
            return;
        }
        callback.onEvent(PlayerStateEvent.PREPARING);
        // prepareAsync returns at once. onPrepared or onError answers later.
        player.prepareAsync();
    }

    public void release() {
        // After release, this loader's player cannot be used again.
        player.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        callback.onEvent(PlayerStateEvent.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onEvent(PlayerStateEvent.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        callback.onMessage(context.getString(R.string.player_failed, what), -3);
        callback.onEvent(PlayerStateEvent.ERROR);
        // Returning true marks the error as handled, so onCompletion is not called after it.
        return true;
    }
}
