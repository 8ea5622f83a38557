package app.sms2

import android.content.Context
import android.content.res.Resources
import java.io.File
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import org.json.JSONObject

object JsonHelpers {
    /** Puts the value only when it is not null, so an absent value leaves no key. */
    fun putField(json: JSONObject, key: String, value: Any?): JSONObject = if (value == null) json else json.put(key, value)

    /** Gives null for an absent key and for JSON null. */
    fun readField(json: JSONObject, key: String): Any? = if (json.isNull(key)) null else json.get(key)

    /** A new empty file in the cache folder, or null when none can be made. */
    fun createTempFontFile(context: Context): File? = try {
        File.createTempFile(".font", null, context.cacheDir)
    } catch (e: IOException) {
        null
    }

    /** Copies the raw resource into the file; false when it cannot be read or written. */
    fun copyResourceToFile(file: File, resources: Resources, resId: Int): Boolean = try {
        resources.openRawResource(resId).use { input -> file.outputStream().use { input.copyTo(it) } }
        true
    } catch (e: IOException) {
        false
    } catch (e: Resources.NotFoundException) {
        false
    }

    fun convertDurationUnit(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long =
        targetUnit.timeUnit.convert(value, sourceUnit.timeUnit)
}

internal val DurationUnit.timeUnit: java.util.concurrent.TimeUnit
    get() = toTimeUnit()
