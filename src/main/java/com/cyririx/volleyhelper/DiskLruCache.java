package com.cyririx.volleyhelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The disk cache of LruBitmapCache: a thin front for com.jakewharton.disklrucache.DiskLruCache
 * (keys must match [a-z0-9_-]{1,64}, as the MD5 hex keys do).
 */
public final class DiskLruCache
{
    private final com.jakewharton.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache)
    {
        this.cache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException
    {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /**
     * Returns null when there is no readable entry for key.
     */
    public Snapshot get(String key) throws IOException
    {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /**
     * Returns null while another edit of the same entry is in progress.
     */
    public Editor edit(String key) throws IOException
    {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public void flush() throws IOException
    {
        cache.flush();
    }

    public final class Snapshot
    {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot;

        private Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot)
        {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int index)
        {
            return snapshot.getInputStream(index);
        }
    }

    public final class Editor
    {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor editor;

        private Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor)
        {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException
        {
            return editor.newOutputStream(index);
        }

        public void commit() throws IOException
        {
            editor.commit();
        }

        public void abort() throws IOException
        {
            editor.abort();
        }
    }
}
