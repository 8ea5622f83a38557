/*
 * Holds a fixed lookup table of supported providers keyed by lowercase id.
 */
package app.parser

object ProviderRegistry {

    val providersById = mapOf(
        "jaib" to ProviderMetadata("jaib", "جيب", "Jaib"),
        "jawali" to ProviderMetadata("jawali", "جوالي", "Jawali"),
        "mfloos" to ProviderMetadata("mfloos", "MFloos", "MFloos"),
        "haseb" to ProviderMetadata("haseb", "حاسب", "Haseb"),
        "onecash" to ProviderMetadata("onecash", "ون كاش", "OneCash"),
        "floosk" to ProviderMetadata("floosk", "فلوسك", "Floosak"),
    )

    /**
     * This is the key set of providersById, so it lists exactly the six ids above.
     */
    val providerIds = providersById.keys

    /**
     * Lowercases the input before lookup, so "JAIB" finds jaib. Surrounding spaces are not
     * trimmed, and an unknown id returns null.
     */
    fun findProvider(providerId: String): ProviderMetadata? = providersById[providerId.lowercase()]

    /**
     * Throws IllegalArgumentException with an Arabic message containing the given id when
     * findProvider returns null.
     */
    fun requireProvider(providerId: String): ProviderMetadata =
        findProvider(providerId)
            ?: throw IllegalArgumentException("مزود الرسائل غير مدعوم: $providerId")
}
