/*
 * Keeps a size-limited cache of files keyed by file name, with an access-ordered map deciding
 * which file is evicted first when space runs out. open replays the journal, or writes a fresh one
 * when it cannot. get, edit/commit and addFiles update the map and append CLEAN, READ or REMOVE
 * lines. flush rewrites the journal as one CLEAN line per live entry. trimToSize runs after
 * loading and after each change that can grow size, and a closed cache rejects get, edit, addFiles
 * and flush.
 */
package com.quavovo.hsing.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Size-bounded LRU index over the files of one folder. Each entry is the file named after its key
 * in that folder (only value index 0 is used); its dirty copy is the same name plus ".temp", as
 * written by the downloader. Committing an edit renames the dirty copy over the clean one and
 * records its length. The order of use is kept in a journal file, and when the total size passes
 * maxSize the least recently used files are deleted.
 */
public final class DiskLruCache implements Closeable {
    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TMP = "journal.tmp";
    /**
     * The journal header is three lines: MAGIC, VERSION_1 and appVersion; readJournal rejects a
     * journal whose header differs in any of them.
     */
    static final String MAGIC = "hsing.DiskLruCache";
    static final String VERSION_1 = "1";
    private static final String CLEAN = "CLEAN";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final String DIRTY_SUFFIX = ".temp";

    private final File directory;
    private final File journalFile;
    private final File journalFileTmp;
    private final int appVersion;
    private final long maxSize;
    /**
     * Sum of the lengths of all entries in lruEntries, adjusted on every put and remove so it
     * never has to be recomputed.
     */
    private long size = 0;
    /**
     * Null means closed: checkNotClosed and isClosed test this field.
     */
    private Writer journalWriter;
    /**
     * Access order (true) moves a key to the tail on get and put, so iteration starts at the least
     * recently used entry, which trimToSize evicts first.
     */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.journalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, reading the journal when there is one. valueCount must be 1.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount != 1) {
            throw new IllegalArgumentException("valueCount != 1");
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, maxSize);
        // Any IOException while reading, such as a bad header or line, empties the map and falls
        // through to rebuildJournal, so files already in the folder are no longer tracked.
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
                cache.journalWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(cache.journalFile, true), "US-ASCII"));
                // maxSize may be smaller than when the journal was written, so the replayed
                // entries are trimmed at once.
                cache.trimToSize();
                return cache;
            } catch (IOException e) {
                cache.lruEntries.clear();
                cache.size = 0;
            }
        }
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile), "US-ASCII"));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String appVersionString = reader.readLine();
            if (!MAGIC.equals(magic) || !VERSION_1.equals(version)
                    || !Integer.toString(appVersion).equals(appVersionString)) {
                throw new IOException("unexpected journal header");
            }
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
            }
        } finally {
            reader.close();
        }
    }

    private void readJournalLine(String line) throws IOException {
        // Splitting on a space is sound because validateKey forbids spaces in keys.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("unexpected journal line: " + line);
        }
        String key = parts[1];
        if (REMOVE.equals(parts[0])) {
            Entry removed = lruEntries.remove(key);
            if (removed != null) {
                size -= removed.length;
            }
        } else if (CLEAN.equals(parts[0]) && parts.length == 3) {
            File clean = new File(directory, key);
            Entry old = lruEntries.remove(key);
            if (old != null) {
                size -= old.length;
            }
            if (clean.exists()) {
                Entry entry = new Entry(key);
                entry.length = clean.length();
                lruEntries.put(key, entry);
                size += entry.length;
            }
        } else if (READ.equals(parts[0])) {
            // A READ only touches the key so that it moves to the tail; an unknown key changes
            // nothing.
            lruEntries.get(key);
        } else {
            // Any other line, including a CLEAN without exactly three parts, aborts the read and
            // makes open start over empty.
            throw new IOException("unexpected journal line: " + line);
        }
    }

    private synchronized void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        // Writing to the temporary file and renaming it over the journal means a failed write
        // leaves the old journal in place.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFileTmp), "US-ASCII"));
        try {
            writer.write(MAGIC + "\n");
            writer.write(VERSION_1 + "\n");
            writer.write(Integer.toString(appVersion) + "\n");
            // Entries are written in LRU order, so replaying the journal restores the same order.
            for (Entry entry : lruEntries.values()) {
                writer.write(CLEAN + " " + entry.key + " " + entry.length + "\n");
            }
        } finally {
            writer.close();
        }
        if (journalFile.exists()) {
            journalFile.delete();
        }
        journalFileTmp.renameTo(journalFile);
        journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), "US-ASCII"));
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        // Keys become file names and journal fields, hence no space, newline or slash.
        if (key == null || key.length() == 0 || key.contains(" ") || key.contains("\n") || key.contains("/")) {
            throw new IllegalArgumentException("invalid key: \"" + key + "\"");
        }
    }

    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            return null;
        }
        File clean = new File(directory, key);
        InputStream in;
        try {
            in = new FileInputStream(clean);
        } catch (FileNotFoundException e) {
            // A vanished file drops its entry unless an edit is open, since the edit may still
            // create the file.
            if (entry.currentEditor == null) {
                lruEntries.remove(key);
                size -= entry.length;
                journalWriter.append(REMOVE + " " + key + "\n");
            }
            return null;
        }
        // The READ line is appended but not flushed; it reaches disk with the next flush of the
        // writer.
        journalWriter.append(READ + " " + key + "\n");
        return new Snapshot(new InputStream[]{in});
    }

    /**
     * A new key enters the map with length 0, so size is unchanged until commit. A key already
     * being edited gives null.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    private synchronized void completeEdit(Editor editor) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException();
        }
        entry.currentEditor = null;
        File dirty = new File(directory, entry.key + DIRTY_SUFFIX);
        File clean = new File(directory, entry.key);
        // Without a dirty file the existing clean file is kept and only its length is recorded;
        // with neither file the commit throws after the editor is cleared.
        if (dirty.exists()) {
            if (clean.exists()) {
                clean.delete();
            }
            dirty.renameTo(clean);
        }
        if (!clean.exists()) {
            throw new IllegalStateException("no file for entry " + entry.key);
        }
        // old is normally this same entry, so its previous length is taken out first. For example,
        // 100 bytes replaced by 150 gives size -100 +150, a net +50.
        Entry old = lruEntries.get(entry.key);
        if (old != null) {
            size -= old.length;
        }
        entry.length = clean.length();
        size += entry.length;
        // The put moves the key to the tail, so the committed entry counts as most recently used.
        lruEntries.put(entry.key, entry);
        journalWriter.write(CLEAN + " " + entry.key + " " + entry.length + "\n");
        trimToSize();
        // The CLEAN line and any REMOVE lines from trimming are flushed together.
        journalWriter.flush();
    }

    /**
     * Records existing files of the folder as entries, in list order (the last one becomes the
     * most recently used), then trims to maxSize.
     */
    public synchronized void addFiles(ArrayList<File> files) throws IOException {
        checkNotClosed();
        for (File f : files) {
            // Only files directly inside the cache folder are taken; others are skipped silently.
            if (f == null || !f.exists() || !directory.equals(f.getParentFile())) {
                continue;
            }
            String key = f.getName();
            // Removing before putting moves a re-added key to the tail and keeps its old length
            // from being counted twice.
            Entry old = lruEntries.remove(key);
            if (old != null) {
                size -= old.length;
            }
            Entry entry = new Entry(key);
            entry.length = f.length();
            lruEntries.put(key, entry);
            size += entry.length;
            journalWriter.write(CLEAN + " " + key + " " + entry.length + "\n");
        }
        trimToSize();
        journalWriter.flush();
    }

    /**
     * Evicts from the least recently used end. For example, with maxSize 1000, size 1200 and A
     * (300) first, removing A leaves 900 and stops. Entries under edit are skipped, so size can
     * stay above maxSize.
     */
    private void trimToSize() throws IOException {
        Iterator<Map.Entry<String, Entry>> it = lruEntries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.currentEditor != null) {
                continue;
            }
            new File(directory, entry.key).delete();
            size -= entry.length;
            // Removal goes through the iterator; removing from the map directly inside this loop
            // would break the iteration.
            it.remove();
            journalWriter.append(REMOVE + " " + entry.key + "\n");
        }
    }

    public synchronized long size() {
        return size;
    }

    public synchronized boolean isClosed() {
        return journalWriter == null;
    }

    /**
     * Rewriting the journal compacts it to one CLEAN line per live entry, dropping old READ and
     * REMOVE lines.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        rebuildJournal();
    }

    @Override
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        trimToSize();
        journalWriter.close();
        journalWriter = null;
    }

    /**
     * After close, clearDirectory removes every file, the journal included, and the cache stays
     * closed.
     */
    public void delete() throws IOException {
        close();
        FileUtils.clearDirectory(directory);
        synchronized (this) {
            lruEntries.clear();
            size = 0;
        }
    }

    /**
     * currentEditor is non-null while an edit is open; such an entry is neither evicted nor
     * dropped by get.
     */
    private static final class Entry {
        private final String key;
        private long length;
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
        }
    }

    /**
     * Holds an open stream to the clean file, which the caller must close.
     */
    public final class Snapshot implements Closeable {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        /**
         * Only index 0 exists; any other index throws ArrayIndexOutOfBoundsException.
         */
        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failure is printed and the loop goes on, so the remaining streams are
                    // still closed.
                    e.printStackTrace();
                }
            }
        }
    }

    /** Edits an entry: the new content is the dirty file (key + ".temp") when it exists. */
    public final class Editor {
        /**
         * commit goes through the synchronized completeEdit; a second commit on the same editor
         * throws IllegalStateException because the entry's editor was cleared.
         */
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        public void commit() throws IOException {
            completeEdit(this);
        }
    }
}
