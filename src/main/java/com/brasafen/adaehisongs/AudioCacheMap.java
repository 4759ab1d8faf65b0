package com.brasafen.adaehisongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by URI, least recently used first. Past its capacity the least recently
 * used item is evicted and its file deleted; the outcome goes to deleteListener. Every state
 * change goes to statusListener. Written to and read from a cache file as JSON (toJson/fromJson).
 */
public class AudioCacheMap {
    /** Told whether an evicted item's file could be deleted. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A map that stands for none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map, and empty until init runs.
     */
    private static String directory = "";

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    /**
     * Access order: get and put move a key to the end, so iteration starts at the least recently
     * used item, which evict removes first. containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Sets the cache folder to the app's cache directory; the app calls this at start. */
    static void init(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in the cache folder named from the URI: its hash, then its last path segment. */
    public String createPath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }
        // A copy, so a caller's changes never reach the map. The get above also counts as a use
        // for eviction.
        CacheItem copy = new CacheItem(item.key);
        copy.path = item.path;
        copy.size = item.size;
        copy.downloaded = item.downloaded;
        copy.state = item.state;
        return copy;
    }

    /** The key whose path has this file name, or "" when none has. */
    public synchronized String getKey(String fileName) {
        for (CacheItem item : items.values()) {
            // Items without a path are skipped, and only the file name is compared, not the
            // folder.
            if (item.path.length() > 0 && new File(item.path).getName().equals(fileName)) {
                return item.key;
            }
        }
        return "";
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.state;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    /**
     * The listener is called outside the lock, so it may call back into the map. It is told only
     * when the state differs.
     */
    public void setState(String key, CacheItem.State state) {
        CacheItem.State old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.state;
            item.state = state;
        }
        if (old != state && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path == null ? "" : path;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Size goes first, so a listener told of the new state already sees the new size. The two
     * steps take the lock separately.
     */
    public void setStateAndSize(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setState(key, state);
    }

    /** Puts every item of the other map into this one, replacing those with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        // Copies are taken under the other map's lock and stored under this one's, never both at
        // once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (String key : other.items.keySet().toArray(new String[0])) {
                copies.add(other.getItem(key));
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // A key already here is replaced and becomes most recently used.
                items.put(item.key, item);
            }
        }
        // Trims the least recently used items once the merge has gone past capacity.
        evict();
    }

    /** The item for the key, made (READY) when there is none; may evict the eldest. */
    private CacheItem obtain(String key) {
        // Callers hold this map's lock, so an eviction started here deletes files and calls
        // deleteListener with the lock held.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        List<CacheItem> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Example: capacity 3 with 5 items removes the two eldest.
            while (items.size() > capacity && it.hasNext()) {
                evicted.add(it.next().getValue());
                it.remove();
            }
        }
        // Items with an empty path are dropped without a deleteListener call.
        for (CacheItem item : evicted) {
            if (item.path.length() > 0) {
                File file = new File(item.path);
                // A file that is already gone counts as deleted.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(item.key, item.path, success);
                }
            }
        }
    }

    /** The cache file's content: a JSON array of items, least recently used first. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Reading values does not reorder, and fromJson puts items back in array order, so the
        // recency order survives a save and a load.
        for (CacheItem item : items.values()) {
            array.put(new JSONObject().put("key", item.key).put("path", item.path)
                    .put("size", item.size).put("downloaded", item.downloaded)
                    .put("state", item.state.name()));
        }
        return array.toString();
    }

    /** A map of the given capacity read from a cache file's content. */
    public static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem(o.getString("key"));
            // Only key is required. A missing path, size or downloaded gives "", 0 or false, and a
            // missing state gives READY. A state name not in CacheItem.State makes valueOf throw
            // IllegalArgumentException.
            item.path = o.optString("path");
            item.size = o.optInt("size");
            item.downloaded = o.optBoolean("downloaded");
            item.state = CacheItem.State.valueOf(o.optString("state", CacheItem.State.READY.name()));
            // Put directly, without eviction, so a file holding more items than the capacity loads
            // whole. The excess goes at the next new item or merge.
            map.items.put(item.key, item);
        }
        return map;
    }
}
