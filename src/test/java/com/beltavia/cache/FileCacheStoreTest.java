/*
 * Runs FileCacheStore against a temporary folder with the gzip provider from Example registered.
 * The save helper stores the same 20 bytes with filename data.txt under a chosen ext and extension
 * names. Tests then check content and metadata round trips, byte ranges, replacing metadata,
 * removal, listing by ext, that the gzip filter changes the bytes on disk, and that an unknown
 * extension stores nothing.
 */
package com.beltavia.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheStoreTest {
    /**
     * Twenty bytes: digits at offsets 0 to 9, then a at 10 through j at 19.
     */
    private static final byte[] CONTENT = "0123456789abcdefghij".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // A new store each call: every read also checks what was stored.
    private CacheStore store() {
        return new FileCacheStore(folder.getRoot(), Example.GZIP);
    }

    private String save(String ext, String... extensions) throws IOException {
        EntryMetadata meta = new EntryMetadata();
        meta.setFilename("data.txt");
        for (String extension : extensions) {
            meta.addExtension(extension);
        }
        return store().saveStream(new ByteArrayInputStream(CONTENT), ext, meta);
    }

    private static String read(EntryStream entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = entry.getStream()) {
            // A 3-byte buffer forces many bulk reads, so openRange's capped read(byte[], int, int)
            // runs more than once.
            byte[] buffer = new byte[3];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString();
    }

    @Test
    public void savedEntryOpensWithItsMetadata() throws IOException {
        EntryStream entry = store().open(save("txt"), "txt");
        assertEquals("0123456789abcdefghij", read(entry));
        assertEquals("data.txt", entry.getMetadata().getFilename());
        // Equals the 20 bytes of CONTENT.
        assertEquals(Long.valueOf(20), entry.getMetadata().getLong(EntryMetadata.LENGTH));
        assertNotNull(entry.getMetadata().getCreatedAt());
    }

    @Test
    public void openRangeGivesTheMiddle() throws IOException {
        String id = save("txt");
        assertEquals("abc", read(store().openRange(id, "txt", 10, 13)));
        // end 30 lies past the 20 bytes, so only offsets 18 and 19 come back.
        assertEquals("ij", read(store().openRange(id, "txt", 18, 30)));
    }

    @Test
    public void saveReplacesMetadata() throws IOException {
        String id = save("txt");
        EntryMetadata meta = new EntryMetadata();
        meta.setFilename("other.txt");
        store().save(id, "txt", meta);
        assertEquals("other.txt", store().open(id, "txt").getMetadata().getFilename());
        // A missing content file makes save throw rather than write metadata alone.
        assertThrows(FileNotFoundException.class, () -> store().save("missing", "txt", meta));
    }

    @Test
    public void removeDeletesTheEntry() throws IOException {
        String id = save("txt");
        assertTrue(store().remove(id, "txt"));
        // Both files are already gone, so neither delete succeeds.
        assertFalse(store().remove(id, "txt"));
        assertThrows(FileNotFoundException.class, () -> store().open(id, "txt"));
    }

    @Test
    public void listKeepsExtsApart() throws IOException {
        String txt = save("txt");
        save("bin");
        Iterator<String> ids = store().list("txt");
        assertEquals(txt, ids.next());
        assertFalse(ids.hasNext());
        // Metadata files are named id.txt.meta, so no content file matches ext "meta".
        assertFalse(store().list("meta").hasNext());
    }

    @Test
    public void filterChangesStoredBytesAndOpenUndoesIt() throws IOException {
        String id = save("bin", "gzip");
        // Reads the raw content file, bypassing the filters.
        byte[] stored = Files.readAllBytes(new File(folder.getRoot(), id + ".bin").toPath());
        // gzip output does not contain the plain text, so the stored bytes really differ from
        // CONTENT.
        assertFalse(new String(stored).contains("abc"));
        assertEquals("0123456789abcdefghij", read(store().open(id, "bin")));
        // Range offsets apply after decoding, giving the same slice as an unfiltered entry.
        assertEquals("abc", read(store().openRange(id, "bin", 10, 13)));
    }

    @Test
    public void unknownExtensionSavesNothing() throws IOException {
        // No provider is registered under rot13, so saveStream throws before creating any file.
        IOException ex = assertThrows(IOException.class, () -> save("bin", "rot13"));
        assertTrue(ex.getMessage().contains("rot13"));
        assertFalse(store().list("bin").hasNext());
    }
}
