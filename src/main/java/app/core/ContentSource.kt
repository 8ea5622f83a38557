package app.core

import android.content.Context
import android.content.Intent
import android.provider.Telephony
import app.parser.CaptureMode
import app.parser.RawSmsMessage

/**
 * Where SMS come from: the inbox through the ContentResolver, and the SMS_RECEIVED broadcast.
 */
class ContentSource(val context: Context, val smsParser: SmsParser) {
    fun readInbox(sinceEpochMs: Long, captureMode: CaptureMode): List<RawSmsMessage> {
        val projection = arrayOf(Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT)
        val cursor = context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            projection,
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(sinceEpochMs.toString()),
            "${Telephony.Sms.DATE} ASC",
        ) ?: return emptyList()
        return cursor.use { buildList { while (it.moveToNext()) add(smsParser.fromInboxRow(it, captureMode)) } }
    }

    fun fromIntent(intent: Intent, receivedAtEpochMs: Long, captureMode: CaptureMode): RawSmsMessage? =
        Telephony.Sms.Intents.getMessagesFromIntent(intent)
            ?.filterNotNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let { smsParser.fromParts(it.toTypedArray(), receivedAtEpochMs, captureMode) }
}
