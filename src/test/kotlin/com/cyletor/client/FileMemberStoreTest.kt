/*
 * Checks that a second FileMemberStore on the same directory sees the first one's identity and
 * group state. It also checks that a blank relay file reads as null and that clearing the group id
 * deletes its file.
 */
package com.cyletor.client

import com.cyletor.cloud.protocol.GroupCrypto
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class FileMemberStoreTest {
    @Test
    fun `identity and group state persist in files`(@TempDir dir: File) {
        val store = FileMemberStore(dir)
        store.groupId = "g1"
        store.relayUrl = "ws://localhost:8080"
        store.groupKey = GroupCrypto.newKey()
        val again = FileMemberStore(dir)
        assertEquals(store.id, again.id)
        assertEquals("g1", again.groupId)
        assertEquals("ws://localhost:8080", again.relayUrl)
        assertContentEquals(store.groupKey, again.groupKey)
        // This is written after again already returned the URL, so again reads the file on each
        // access. A blank file counts as no relay.
        File(dir, "relay.txt").writeText(" \n")
        assertNull(again.relayUrl)
        again.groupId = null
        assertFalse(File(dir, "group.txt").exists())
    }
}
