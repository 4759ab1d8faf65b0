package com.brasafen.adaehisongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** A track's artist, album and genre, as its source's metadata tells them. */
public class TrackInfo {
    public String artist, album, genre;

    /**
     * Reads the source's metadata; null when it holds none of the three. An unreadable source
     * throws IllegalArgumentException.
     */
    static TrackInfo read(String source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A source with only some of the three fields gives an info with the rest null.
            return info.artist == null && info.album == null && info.genre == null ? null : info;
        } finally {
            // release runs on the throwing path too, freeing the retriever.
            retriever.release();
        }
    }
}
