/*
 * Stores cache entries on disk in one directory, keyed by a random UUID id plus a caller-chosen
 * ext. On saveStream, the content passes through filters built from the metadata's extension
 * names, each resolved by a provider registered under that name in the constructor. The metadata
 * file is written only after the content file is closed, so list, which requires the metadata
 * file, skips unfinished entries. open rebuilds the same filters from the stored metadata and
 * wraps the file's input side with them. openRange then skips and caps that decoded stream.
 */
package com.beltavia.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Keeps each entry as two files in one directory: ID.EXT holds the content as written through
 * the filters that the metadata's extensions name, ID.EXT.meta the metadata as Properties.
 */
public class FileCacheStore implements CacheStore {
    private static final String META_SUFFIX = ".meta";

    private final File dir;
    /**
     * Keyed by provider name; a later provider with the same name replaces an earlier one.
     */
    private final Map<String, FilterProvider> providers = new HashMap<String, FilterProvider>();

    public FileCacheStore(File dir, FilterProvider... providers) {
        this.dir = dir;
        // The result of mkdirs is ignored, so a directory that cannot be created only shows up as
        // a FileNotFoundException when a file is opened.
        dir.mkdirs();
        for (FilterProvider provider : providers) {
            this.providers.put(provider.name(), provider);
        }
    }

    public String saveStream(InputStream is, String ext, EntryMetadata meta) throws IOException {
        // Built before any file exists, so an unknown extension throws without leaving a content
        // file behind.
        List<StreamFilter> filters = createFilters(meta);
        String id = UUID.randomUUID().toString();
        // Counts bytes read from the caller's stream, not bytes on disk: 20 input bytes saved
        // through gzip store LENGTH 20 even though the file is smaller.
        long length = 0;
        // The last filter wraps the file first, so the content passes the filters in list order.
        OutputStream out = new FileOutputStream(contentFile(id, ext));
        try {
            for (int i = filters.size() - 1; i >= 0; i--) {
                out = filters.get(i).wrapOutput(out);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; length += n) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is the outermost wrapper at this point, so closing it closes the whole chain and
            // lets each filter write out what it still buffers before the file closes.
            out.close();
        }
        // These values are set on the caller's own metadata object, which is then written out.
        meta.setLong(EntryMetadata.LENGTH, length);
        meta.setCreatedAt(new Date());
        writeMetadata(id, ext, meta);
        return id;
    }

    /**
     * Replaces the whole metadata file with the given attributes; LENGTH and the creation time are
     * kept only if meta carries them.
     */
    public void save(String id, String ext, EntryMetadata meta) throws IOException {
        if (!contentFile(id, ext).exists()) {
            throw new FileNotFoundException("No entry " + id + "." + ext);
        }
        writeMetadata(id, ext, meta);
    }

    public EntryStream open(String id, String ext) throws IOException {
        // A missing metadata file makes this throw FileNotFoundException, which is how an unknown
        // or removed id fails.
        EntryMetadata meta = readMetadata(id, ext);
        List<StreamFilter> filters = createFilters(meta);
        InputStream in = new FileInputStream(contentFile(id, ext));
        // The first filter ends up outermost, so bytes come off the file through the last filter
        // first, the reverse of the order used when writing.
        for (int i = filters.size() - 1; i >= 0; i--) {
            in = filters.get(i).wrapInput(in);
        }
        return new EntryStream(in, meta);
    }

    /**
     * start and end are offsets into the decoded content, end exclusive; on 20 bytes, start 18 and
     * end 30 skip 18 bytes and then yield only the 2 that remain.
     */
    public EntryStream openRange(String id, String ext, long start, long end) throws IOException {
        EntryStream entry = open(id, ext);
        InputStream in = entry.getStream();
        // Stops once skip returns 0, for example at end of stream, so a start past the content
        // just yields an empty range.
        for (long left = start, n; left > 0 && (n = in.skip(left)) > 0; ) {
            left -= n;
        }
        InputStream range = new FilterInputStream(in) {
            private long left = end - start;

            public int read() throws IOException {
                return left-- > 0 ? super.read() : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each bulk read at the bytes left in the range and returns -1 once none
                // remain, without touching the underlying stream; an end below start leaves left
                // negative, so reads end at once.
                int n = left > 0 ? super.read(b, off, (int) Math.min(len, left)) : -1;
                // Math.max keeps a -1 from the underlying stream from adding to left.
                left -= Math.max(n, 0);
                return n;
            }
        };
        return new EntryStream(range, entry.getMetadata());
    }

    public boolean remove(String id, String ext) throws IOException {
        // The non-short-circuit | runs both deletes; the result is true if either file was
        // deleted.
        return contentFile(id, ext).delete() | metaFile(id, ext).delete();
    }

    public Iterator<String> list(String ext) throws IOException {
        List<String> ids = new ArrayList<String>();
        for (String name : dir.list()) {
            // Ids have no dot; an entry is listed once its metadata is stored.
            String id = name.substring(0, Math.max(name.indexOf('.'), 0));
            // A name without a dot gives an empty id and is skipped; abc.txt.meta gives id abc,
            // but the content file name abc.txt differs from it, so the metadata file is never
            // listed by itself.
            if (!id.isEmpty() && contentFile(id, ext).getName().equals(name) && metaFile(id, ext).exists()) {
                ids.add(id);
            }
        }
        return ids.iterator();
    }

    private List<StreamFilter> createFilters(EntryMetadata meta) throws IOException {
        List<StreamFilter> filters = new ArrayList<StreamFilter>();
        // Filters follow the order of getExtensions; a name with no registered provider throws,
        // and the message contains that name.
        for (String name : meta.getExtensions()) {
            FilterProvider provider = providers.get(name);
            if (provider == null) {
                throw new IOException("No filter provider for extension <" + name + ">");
            }
            filters.add(provider.createFilter(meta));
        }
        return filters;
    }

    private EntryMetadata readMetadata(String id, String ext) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(metaFile(id, ext))) {
            properties.load(in);
        }
        EntryMetadata meta = new EntryMetadata();
        for (String name : properties.stringPropertyNames()) {
            meta.setAttribute(name, properties.getProperty(name));
        }
        return meta;
    }

    private void writeMetadata(String id, String ext, EntryMetadata meta) throws IOException {
        Properties properties = new Properties();
        for (String name : meta.getNames()) {
            // Attributes whose value is null are left out because Properties cannot hold null
            // values, so such names are gone after a store and reload.
            if (meta.getAttribute(name) != null) {
                properties.setProperty(name, meta.getAttribute(name));
            }
        }
        try (OutputStream out = new FileOutputStream(metaFile(id, ext))) {
            properties.store(out, null);
        }
    }

    private File contentFile(String id, String ext) {
        return new File(dir, id + "." + ext);
    }

    private File metaFile(String id, String ext) {
        return new File(dir, id + "." + ext + META_SUFFIX);
    }
}
