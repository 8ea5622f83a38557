/*
 * Classifies SMS text with Arabic and English regex lists. isIncomingTransfer needs a credit
 * phrase and an amount with a currency marker, and an OTP match rejects the message first.
 */
package app.provider

internal object MessageClassifier {
    fun isOtp(body: String): Boolean {
        val normalized = body.trim()
        return normalized.isNotEmpty() && otpPatterns.any { it.containsMatchIn(normalized) }
    }

    fun isIncomingTransfer(body: String): Boolean {
        val normalized = body.trim()
        // The OTP check runs first, so a message with both credit wording and a code such as
        // "code: 123456" is not a transfer.
        if (normalized.isEmpty() || isOtp(normalized)) return false
        val hasCreditKeyword = creditPatterns.any { it.containsMatchIn(normalized) }
        val hasAmount = amountPattern.containsMatchIn(normalized)
        return hasCreditKeyword && hasAmount
    }

    /**
     * The digit classes cover ASCII, Arabic-Indic and Extended Arabic-Indic digits. Every pattern
     * is tested with containsMatchIn, so a match anywhere in the text counts.
     */
    private val otpPatterns = listOf(
        Regex(
            """(?:رمز|كود)\s*(?:التفعيل|التحقق|التأكيد|الاسترداد|الدخول|الأمان|الامان|المصادقة|إعادة\s*التعيين|اعادة\s*التعيين)"""
        ),
        Regex(
            """(?:كلمة\s*(?:المرور|السر)|الرقم\s*السري|رمز\s*لمرة\s*واحدة)"""
        ),
        Regex(
            """(?:otp|one[\s-]*time\s*(?:password|code)|verification\s*code|activation\s*code|recovery\s*code|reset\s*code|login\s*code|security\s*code|pin\s*code)""",
            RegexOption.IGNORE_CASE
        ),
        Regex(
            """(?:رمزك|الكود|code|otp|pin)[^0-9٠-٩۰-۹]{0,20}[0-9٠-٩۰-۹]{4,8}""",
            RegexOption.IGNORE_CASE
        ),
        Regex(
            """[0-9٠-٩۰-۹]{4,8}.{0,45}(?:صالح|دقيقة|دقائق|minutes?|لا\s*تشارك|لا\s*تفصح|do\s*not\s*share)""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ),
        Regex(
            """(?:لا\s*تشارك|لا\s*تفصح|do\s*not\s*share).{0,40}(?:رمز|كود|code|otp|pin)""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
    )

    /**
     * A bare keyword is enough to satisfy this list, because the amount is checked separately.
     */
    private val creditPatterns = listOf(
        Regex(
            """(?:استلمت|استلام|تم\s*استلام)\s*(?:مبلغ|حوالة|تحويل)?"""
        ),
        Regex(
            """(?:أضيف|اضيف|تمت?\s*(?:إضافة|اضافة)|تم\s*(?:إيداع|ايداع)|(?:إيداع|ايداع)\s*(?:مبلغ|ناجح|وارد))"""
        ),
        Regex(
            """(?:حوالة|تحويل)\s*(?:وارد|مستلم|ناجح|بقيمة|بمبلغ)"""
        ),
        Regex(
            """(?:amount\s*(?:received|credited)|received\s*(?:amount|transfer)|deposit\s*(?:received|successful)|incoming\s*transfer|credited\s*(?:with|by)?)""",
            RegexOption.IGNORE_CASE
        )
    )

    /**
     * The currency marker may come before or after the digits, as in "5,000 ريال" or "YER 5000". A
     * bare number such as "5000" does not match.
     */
    private val amountPattern = Regex(
        """(?:[0-9٠-٩۰-۹][0-9٠-٩۰-۹,\.]*\s*(?:ر\.?\s*ي|ريال(?:\s*يمني)?|yer|yrl|ryl|yr)|(?:yer|yrl|ryl|yr)\s*[0-9٠-٩۰-۹][0-9٠-٩۰-۹,\.]*)""",
        RegexOption.IGNORE_CASE
    )
}
