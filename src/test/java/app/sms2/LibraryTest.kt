package app.sms2

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.FontsContract
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.room.support.ConnectionAction
import androidx.room.support.IntConnectionAction
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.sqlite.driver.AndroidSQLiteDriver
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkSpec
import app.random.ThreadLocalRandomProvider
import app.random2.ThreadLocalRandomSource
import backcallback.BackCallbackRegistrar
import com.alsebaee.privado.commerce.sms_sync.R
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadLocalRandom
import kotlin.concurrent.thread
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.ArrayUtils

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun arraySearchesGiveIndexOrInsertionPoint() {
        val ints = intArrayOf(1, 3, 7, 99)
        // Argument order is (length, value, array), and only the first 3 elements are searched.
        // Finding 7 gives index 2. For 5 the insertion point is 2, so the result is -(2)-1 = -3.
        assertEquals(2, ArrayUtils.binarySearchInt(3, 7, ints))
        assertEquals(-3, ArrayUtils.binarySearchInt(3, 5, ints))
        // 99 lies past the searched length of 3, so its insertion point is 3, which gives -4.
        assertEquals(-4, ArrayUtils.binarySearchInt(3, 99, ints))
        assertEquals(-1, ArrayUtils.binarySearchInt(0, 1, ints))
        // The long version takes (array, length, value), a different order from the int version.
        assertEquals(1, ArrayUtils.binarySearchLong(longArrayOf(-5, 10), 2, 10))
        assertEquals(-1, ArrayUtils.binarySearchLong(longArrayOf(-5, 10), 2, -9))
        assertThrows(IllegalArgumentException::class.java) { ArrayUtils.throwIllegalArgument("x") }
    }

    @Test
    fun bindingChecksAndDurations() {
        val bound = mutableListOf<Any?>()
        val program = object : SupportSQLiteProgram {
            override fun bindNull(index: Int) { bound += index to null }
            override fun bindLong(index: Int, value: Long) { bound += index to value }
            override fun bindDouble(index: Int, value: Double) { bound += index to value }
            override fun bindString(index: Int, value: String) { bound += index to value }
            override fun bindBlob(index: Int, value: ByteArray) { bound += index to value.size }
            override fun clearBindings() = Unit
            override fun close() = Unit
        }
        // Indices start at 1. true binds as 1L, the Float widens to the Double 2.5, the ByteArray
        // binds as a blob, and the Short binds as a Long.
        CommonHelpers.bindArguments(program, arrayOf(null, true, 2.5f, "s", byteArrayOf(1, 2), 7.toShort()))
        assertEquals(listOf(1 to null, 2 to 1L, 3 to 2.5, 4 to "s", 5 to 2, 6 to 7L), bound)
        // A type with no binding rule is rejected, not bound as a string.
        assertThrows(IllegalArgumentException::class.java) { CommonHelpers.bindArguments(program, arrayOf(Any())) }
        // Radix 36 passes and radix 1 fails.
        CommonHelpers.checkRadix(36)
        assertThrows(IllegalArgumentException::class.java) { CommonHelpers.checkRadix(1) }
        assertEquals(3, CommonHelpers.coerceIn(5, 1, 3))
        assertEquals(1L, CommonHelpers.coerceIn(0L, 1L, 3L))
        // A lower bound above the upper bound throws instead of clamping.
        assertThrows(IllegalArgumentException::class.java) { CommonHelpers.coerceIn(0, 3, 1) }
        // The result is the packed Long form. Milliseconds are shifted left with the low bit set,
        // so 5 ms gives 5*2+1 = 11.
        assertEquals(11L, CommonHelpers.durationOfMillis(5))
        // Nanoseconds are shifted with the low bit clear, so 3 s is 3e9 ns, which gives 6e9.
        assertEquals(6_000_000_000L, CommonHelpers.toDuration(3, DurationUnit.SECONDS))
        // Past the nanosecond range the value is kept in milliseconds, as kotlin's Duration does.
        val days = 200_000L * 365
        // 200,000 years of days is far beyond the nanosecond range of about 146 years.
        assertEquals(days.toDuration(DurationUnit.DAYS).inWholeMilliseconds * 2 + 1, CommonHelpers.toDuration(days, DurationUnit.DAYS))
        // A no-break space counts as whitespace.
        assertTrue(CommonHelpers.isWhitespaceOrSpace('\u00A0') && !CommonHelpers.isWhitespaceOrSpace('a'))
        // Robolectric runs the test on the main thread, so this call passes. The same call from
        // another thread must throw IllegalStateException.
        CommonHelpers.ensureMainThread()
        var offMain: Throwable? = null
        thread { offMain = runCatching { CommonHelpers.ensureMainThread() }.exceptionOrNull() }.join()
        assertTrue(offMain is IllegalStateException)
    }

    @Test
    fun bundlesGiveSavedStateOrFail() {
        val inner = Bundle().apply { putString("a", "b") }
        val bundle = Bundle().apply { putBundle("state", inner); putParcelable("uri", Uri.parse("x:y")) }
        assertEquals("b", CommonHelpers.getRequiredBundle("state", bundle).getString("a"))
        assertThrows(IllegalArgumentException::class.java) { CommonHelpers.getRequiredBundle("missing", bundle) }
        assertNull(CommonHelpers.getParcelableCompat("uri", bundle))
    }

    @Test
    fun bestFontMatchWeighsWeightOverItalic() {
        fun font(weight: Int, italic: Boolean) = FontsContract.FontInfo(Uri.parse("content://f/$weight$italic"), 0, null, weight, italic, 0)
        val fonts = arrayOf(font(400, false), font(600, true), font(700, false), font(700, false))
        // Style 3 is bold-italic. The non-italic 700 beats the italic 600, so weight distance
        // counts more than an italic mismatch. Of the two equal 700 entries, the first is kept.
        assertSame(fonts[2], CommonHelpers.selectBestFontMatch(fonts, 3))
        // Style 2 is italic alone, yet the non-italic 400 beats the italic 600 on weight.
        assertSame(fonts[0], CommonHelpers.selectBestFontMatch(fonts.copyOfRange(0, 2), 2))
        assertNull(CommonHelpers.selectBestFontMatch(emptyArray(), 0))
    }

    @Test
    fun resourceFontIsLoadedFromATempFileThatIsDeleted() {
        // Both font creators return null, so only the resource-file path decides the result.
        val helpers = object : CommonHelpers() {
            override fun createFromFontFamily(context: Context, family: FamilyResourceEntry, resources: Resources, options: Int): Typeface? = null
            override fun createFromFontInfo(context: Context, fonts: Array<FontsContract.FontInfo>, options: Int): Typeface? = null
        }
        val loaded = helpers.createFromResourceFile(context, context.resources, R.layout.activity_main, null, 0)
        assertNotNull(loaded)
        // An id with no resource gives null, not an exception.
        assertNull(helpers.createFromResourceFile(context, context.resources, 0x7f7fffff, null, 0))
        // The temporary ".font" file in cacheDir is gone after both the successful and the failed
        // load.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith(".font") })
    }

    @Test
    fun futuresCompleteFailAndCancel() {
        var completer: FutureCompleter? = null
        // The block runs at once with the completer, and its return value becomes the completer's
        // tag.
        val future = CommonHelpers.getFuture { completer = it; "load" }
        assertEquals("load", completer!!.tag)
        completer!!.set(42)
        assertEquals(42, future.get())
        // An exception thrown by the block fails the future, and get() wraps it in
        // ExecutionException.
        val failing = CommonHelpers.getFuture { throw IllegalStateException("boom") }
        assertTrue(assertThrows(ExecutionException::class.java) { failing.get() }.cause is IllegalStateException)
        val pending = CommonHelpers.getFuture { null }
        // A null tag is replaced by one that names the calling class.
        assertTrue(pending.completer.tag.toString().contains("LibraryTest"))
        FutureCancelAction(pending).invoke(null)
        assertTrue(pending.isCancelled)
        assertThrows(CancellationException::class.java) { pending.get() }
    }

    @Test
    fun backDispatcherIsHandedOverOnCreateOnly() {
        val registered = mutableListOf<OnBackInvokedCallback>()
        val invoker = object : OnBackInvokedDispatcher {
            override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) { registered += callback }
            override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) { registered -= callback }
        }
        val host = object : Activity() {
            override fun getOnBackInvokedDispatcher(): OnBackInvokedDispatcher = invoker
        }
        val dispatcher = OnBackPressedDispatcher()
        dispatcher.addCallback(object : OnBackPressedCallback(true) { override fun handleOnBackPressed() = Unit })
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
        val registrar = BackCallbackRegistrar(dispatcher, host)
        // Any event other than ON_CREATE leaves the dispatcher unregistered.
        registrar.onStateChanged(owner, Lifecycle.Event.ON_START)
        assertTrue(registered.isEmpty())
        registrar.onStateChanged(owner, Lifecycle.Event.ON_CREATE)
        assertEquals(1, registered.size)
    }

    @Test
    fun randomProvidersAreThreadLocal() {
        val provider = ThreadLocalRandomProvider()
        val mine = provider.getRandom()
        assertSame(mine, provider.getRandom())
        var other: java.util.Random? = null
        // Another thread must get its own Random, not the calling thread's.
        thread { other = provider.getRandom() }.join()
        assertNotSame(mine, other)
        assertSame(ThreadLocalRandom.current(), ThreadLocalRandomSource().getRandom())
    }

    @Test
    fun workSpecQueriesReadWorkManagerRows() {
        // The table imitates WorkManager's workspec columns. The inserted values map to WorkInfo
        // and NetworkType ordinals.
        val connection = AndroidSQLiteDriver().open(File(context.cacheDir, "work.db").path)
        connection.prepare(
            "CREATE TABLE workspec (id TEXT, state INTEGER, worker_class_name TEXT, input_merger_class_name TEXT, input BLOB, output BLOB, " +
                "initial_delay INTEGER, interval_duration INTEGER, flex_duration INTEGER, run_attempt_count INTEGER, backoff_policy INTEGER, " +
                "backoff_delay_duration INTEGER, last_enqueue_time INTEGER, minimum_retention_duration INTEGER, schedule_requested_at INTEGER, " +
                "run_in_foreground INTEGER, out_of_quota_policy INTEGER, period_count INTEGER, generation INTEGER, next_schedule_time_override INTEGER, " +
                "next_schedule_time_override_generation INTEGER, stop_reason INTEGER, trace_tag TEXT, backoff_on_system_interruptions INTEGER, " +
                "required_network_type INTEGER, required_network_request BLOB, requires_charging INTEGER, requires_device_idle INTEGER, " +
                "requires_battery_not_low INTEGER, requires_storage_not_low INTEGER, trigger_content_update_delay INTEGER, " +
                "trigger_max_content_delay INTEGER, content_uri_triggers BLOB)",
        ).use { it.step() }
        // The same Data bytes fill both the input and output blobs, so reading the row decodes "k"
        // back.
        val data = androidx.work.Data.Builder().putString("k", "v").build().toByteArray()
        // id, state, enqueue time, schedule requested at, charging
        listOf(listOf("done", 2, 100, -1, 1), listOf("old", 3, 10, -1, 0), listOf("queued", 0, 50, -1, 0), listOf("running", 1, 60, 5, 0)).forEach { (id, state, enqueued, requested, charging) ->
            connection.prepare(
                "INSERT INTO workspec VALUES (?, ?, 'W', 'M', ?, ?, 0, 0, 0, 0, 1, 30000, ?, 0, ?, 2, 0, 0, 0, 0, 0, 0, NULL, NULL, 1, x'', ?, 0, 0, 0, -1, -1, x'')",
            ).use { statement ->
                statement.bindText(1, id as String)
                statement.bindLong(2, (state as Int).toLong())
                statement.bindBlob(3, data)
                statement.bindBlob(4, data)
                statement.bindLong(5, (enqueued as Int).toLong())
                statement.bindLong(6, (requested as Int).toLong())
                statement.bindLong(7, (charging as Int).toLong())
                statement.step()
            }
        }
        @Suppress("UNCHECKED_CAST")
        val finished = ConnectionAction(2, 10).invoke(connection) as List<WorkSpec>
        // State 2 (SUCCEEDED) and 3 (FAILED) are the finished rows. The enqueued and running rows
        // are left out.
        assertEquals(listOf("done", "old"), finished.map { it.id })
        val done = finished.first()
        assertEquals(WorkInfo.State.SUCCEEDED, done.state)
        assertEquals("v", done.input.getString("k"))
        // run_in_foreground is 2, which is non-zero and reads as expedited. requires_charging is
        // 1.
        assertTrue(done.constraints.requiresCharging() && done.expedited)
        assertEquals(androidx.work.NetworkType.CONNECTED, done.constraints.requiredNetworkType)
        assertNull(done.traceTag)
        @Suppress("UNCHECKED_CAST")
        val eligible = IntConnectionAction(2, 4).invoke(connection) as List<WorkSpec>
        assertEquals(listOf("queued"), eligible.map { it.id })
        assertEquals(emptyList<WorkSpec>(), IntConnectionAction(1, 4).invoke(connection))
        connection.close()
    }

    @Test
    fun databaseSettingCallsChangeTheDatabase() {
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name("settings.db").callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) = Unit
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build(),
        )
        val db = helper.writableDatabase
        assertNull(ConnectionAction(1, 8192).invoke(db))
        // SQLite applies a new page size to an existing database only after VACUUM.
        db.execSQL("VACUUM")
        assertEquals(8192L, db.pageSize)
        // The returned maximum is compared with what the database reports, not with the requested
        // figure.
        val maximum = ConnectionAction(0, 8192L * 1000).invoke(db) as Long
        assertEquals(maximum, db.maximumSize)
        IntConnectionAction(5, 0).invoke(db)
        assertEquals(5, db.version)
        // Once the version is 5, the check gives true for 6 and false for 5 itself.
        assertEquals(true to false, IntConnectionAction(6, 1).invoke(db) to IntConnectionAction(5, 1).invoke(db))
        assertNull(IntConnectionAction(50, 2).invoke(db))
        assertThrows(IllegalStateException::class.java) { IntConnectionAction(500, 2).invoke(db) }
        assertThrows(IndexOutOfBoundsException::class.java) { IntConnectionAction(3, 3).invoke(0) }
        assertThrows(ClassCastException::class.java) { IntConnectionAction(3, 0).invoke("not a database") }
        helper.close()
    }
}
