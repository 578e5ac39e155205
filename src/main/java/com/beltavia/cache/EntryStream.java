/*
 * Pairs an input stream with the metadata of its entry so both come back from one return value;
 * both references are fixed at construction.
 */
package com.beltavia.cache;

import java.io.InputStream;

public class EntryStream {
    private final InputStream stream;
    private final EntryMetadata metadata;

    public EntryStream(InputStream stream, EntryMetadata metadata) {
        this.stream = stream;
        this.metadata = metadata;
    }

    public InputStream getStream() {
        return stream;
    }

    public EntryMetadata getMetadata() {
        return metadata;
    }
}
