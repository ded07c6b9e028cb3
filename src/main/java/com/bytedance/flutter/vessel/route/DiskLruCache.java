/*
 * The cache's shared state lives in the Entry objects of mEntries: readable marks a committed
 * entry, currentEditor the one open edit, and lengths the committed file sizes that mSize adds up.
 * Each public method that reads or changes entries locks the cache. edit hands out an Editor,
 * which writes dirty files through newOutputStream and ends in commit or abort; both go through
 * completeEdit, which renames or deletes files, updates mSize and calls trimToSize. get returns a
 * Snapshot of open streams on the clean files. The journal is written only by flush and close, so
 * the next open deletes the files of entries committed after the last of those calls.
 */
package com.bytedance.flutter.vessel.route;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A small disk cache of byte entries with a size limit, used for page cover bitmaps. Each entry
 * has valueCount values, stored as files "key.N" in the cache directory; an edit writes "key.N.tmp"
 * files that commit renames into place. When the total size passes maxSize, the least recently
 * used entries are deleted. The access order is kept in a "journal" file written by flush and
 * close, together with the app version and value count: a cache opened with another version or
 * count starts empty.
 */
public final class DiskLruCache implements Closeable {

    /**
     * Kept out of dropUnknownFiles' sweep, and replaced through JOURNAL_FILE + ".tmp" by
     * writeJournal.
     */
    static final String JOURNAL_FILE = "journal";
    /**
     * First line of the journal; a journal that starts with anything else makes open empty the
     * directory.
     */
    static final String MAGIC = "vessel.DiskLruCache";
    /** Letters (either case), digits, '_', '-' and '.', 1 to 120 of them. */
    private static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9_.\\-]{1,120}");

    private final File mDirectory;
    private final int mAppVersion;
    private final int mValueCount;
    private final long mMaxSize;
    /**
     * Sum of the committed lengths of every entry in mEntries; readJournal, completeEdit and
     * remove keep it in step, and trimToSize compares it with mMaxSize.
     */
    private long mSize;
    /**
     * Set by close; after it, get, edit, remove and flush throw IllegalStateException through
     * checkNotClosed.
     */
    private boolean mClosed;
    /** Access-ordered: iteration starts at the least recently used entry. */
    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<>(16, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * The steps run in order: the journal decides which entries exist, stray files are then
     * deleted against that list, and trimToSize last applies a maxSize that may be smaller than
     * the one the files were written under.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        // When the journal is missing or mismatched, no file can be matched to an entry, so the
        // whole directory is emptied.
        if (!cache.readJournal()) {
            deleteContents(directory);
        }
        cache.dropUnknownFiles();
        cache.trimToSize();
        return cache;
    }

    /** Reads the journal; false when it is missing, or written for another version or count. */
    private boolean readJournal() throws IOException {
        File journal = new File(mDirectory, JOURNAL_FILE);
        if (!journal.exists()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journal), StandardCharsets.UTF_8))) {
            // The three header lines must match exactly; a journal written with app version 1 and
            // opened with version 2 returns false, and open empties the directory.
            if (!MAGIC.equals(reader.readLine())
                    || !String.valueOf(mAppVersion).equals(reader.readLine())
                    || !String.valueOf(mValueCount).equals(reader.readLine())) {
                return false;
            }
            String key;
            while ((key = reader.readLine()) != null) {
                if (key.isEmpty() || !KEY_PATTERN.matcher(key).matches()) {
                    continue;
                }
                Entry entry = new Entry(key);
                // Entries missing a clean file are dropped: with valueCount 2 and only "key.0" on
                // disk, the key is skipped, and dropUnknownFiles then deletes "key.0".
                boolean complete = true;
                for (int i = 0; i < mValueCount; i++) {
                    File clean = entry.cleanFile(i);
                    if (!clean.isFile()) {
                        complete = false;
                        break;
                    }
                    entry.lengths[i] = clean.length();
                }
                if (complete) {
                    entry.readable = true;
                    // Entries are put back in journal order, which writeJournal wrote least
                    // recently used first, so the access order survives a reopen.
                    mEntries.put(key, entry);
                    mSize += entry.totalLength();
                }
            }
        }
        return true;
    }

    /** Deletes half-written files and files of entries the journal does not know. */
    private void dropUnknownFiles() {
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (JOURNAL_FILE.equals(name)) {
                continue;
            }
            // The key is the part of the name before the last dot: "cover_a.0" gives "cover_a" and
            // "a.b.0" gives "a.b"; a name with no dot, or whose only dot comes first, is taken
            // whole.
            int dot = name.lastIndexOf('.');
            String key = dot > 0 ? name.substring(0, dot) : name;
            // Dirty files such as "cover_a.0.tmp" are always deleted, since no edit survives a
            // reopen.
            if (name.endsWith(".tmp") || !mEntries.containsKey(key)) {
                file.delete();
            }
        }
    }

    /**
     * Recurses into subdirectories. A file that is already gone after a failed delete is accepted;
     * one that still exists throws.
     */
    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete() && file.exists()) {
                throw new IOException("failed to delete " + file);
            }
        }
    }

    private void checkNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match [a-zA-Z0-9_.-]{1,120}: \"" + key + "\"");
        }
    }

    /** A snapshot of the entry, or null when there is none; the caller closes it. */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        // On this access-ordered map, get also makes the entry the most recently used.
        Entry entry = mEntries.get(key);
        // An entry that is not readable is a new key whose first edit is still open, so it has no
        // committed values yet.
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[mValueCount];
        try {
            // Every value is opened here under the cache lock, so the snapshot's streams and
            // lengths come from one committed state.
            for (int i = 0; i < mValueCount; i++) {
                ins[i] = new FileInputStream(entry.cleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // deleted behind the cache's back: forget the entry
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            // remove returns false, and keeps the entry, when an edit of it is open.
            remove(key);
            return null;
        }
        // The lengths are copied, so a later commit that changes entry.lengths does not change
        // what the snapshot reports.
        return new Snapshot(key, ins, entry.lengths.clone());
    }

    /** An editor for the entry, or null while another edit of it is open. */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = mEntries.get(key);
        // A new key gets an unreadable Entry at once, which holds its edit slot; if that edit ends
        // without success, completeEdit removes the Entry again.
        if (entry == null) {
            entry = new Entry(key);
            mEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // Rejects a second commit or abort of the same editor, including one already aborted by
        // close.
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("editor is no longer current");
        }
        // For example, with valueCount 1, committing a new entry without calling
        // newOutputStream(0) aborts the edit, which removes the entry, and then throws.
        if (success && !entry.readable) {
            // a new entry needs every value
            for (int i = 0; i < mValueCount; i++) {
                if (!editor.written[i] || !entry.dirtyFile(i).exists()) {
                    editor.abortQuietly();
                    throw new IllegalStateException("new entry did not create value " + i);
                }
            }
        }
        for (int i = 0; i < mValueCount; i++) {
            File dirty = entry.dirtyFile(i);
            // A value is taken only when it was written and no write failed; otherwise its dirty
            // file is deleted. For an existing entry, values left unwritten keep their committed
            // files.
            if (success && editor.written[i] && !editor.hasErrors) {
                if (dirty.exists()) {
                    File clean = entry.cleanFile(i);
                    clean.delete();
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("cannot commit " + clean);
                    }
                    // Only the change is added: an old value of 100 bytes replaced by 150 adds 50.
                    // For a new entry, lengths start at 0, so the whole length is added.
                    mSize += clean.length() - entry.lengths[i];
                    entry.lengths[i] = clean.length();
                }
            } else {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        // After a failed edit of an existing entry, readable stays true and the old values are
        // still served; a failed new entry is dropped.
        if (success && !editor.hasErrors) {
            entry.readable = true;
        } else if (!entry.readable) {
            mEntries.remove(entry.key);
        }
        // trimToSize skips entries under edit, so mSize can stay above mMaxSize until those edits
        // end.
        trimToSize();
    }

    /** Deletes the entry; false when there is none or it is being edited. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Entry entry = mEntries.get(key);
        // An entry under edit is not removed; its dirty files stay with its editor.
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < mValueCount; i++) {
            File file = entry.cleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
            mSize -= entry.lengths[i];
        }
        mEntries.remove(key);
        return true;
    }

    /**
     * Victims are collected first because remove changes mEntries, which the open iterator would
     * not allow. size is a local projection: with max 100, size 180 and LRU entries A(50), B(40),
     * C(60), A gives 130 and B gives 90, so A and B are removed.
     */
    private void trimToSize() throws IOException {
        Iterator<Map.Entry<String, Entry>> it = mEntries.entrySet().iterator();
        List<String> victims = new ArrayList<>();
        long size = mSize;
        while (size > mMaxSize && it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.readable && entry.currentEditor == null) {
                victims.add(entry.key);
                size -= entry.totalLength();
            }
        }
        for (String key : victims) {
            remove(key);
        }
    }

    /**
     * Path of the entry's first value file. With safe, only for a committed entry (else null);
     * without, the path the value has or will have.
     */
    public synchronized String getCacheFilePath(String key, boolean safe) {
        validateKey(key);
        Entry entry = mEntries.get(key);
        if (safe && (entry == null || !entry.readable)) {
            return null;
        }
        // With safe false and an unknown key, a throwaway Entry only builds the name and is not
        // added: key "abc" gives the absolute path of "abc.0" in the directory.
        return (entry != null ? entry : new Entry(key)).cleanFile(0).getAbsolutePath();
    }

    /** Writes the journal: the version header and the keys, least recently used first. */
    public synchronized void flush() throws IOException {
        checkNotClosed();
        // Trimming first keeps the journal from listing entries the cache is about to delete.
        trimToSize();
        writeJournal();
    }

    private void writeJournal() throws IOException {
        // The journal is written beside the old one and then renamed into place, so it is either
        // whole or absent; an absent journal makes the next open empty the directory.
        File tmp = new File(mDirectory, JOURNAL_FILE + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
            writer.write(MAGIC + "\n" + mAppVersion + "\n" + mValueCount + "\n");
            for (Entry entry : mEntries.values()) {
                // Entries whose first edit has not been committed are left out.
                if (entry.readable) {
                    writer.write(entry.key + "\n");
                }
            }
        }
        File journal = new File(mDirectory, JOURNAL_FILE);
        journal.delete();
        if (!tmp.renameTo(journal)) {
            throw new IOException("cannot write " + journal);
        }
    }

    public synchronized long size() {
        return mSize;
    }

    public long getMaxSize() {
        return mMaxSize;
    }

    public File getDirectory() {
        return mDirectory;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    @Override
    public synchronized void close() throws IOException {
        if (mClosed) {
            return;
        }
        // The values are copied because abortQuietly can remove new entries from mEntries during
        // the loop.
        for (Entry entry : new ArrayList<>(mEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abortQuietly();
            }
        }
        // mClosed is set only after trimming, because remove calls checkNotClosed.
        trimToSize();
        writeJournal();
        mClosed = true;
    }

    /** Closes the cache and deletes everything in its directory. */
    public void delete() throws IOException {
        // close aborts open edits and writes the journal; deleteContents then removes the journal
        // with everything else. A second close does nothing.
        close();
        deleteContents(mDirectory);
        synchronized (this) {
            mEntries.clear();
            mSize = 0;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    public final class Snapshot implements Closeable {
        private final String mKey;
        private final InputStream[] mIns;
        private final long[] mLengths;

        private Snapshot(String key, InputStream[] ins, long[] lengths) {
            mKey = key;
            mIns = ins;
            mLengths = lengths;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * index runs from 0 to valueCount - 1; Snapshot.close closes every stream.
         */
        public InputStream getInputStream(int index) {
            return mIns[index];
        }

        public long getLength(int index) {
            return mLengths[index];
        }

        @Override
        public void close() {
            for (InputStream in : mIns) {
                closeQuietly(in);
            }
        }
    }

    public final class Editor {
        private final Entry entry;
        private final boolean[] written;
        /**
         * Set by a failed write; completeEdit then deletes every dirty file and treats a commit as
         * failed.
         */
        private boolean hasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
            this.written = new boolean[mValueCount];
        }

        /** A stream writing value index; nothing is visible before commit. */
        public OutputStream newOutputStream(int index) throws IOException {
            // Locks the cache, because completeEdit changes currentEditor under the same lock.
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("editor is no longer current");
                }
                // A value counts as written once its stream is opened, so a stream opened and left
                // empty commits an empty value.
                written[index] = true;
                return new FilterOutputStream(new FileOutputStream(entry.dirtyFile(index))) {
                    @Override
                    public void write(byte[] buffer, int offset, int length) throws IOException {
                        // Overridden because FilterOutputStream's array write would go one byte at
                        // a time through write(int); this passes the whole range to the file at
                        // once.
                        try {
                            out.write(buffer, offset, length);
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }

                    @Override
                    public void write(int oneByte) throws IOException {
                        try {
                            out.write(oneByte);
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }
                };
            }
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }

        /**
         * Used by completeEdit for a failed new entry and by close; the exception thrown when the
         * edit has already ended is ignored.
         */
        void abortQuietly() {
            try {
                abort();
            } catch (IOException | IllegalStateException ignored) {
                // already finished
            }
        }
    }

    private final class Entry {
        final String key;
        /**
         * Sizes of the committed clean files, all 0 until the first commit.
         */
        final long[] lengths = new long[mValueCount];
        /**
         * True once the journal listed the entry or a commit succeeded; it is never reset.
         */
        boolean readable;
        Editor currentEditor;

        Entry(String key) {
            this.key = key;
        }

        /**
         * Key "cover_a", index 0 gives "cover_a.0"; its dirty file is "cover_a.0.tmp".
         */
        File cleanFile(int index) {
            return new File(mDirectory, key + "." + index);
        }

        File dirtyFile(int index) {
            return new File(mDirectory, key + "." + index + ".tmp");
        }

        long totalLength() {
            long total = 0;
            for (long length : lengths) {
                total += length;
            }
            return total;
        }
    }
}
