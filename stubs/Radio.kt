// Stand-in for the phone's radio: encodes 3GPP SMS-DELIVER PDUs and broadcasts SMS_RECEIVED like the modem stack.
package stubs

import android.content.Context
import android.content.Intent
import android.provider.Telephony
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicInteger

object Radio {
    private val nextReference = AtomicInteger(0)

    fun deliver(context: Context, sender: String, body: String, sentAtEpochMs: Long) {
        val parts = split(body)
        val reference = nextReference.incrementAndGet() and 0xFF
        val pdus: Array<Any> = Array(parts.size) { i ->
            val concat = byteArrayOf(5, 0, 3, reference.toByte(), parts.size.toByte(), (i + 1).toByte())
            pdu(sender, parts[i], concat.takeIf { parts.size > 1 }, sentAtEpochMs)
        }
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus)
            .putExtra("format", "3gpp")
        context.sendBroadcast(intent)
    }

    private fun split(body: String): List<String> {
        if (body.length <= 70) return listOf(body)
        val parts = mutableListOf<String>()
        var start = 0
        while (start < body.length) {
            var end = minOf(start + 67, body.length)
            if (end < body.length && Character.isHighSurrogate(body[end - 1])) end--
            parts += body.substring(start, end)
            start = end
        }
        return parts
    }

    private fun pdu(sender: String, text: String, header: ByteArray?, sentAtEpochMs: Long): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00) // no SMSC address
        out.write(if (header == null) 0x04 else 0x44) // SMS-DELIVER, no more messages, UDHI when concatenated
        writeAddress(out, sender)
        out.write(0x00) // PID
        out.write(0x08) // DCS: UCS-2
        val time = Instant.ofEpochMilli(sentAtEpochMs).atOffset(ZoneOffset.UTC)
        require(time.year in 1990..2089) { "SCTS holds years 1990-2089 only: $time" }
        for (value in listOf(time.year % 100, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second, 0)) {
            out.write(swapped(value))
        }
        val userData = (header ?: ByteArray(0)) + text.toByteArray(Charsets.UTF_16BE)
        out.write(userData.size)
        out.write(userData)
        return out.toByteArray()
    }

    private fun writeAddress(out: ByteArrayOutputStream, sender: String) {
        if (sender.matches(Regex("""\+?\d+"""))) {
            val digits = sender.removePrefix("+")
            out.write(digits.length)
            out.write(0x91)
            for (i in digits.indices step 2) {
                val low = digits[i] - '0'
                val high = if (i + 1 < digits.length) digits[i + 1] - '0' else 0xF
                out.write((high shl 4) or low)
            }
        } else {
            require(sender.length <= 11 && sender.all { (it.isLetterOrDigit() && it.code < 128) || it in " -.&'+" }) {
                "not a GSM alphanumeric sender: $sender"
            }
            val packed = pack7bit(sender)
            out.write((sender.length * 7 + 3) / 4) // semi-octets used
            out.write(0xD0)
            out.write(packed)
        }
    }

    // Letters, digits and the allowed punctuation share their codes in the GSM 7-bit default alphabet and ASCII.
    private fun pack7bit(text: String): ByteArray {
        val bytes = ByteArray((text.length * 7 + 7) / 8)
        text.forEachIndexed { i, c ->
            val bit = i * 7
            val value = c.code shl (bit % 8)
            bytes[bit / 8] = (bytes[bit / 8].toInt() or (value and 0xFF)).toByte()
            if (bit / 8 + 1 < bytes.size) bytes[bit / 8 + 1] = (bytes[bit / 8 + 1].toInt() or (value shr 8)).toByte()
        }
        return bytes
    }

    private fun swapped(value: Int): Int = ((value % 10) shl 4) or (value / 10)
}
