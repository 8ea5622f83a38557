package app.provider

import app.http.Response
import app.parser.AccountStatus
import app.parser.CaptureMode
import app.parser.NameStatus
import app.parser.ParseQuality
import app.parser.ProviderRegistry
import app.parser.RawSmsMessage
import app.parser.TransferType
import app.sender.SenderAliasParser
import java.math.BigDecimal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    /**
     * The fourth argument is fixed at 2_000, and the capture mode is always LIVE. Pass sentAt as
     * null or 0 to test how the keys are derived.
     */
    private fun raw(body: String, sender: String = "Jaib", id: String = "1", sentAt: Long? = 1_000) =
        RawSmsMessage(id, sender, body, 2_000, sentAt, CaptureMode.LIVE)

    private val jaib = DepositTransferParser()

    @Test
    fun jaibSharedTransferWithNameThenAccount() {
        // Thousands commas are dropped, so "5,000" gives 5000 and "125,000" gives 125000. The name
        // comes first, then the 8-digit account.
        val parsed = jaib.parse(raw("أضيف 5,000ر.ي تحويل مشترك رص:125,000ر.ي من محمد علي 77712345"))
        assertEquals(BigDecimal("5000"), parsed.providedAmount)
        assertEquals("ر.ي", parsed.currencyToken)
        assertEquals(TransferType.SHARED_TRANSFER, parsed.transferType)
        assertEquals(BigDecimal("125000"), parsed.balanceAfter)
        assertEquals("محمد علي", parsed.counterpartyName)
        assertEquals("77712345", parsed.maskedAccountNormalized)
        assertEquals(AccountStatus.COMPLETE, parsed.accountStatus)
        assertEquals(ParseQuality.COMPLETE_IDENTITY, parsed.parseQuality)
    }

    @Test
    fun jaibIdentityTailLayouts() {
        // This body has no hamza on the verb and uses Arabic-Indic digits with the Arabic
        // thousands sign. So "١٬٥٠٠" gives 1500, and the mixed-script "967٧٧١٢٣" gives "96777123".
        // The " - " between name and account is not part of either.
        val dashed = jaib.parse(raw("اضيف ١٬٥٠٠ ريال تحويل من محفظة/بنك رص:٩٠٠ من سالم - 967٧٧١٢٣"))
        assertEquals(TransferType.WALLET_BANK_TRANSFER, dashed.transferType)
        assertEquals(BigDecimal("1500"), dashed.providedAmount)
        assertEquals("سالم" to "96777123", dashed.counterpartyName to dashed.maskedAccountNormalized)
        // When digits come before the word, only the digits are taken, and the name is left null.
        // An account of four digits counts as PARTIAL.
        val digitsFirst = jaib.parse(raw("أضيف 200 تحويل وارد رص:300 من 7771 سالم"))
        assertEquals(TransferType.OTHER_TRANSFER, digitsFirst.transferType)
        assertEquals(null to "7771", digitsFirst.counterpartyName to digitsFirst.maskedAccountNormalized)
        assertEquals(AccountStatus.PARTIAL, digitsFirst.accountStatus)
        assertTrue("name" in digitsFirst.missingFields && "account_is_partial" in digitsFirst.uncertainFields)
        // A tail made only of words is kept as a name, but it is flagged. With no account it can
        // reach only PARTIAL_IDENTITY.
        val nameOnly = jaib.parse(raw("أضيف 200 تحويل مشترك رص:300 من سالم احمد علي محمد عبدالله الحميري التاجر الكبير"))
        assertEquals(NameStatus.POSSIBLY_TRUNCATED, nameOnly.nameStatus)
        assertTrue("identity_tail_not_structured" in nameOnly.uncertainFields)
        assertEquals(ParseQuality.PARTIAL_IDENTITY, nameOnly.parseQuality)
    }

    @Test
    fun jaibWithoutBalanceOrNonMatchingBodyIsUnparsed() {
        // A missing balance makes the whole message UNPARSED, even though the amount is readable.
        val noBalance = jaib.parse(raw("أضيف 200 تحويل مشترك"))
        assertEquals(ParseQuality.UNPARSED, noBalance.parseQuality)
        assertTrue(noBalance.missingFields.containsAll(listOf("balance_after", "transfer_label", "identity_tail")))
        // A body that does not match gives one uncertain field and a null amount, but the sender
        // is still copied.
        val other = jaib.parse(raw("مرحبا"))
        assertEquals(ParseQuality.UNPARSED, other.parseQuality)
        assertEquals(listOf("message_does_not_match_deposit_transfer"), other.uncertainFields)
        assertNull(other.providedAmount)
        assertEquals("Jaib", other.senderId)
    }

    @Test
    fun jawaliReadsAmountAccountAndBalance() {
        // Dashes in the account are removed. BigDecimal equality counts scale, so the balance must
        // keep "45000.50" and not 45000.5.
        val parsed = JawaliDepositParser().parse(raw("(استلمت مبلغ 3000 YER من 777-123-456 رصيدك هو 45,000.50)", "Jawali"))
        assertEquals(BigDecimal("3000"), parsed.providedAmount)
        assertEquals("777123456", parsed.maskedAccountNormalized)
        assertEquals(BigDecimal("45000.50"), parsed.balanceAfter)
        assertEquals(ParseQuality.PARTIAL_IDENTITY, parsed.parseQuality)
        assertEquals(NameStatus.MISSING, parsed.nameStatus)
        assertEquals(true, parsed.providerSpecificFacts["name_is_not_present_in_format"])
        // With no currency and a two-digit account, both doubts are reported, and the account is
        // PARTIAL.
        val noCurrency = JawaliDepositParser().parse(raw("استلمت مبلغ 10 من 12 رصيدك هو 5"))
        assertEquals(AccountStatus.PARTIAL, noCurrency.accountStatus)
        assertTrue(noCurrency.uncertainFields.containsAll(listOf("currency_not_explicit", "account_is_partial")))
    }

    @Test
    fun mfloosReadsNameAcrossLinesAndReference() {
        val parser = MfloosDepositParser()
        // CRLF and LF both end a line. A name that runs over two lines keeps "\n" without the
        // "\r". The reference in Arabic-Indic digits is converted to Latin digits and counted.
        val parsed = parser.parse(raw("تم إيداع مبلغ 2,500 YER\r\nمن: علي\nاحمد\nالمرجع: ١٢٣٤٥٦", "MFloos"))
        assertEquals(BigDecimal("2500"), parsed.providedAmount)
        assertEquals("علي\nاحمد", parsed.counterpartyName)
        assertEquals("123456", parsed.providerSpecificFacts["reference_normalized_digits"])
        assertEquals(6, parsed.providerSpecificFacts["reference_digits_count"])
        assertEquals(ParseQuality.PARTIAL_IDENTITY, parsed.parseQuality)
        // This body has no reference line and no currency, and it is not matched.
        assertFalse(parser.matches("تم ايداع مبلغ 5 من: علي"))
    }

    @Test
    fun captureOnlyProvidersKeepTransfersButNotOtps() {
        val haseb = CaptureOnlyProvider(ProviderRegistry.requireProvider("haseb"))
        assertTrue(haseb.matches("تم استلام حوالة بمبلغ 1000 ريال من سالم"))
        assertTrue(haseb.matches("incoming transfer yer 250"))
        // An OTP is rejected even when no transfer keyword is present.
        assertFalse(haseb.matches("رمز التحقق الخاص بك 483920 صالح لمدة 5 دقائق"))
        // "Received" wording with no amount or transfer word does not match.
        assertFalse(haseb.matches("تم استلام طلبك"))
        assertTrue(MessageClassifier.isOtp("your otp is 1234"))
        // Keywords and currency codes are matched in any case.
        assertTrue(haseb.matches("Incoming Transfer of 250 yer"))
        assertTrue(haseb.matches("incoming transfer of 250 YER"))
        // An OTP keyword outweighs transfer words in the same body.
        assertFalse(haseb.matches("OTP 4821 for incoming transfer of 250 yer"))
        val parsed = haseb.parse(raw("تم استلام حوالة بمبلغ 1000 ريال", "Haseb"))
        // Capture-only providers keep the message but never extract fields.
        assertEquals("haseb" to ParseQuality.UNPARSED, parsed.providerId to parsed.parseQuality)
        assertEquals(listOf("provider_capture_only_awaiting_verified_message_samples"), parsed.uncertainFields)
        assertEquals("capture-only-1.0.0-kotlin", parsed.parserVersion)
    }

    @Test
    fun normalizerRules() {
        // Allowed lengths are {10, 12}. Eleven digits is under the longest allowed length, so it
        // is PARTIAL. Thirteen is over it, so it is UNEXPECTED_LENGTH.
        assertEquals(AccountStatus.PARTIAL, SmsTextNormalizer.matchLength("12345678901", setOf(10, 12)))
        assertEquals(AccountStatus.UNEXPECTED_LENGTH, SmsTextNormalizer.matchLength("1234567890123", setOf(10, 12)))
        // An empty set of allowed lengths accepts no value, but an empty value is MISSING before
        // the lengths are checked.
        assertEquals(AccountStatus.UNEXPECTED_LENGTH, SmsTextNormalizer.matchLength("1", emptySet()))
        assertEquals(AccountStatus.MISSING, SmsTextNormalizer.matchLength("", setOf(1)))
        // "٬" is the Arabic thousands sign and "٫" is the Arabic decimal sign.
        assertEquals(BigDecimal("1234.5"), SmsTextNormalizer.parseAmount("١٬٢٣٤٫٥"))
        assertNull(SmsTextNormalizer.parseAmount("-5"))
        assertEquals(NameStatus.POSSIBLY_TRUNCATED, SmsTextNormalizer.classifyTruncation("علي.."))
        // Diacritics are removed, alef with hamza becomes bare alef, and runs of spaces collapse
        // and are trimmed.
        assertEquals("اضيف مبلغ", SmsTextNormalizer.normalizeArabic("  أُضيف   مبلغ "))
        assertNull("  ".trimToNull())
    }

    @Test
    fun messageKeys() {
        val inbox = raw("نص", sender = "+967 77", id = "5")
        // Spaces in the sender do not change the key, but the inbox id does.
        assertEquals(inbox.dedupKey, raw("نص", sender = "+96777", id = "5").dedupKey)
        assertNotEquals(inbox.dedupKey, raw("نص", sender = "+96777", id = "6").dedupKey)
        // Broadcast ids change per capture, so only the event time counts.
        assertEquals(raw("نص", id = "broadcast-1").dedupKey, raw("نص", id = "broadcast-2").dedupKey)
        // A sentAt of 0 counts as unknown, so no physical key is formed.
        assertNull(raw("نص", sentAt = 0).physicalEventKey)
        // The physical key ignores the id, letter case and runs of whitespace.
        assertEquals(raw("A  b", id = "1").physicalEventKey, raw("a b", id = "2").physicalEventKey)
        assertNotEquals(raw("x", sentAt = 2_000).sourceEventKey, raw("x", sentAt = null).sourceEventKey)
        assertEquals(64, inbox.sourceEventKey.length)
    }

    @Test
    fun responseErrorCode() {
        // The transport code wins first. Next comes the JSON error.code. A non-JSON body gives
        // HTTP_<status>, and status 0 falls back to NETWORK_ERROR.
        assertEquals("NETWORK_ERROR", Response(0, "", transportErrorCode = "NETWORK_ERROR", durationMs = 1).errorCode)
        assertEquals("BAD", Response(422, """{"error":{"code":"BAD"}}""", durationMs = 1).errorCode)
        assertEquals("HTTP_503", Response(503, "<html>", durationMs = 1).errorCode)
        assertEquals("NETWORK_ERROR", Response(0, "", durationMs = 1).errorCode)
    }

    @Test
    fun senderAliasRules() {
        val token = JSONObject("""{"sender_aliases_by_provider":{"jaib":[" Jaib ","JAIB",""],"jawali":["Jawali"]}}""")
        // From the fallback list, mfloos has no alias entry and is dropped. jaib comes from the
        // alias map after jawali.
        val providers = SenderAliasParser.resolveProviders(token, listOf("jawali", "mfloos"))
        assertEquals(listOf("jawali", "jaib"), providers)
        val aliases = SenderAliasParser.parseSenderAliases(token, providers, null)
        // Aliases are trimmed, the empty entry is dropped, and "JAIB" is dropped as a case
        // duplicate of "Jaib".
        assertEquals(listOf("Jaib"), aliases["jaib"])
        val metadata = SenderAliasParser.parseProviderMetadata(token, providers, aliases, null)
        // With no metadata in the token, the canonical sender is the first alias.
        assertEquals("جيب" to "Jaib", metadata.getValue("jaib").let { it.displayName to it.canonicalSender })
        // "A-1" and "a1" under different providers are rejected. So alias comparison ignores at
        // least case and the dash.
        assertThrows(IllegalArgumentException::class.java) {
            SenderAliasParser.parseSenderAliases(JSONObject("""{"sender_aliases_by_provider":{"jaib":["A-1"],"jawali":["a1"]}}"""), providers, null)
        }
        assertThrows(IllegalArgumentException::class.java) { SenderAliasParser.resolveProviders(JSONObject("""{"provider_ids":["x"]}"""), emptyList()) }
        // The id is lowercased and trimmed, the space becomes a dash, and "!" is removed.
        assertEquals("my-bank", SenderAliasParser.normalizeProviderId(" My Bank! "))
    }
}
