package com.drasavia.remixviral;

import android.app.ActivityThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: key (the audio's address) to {@link CacheItem}, holding at most capacity entries. Past that
 * the eldest entry goes, and its cached file is deleted. The cached files live in one folder of the app's files.
 * Services on other threads read and write a map, so its members are synchronized; listeners are told outside the
 * lock.
 * A cache file is a JSON array of the entries, eldest first.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filename, boolean success);
    }

    /**
     * A download is written to the cached path plus this until it is whole.
     */
    static final String PARTIAL_SUFFIX = ".part";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > capacity) {
                deleteEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteEvicted(final String key, CacheItem item) {
        final String filename = pathOf(key, item);
        if (new File(filename).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                @Override
                public void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, filename, success);
                }
            }).execute(filename);
        }
    }

    /**
     * The item of key, added READY if the map has none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.State status) {
        changeStatus(key, false, 0, status);
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public void setProgressAndStatus(String key, int percent, CacheItem.State status) {
        changeStatus(key, true, percent, status);
    }

    private void changeStatus(String key, boolean setProgress, int percent, CacheItem.State status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            if (setProgress)
                item.progress = percent;
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The folder of the cached files, in the running application's files.
     */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public synchronized String getCachedPath(String key) {
        return pathOf(key, items.get(key));
    }

    /**
     * Where the download of key is written until it is whole.
     */
    public String getPartialPath(String key) {
        return getCachedPath(key) + PARTIAL_SUFFIX;
    }

    private String pathOf(String key, CacheItem item) {
        String name = item != null && item.temporaryFilename != null ? item.temporaryFilename : nameOf(key);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The name recorded for key's file, else one made from the key (the same for the same key).
     */
    public synchronized String getTemporaryFilename(String key) {
        CacheItem item = items.get(key);
        return item != null && item.temporaryFilename != null ? item.temporaryFilename : nameOf(key);
    }

    public synchronized void setTemporaryFilename(String key, String filename) {
        item(key).temporaryFilename = filename;
    }

    private static String nameOf(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Folds the other map's entries into this one: keys this map lacks are added, and a cached entry of the other
     * replaces one here that isn't cached.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (entry.getValue().cached && !mine.cached))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries to file.
     */
    public void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("cached", item.cached)
                            .putOpt("filename", item.temporaryFilename));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries written by {@link #save(File)} to file.
     */
    public void load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.status = CacheItem.State.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    item.cached = object.getBoolean("cached");
                    item.temporaryFilename = object.optString("filename", null);
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
