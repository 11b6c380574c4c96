/*
 * Checks how ErrorMessages reads ids from 512 payloads into a group and user pair.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorMessagesTest {

    @Test
    public void readsGroupThenUserAndPadsMissingIds() {
        // 512 payloads: the first id is the group, the second the user
        assertArrayEquals(new long[] {5, 7}, ErrorMessages.parseLongArray("{\"groupid\":5,\"userid\":7}"));
        // A bare number fills only the group, with the user padded to -1; null gives -1 for both
        // and an empty list.
        assertArrayEquals(new long[] {12, -1}, ErrorMessages.parseLongArray("12"));
        assertArrayEquals(new long[] {-1, -1}, ErrorMessages.parseLongArray(null));
        assertTrue(ErrorMessages.parseLongList(null).isEmpty());
    }
}
