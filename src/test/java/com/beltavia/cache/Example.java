/*
 * Treats args[0] as the store directory and each later argument as a file, which is saved under
 * ext "file" with the gzip extension and its base name as filename. It then lists every "file"
 * entry and prints its id, filename, stored LENGTH and up to the first 40 decoded bytes on one
 * line.
 */
package com.beltavia.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The README's example: saves each FILE gzipped in a FileCacheStore on DIR, then prints each
 * listed entry's id, filename, length and first 40 bytes.
 */
public class Example {
    /**
     * Matched by name against the "gzip" extension added in main; the same instance serves every
     * entry because createFilter ignores the metadata.
     */
    static final FilterProvider GZIP = new FilterProvider() {
        public String name() {
            return "gzip";
        }

        public FilterType getType() {
            return FilterType.COMPRESS;
        }

        public StreamFilter createFilter(EntryMetadata metadata) {
            return new StreamFilter() {
                public InputStream wrapInput(InputStream input) {
                    try {
                        // GZIPInputStream's constructor reads the gzip header and
                        // GZIPOutputStream's writes one, so both can throw IOException, which is
                        // rethrown unchecked since neither method here declares it.
                        return new GZIPInputStream(input);
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                }

                public OutputStream wrapOutput(OutputStream output) {
                    try {
                        return new GZIPOutputStream(output);
                    } catch (IOException ex) {
                        throw new UncheckedIOException(ex);
                    }
                }
            };
        }
    };

    public static void main(String[] args) throws IOException {
        CacheStore store = new FileCacheStore(new File(args[0]), GZIP);
        for (int i = 1; i < args.length; i++) {
            EntryMetadata meta = new EntryMetadata();
            meta.setFilename(new File(args[i]).getName());
            meta.addExtension("gzip");
            try (InputStream in = new FileInputStream(args[i])) {
                store.saveStream(in, "file", meta);
            }
        }
        for (Iterator<String> ids = store.list("file"); ids.hasNext(); ) {
            String id = ids.next();
            // Offsets 0 to 40 count decoded bytes, so shorter files print whole.
            EntryStream entry = store.openRange(id, "file", 0, 40);
            EntryMetadata meta = entry.getMetadata();
            // LENGTH is the size before compression, counted by saveStream.
            System.out.print(id + " " + meta.getFilename() + " " + meta.getLong(EntryMetadata.LENGTH) + " ");
            try (InputStream in = entry.getStream()) {
                for (int b; (b = in.read()) != -1; ) {
                    // Writes each raw byte unchanged, so binary content is printed as is.
                    System.out.write(b);
                }
            }
            System.out.println();
        }
    }
}
