/*
 * Checks the contacts exporter's 32-bit MurmurHash3 of a string slice, on an empty slice and on
 * the same text at two offsets.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContactsExporterTest {

    @Test
    public void hashesLikeMurmurHash3X86With32Bits() {
        // the server matches these hashes against the ones sent at registration
        assertEquals(0, ContactsExporter.murmurHash3("", 0, 0, 0));
        assertEquals(0x248bfa47, ContactsExporter.murmurHash3("hello", 0, 5, 0));
        // Reading five characters from index 1 skips the plus and hashes the same "hello", so the
        // value must match the call above.
        assertEquals(0x248bfa47, ContactsExporter.murmurHash3("+hello", 1, 5, 0));
    }
}
