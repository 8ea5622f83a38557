package app.core

import app.ingest.SyncLogItem
import com.alsebaee.privado.commerce.sms_sync.MainActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// kind 0 formats a provider summary entry; any other kind formats a sync log item.
class LogFormatter : (Any?) -> Any? {
    val kind: Int
    val activity: MainActivity

    constructor(activity: MainActivity, kind: Int) {
        this.activity = activity
        this.kind = kind
    }

    override fun invoke(`object`: Any?): String {
        when (kind) {
            0 -> {
                // Kind 0 expects a Map.Entry with a String key and a List value; any other shape
                // throws ClassCastException.
                val (key, value) = `object` as Map.Entry<*, *>
                // Values are joined with an Arabic comma, not an ASCII one.
                return "• ${activity.providerName(key as String)}: ${(value as List<*>).joinToString("، ")}"
            }
            else -> {
                val item = `object` as SyncLogItem
                var status = item.status
                var captureMode = item.captureMode
                val provider = activity.providerName(item.providerId)
                // Null amount and currency are dropped; when both are null the joined text is
                // blank and a fallback label is shown.
                val amountText = listOfNotNull(item.amount, item.currency).joinToString(" ").ifBlank { "مبلغ غير مستخرج" }
                val accountText = item.account?.let { " · الحساب $it" } ?: ""
                // Unknown capture modes pass through unchanged unless blank.
                captureMode = when (captureMode) {
                    "live" -> "التقاط مباشر"
                    "historical_backfill" -> "مزامنة تاريخية"
                    "repair" -> "استعادة من صندوق الرسائل"
                    else -> captureMode.ifBlank { "التقاط غير محدد" }
                }
                // Unrecognised status values are shown raw.
                status = when (status) {
                    "pending" -> "بانتظار الرفع"
                    "sending" -> "جارٍ الرفع"
                    "sent" -> "تم الرفع للخادم"
                    "failed" -> "فشل مؤقت — ستتم إعادة المحاولة"
                    "dead_letter" -> "تحتاج مراجعة محلية"
                    else -> status
                }
                // The formatter is created per call, which avoids sharing a non-thread-safe
                // SimpleDateFormat; device locale and time zone apply.
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                return buildString {
                    append("$provider · $amountText$accountText")
                    append("\n$captureMode · $status")
                    append("\nوقت الرسالة: ${dateFormat.format(Date(item.receivedAtEpochMs))}")
                    // Upload time is appended only when sentAtEpochMs is set.
                    item.sentAtEpochMs?.let { append(" · وقت الرفع: ${dateFormat.format(Date(it))}") }
                    item.lastErrorCode?.let {
                        append("\nالخطأ: $it")
                        // The HTTP status is shown only alongside an error code, never alone.
                        item.lastHttpStatus?.let { code -> append(" (HTTP $code)") }
                    }
                }
            }
        }
    }
}
