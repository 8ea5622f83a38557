package app

import androidx.room.util.performSuspending
import org.robolectric.RuntimeEnvironment
import app.messagequeue.MessageQueueDao
import app.messagequeue.QueueMessageEntity
import com.alsebaee.privado.commerce.sms_sync.data.AppDatabase
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueDaoTest {
    private lateinit var db: AppDatabase
    private lateinit var dao: MessageQueueDao

    @Before
    fun open() {
        db = AppDatabase.create(RuntimeEnvironment.getApplication())
        dao = db.messageQueueDao()
    }

    @After
    fun close() = db.close()

    /**
     * Defaults give a pending inbox row with its own source hash and no physical key. receivedAt
     * also fills two later timestamp columns.
     */
    private fun row(
        id: String,
        hash: String? = "h-$id",
        physical: String? = null,
        kind: String = "inbox",
        status: String = "pending",
        receivedAt: Long = 1000,
        payload: String = "p-$id",
    ) = QueueMessageEntity(id, payload, "jaib", "complete_identity", receivedAt, physical, hash, kind, "live", status, 0, 0, null, null, receivedAt, receivedAt, null)

    /**
     * Keyed by id. The tests treat this as every row in the queue.
     */
    private fun all(): Map<String, QueueMessageEntity> = runBlocking { dao.recent(-1) }.associateBy { it.id }

    @Test
    fun schemaOpensAndValidatesOnAFile() = runBlocking {
        // A second open of the same file runs Room's identity and schema checks.
        dao.writeMetadata("k", "v1", 1)
        db.close()
        db = AppDatabase.create(RuntimeEnvironment.getApplication())
        dao = db.messageQueueDao()
        dao.writeMetadata("k", "v2", 2)
        assertEquals("v2", dao.readMetadata("k"))
        assertNull(dao.readMetadata("absent"))
        // Reads sqlite_master directly to show both tables exist in the reopened file.
        val tables = performSuspending(db, true, false) { connection ->
            connection.prepare("SELECT COUNT(*) FROM sqlite_master WHERE name IN ('message_queue', 'app_metadata')").use { it.step(); it.getLong(0) }
        }
        assertEquals(2L, tables)
    }

    @Test
    fun tryClaimDeduplicatesBySourceHashAndRefreshesWithForce() = runBlocking {
        assertTrue(dao.tryClaim(row("a"), false))
        // A different id with an already stored source hash is refused, even when forced.
        assertFalse(dao.tryClaim(row("b", hash = "h-a"), true))
        // Without force, the same id keeps its stored payload. With force it is overwritten but
        // still reported as not newly claimed.
        assertFalse(dao.tryClaim(row("a", payload = "new"), false))
        assertEquals("p-a", all().getValue("a").encryptedPayload)
        assertFalse(dao.tryClaim(row("a", payload = "new"), true))
        assertEquals("new", all().getValue("a").encryptedPayload)
        // Once a row is sent, even a forced claim leaves its payload unchanged.
        dao.markSent("a", 201, 5)
        dao.tryClaim(row("a", payload = "newer"), true)
        assertEquals("new", all().getValue("a").encryptedPayload)
        assertEquals(setOf("a"), all().keys)
    }

    @Test
    fun inboxReplacesUnsentBroadcastTwinAndBroadcastYieldsToInbox() = runBlocking {
        // Without a source hash, rows match on the physical key. An inbox copy replaces an unsent
        // broadcast copy, and a later broadcast copy is refused.
        assertTrue(dao.tryClaim(row("b1", hash = null, physical = "e1", kind = "broadcast"), false))
        assertTrue(dao.tryClaim(row("i1", hash = null, physical = "e1", kind = "inbox"), false))
        assertEquals(setOf("i1"), all().keys)
        assertFalse(dao.tryClaim(row("b2", hash = null, physical = "e1", kind = "broadcast"), false))
        // A broadcast already sent stays, and its inbox twin is not stored.
        dao.tryClaim(row("b3", hash = null, physical = "e2", kind = "broadcast"), false)
        dao.markSent("b3", 201, 7)
        assertFalse(dao.tryClaim(row("i3", hash = null, physical = "e2", kind = "inbox"), false))
        assertEquals(setOf("i1", "b3"), all().keys)
    }

    @Test
    fun claimDueTakesRowsInReceivedOrder() = runBlocking {
        dao.tryClaim(row("late", receivedAt = 300), false)
        dao.tryClaim(row("early", receivedAt = 100), false)
        dao.tryClaim(row("done", receivedAt = 50), false)
        dao.markSent("done", 201, 60)
        dao.tryClaim(row("future", receivedAt = 10), false)
        dao.markFailed("future", "HTTP_503", 503, 10_000, 1)
        // At time 500 the sent row and "future" (failed with 10_000) are skipped. The rest come
        // oldest first.
        assertEquals(listOf("early", "late"), dao.claimDue(500, 5).map { it.id })
        assertEquals("sending", all().getValue("early").status)
        // Claimed rows become sending, so a second claim at the same time finds nothing.
        assertTrue(dao.claimDue(500, 5).isEmpty())
    }

    @Test
    fun rowClaimedByAnotherWorkerInBetweenIsNotReturned() = runBlocking {
        dao.tryClaim(row("r"), false)
        val updated = CountDownLatch(1)
        val commit = CountDownLatch(1)
        // Another worker holds the write lock with its claim of "r" not yet committed.
        val other = thread {
            db.openHelper.writableDatabase.run {
                beginTransaction()
                execSQL("UPDATE message_queue SET status = 'sending' WHERE id = 'r'")
                updated.countDown()
                commit.await()
                setTransactionSuccessful()
                endTransaction()
            }
        }
        updated.await()
        // The claim starts while the other transaction holds the write lock. The sleep lets it
        // block before the commit, so it must see "sending" and return nothing.
        val claim = async(Dispatchers.IO) { dao.claimDue(500, 5) }
        Thread.sleep(500)
        commit.countDown()
        assertTrue(claim.await().isEmpty())
        other.join()
    }

    @Test
    fun statusUpdatesChangeOnlyTheirRows() = runBlocking {
        listOf("s", "f", "d", "x", "stale", "fresh").forEach { dao.tryClaim(row(it), false) }
        dao.markSent("s", 201, 10)
        dao.markFailed("f", "HTTP_503", 503, 99, 10)
        dao.markDeadLetter("d", "VALIDATION_FAILED", 422, 10)
        dao.markDeadLetter("x", "RETRY_EXHAUSTED_HTTP_503", 503, 10)
        dao.claimDue(20, 10)
        // Backdates one sending row so that only it is older than the cutoff given to
        // requeueStaleSending.
        performSuspending(db, false, true) { it.prepare("UPDATE message_queue SET updatedAtEpochMs = 5 WHERE id = 'stale'").use { s -> s.step() } }
        assertEquals(1, dao.requeueStaleSending(30, 10))
        var rows = all()
        assertEquals("sent" to 10L, rows.getValue("s").status to rows.getValue("s").sentAtEpochMs)
        assertEquals(listOf("failed", "HTTP_503", 1), rows.getValue("f").let { listOf(it.status, it.lastErrorCode, it.attempts) })
        assertEquals("pending", rows.getValue("stale").status)
        assertEquals("sending", rows.getValue("fresh").status)
        // Without the flag, only the retry-exhausted row returns to failed with attempts reset.
        // The 422 row stays dead_letter.
        assertEquals(1, dao.requeueDeadLetters(40, false))
        rows = all()
        assertEquals("dead_letter", rows.getValue("d").status)
        assertEquals(listOf("failed", 0, "RETRY_EXHAUSTED_HTTP_503"), rows.getValue("x").let { listOf(it.status, it.attempts, it.lastErrorCode) })
        // With the flag, the remaining dead letter is requeued and its error code cleared.
        assertEquals(1, dao.requeueDeadLetters(40, true))
        assertEquals(listOf("failed", null), all().getValue("d").let { listOf(it.status, it.lastErrorCode) })
    }

    @Test
    fun pruneKeepsTheNewest500SentAndDeadLetterRows() = runBlocking {
        // Of 504 rows only s1 and s2, the two oldest sent rows, are pruned. That leaves 500 sent
        // rows plus d1 and the pending p1, 502 in all.
        for (i in 1..502) {
            dao.tryClaim(row("s$i", receivedAt = i.toLong()), false)
            dao.markSent("s$i", 201, 1)
        }
        dao.tryClaim(row("d1"), false)
        dao.markDeadLetter("d1", "X", null, 1)
        dao.tryClaim(row("p1", receivedAt = 0), false)
        dao.pruneFinished()
        val rows = all()
        assertEquals(502, rows.size)
        assertFalse("s1" in rows || "s2" in rows)
        assertTrue("s3" in rows && "d1" in rows && "p1" in rows)
    }
}
