package com.brasafen.adaehisongs;

/**
 * One track of a playlist: its title, where it plays from, its description and its type.
 */
public class AudioItem {
    /**
     * Set once in the constructor. The player and the track info request both read source.
     */
    public final String title;
    public final String source;
    public final String description;
    public final String type;

    public AudioItem(String title, String source, String description, String type) {
        this.title = title;
        this.source = source;
        this.description = description;
        this.type = type;
    }
}
