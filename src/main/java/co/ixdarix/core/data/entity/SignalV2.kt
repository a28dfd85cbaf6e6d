package co.ixdarix.core.data.entity

/**
 * `object` is backticked because it is a Kotlin keyword.
 */
data class SignalV2(
    val alias: Int?,
    val global: Boolean?,
    val id: Int,
    val label: String?,
    val `object`: String?,
    val source: Source?,
    val translations: Translations?,
    val unit: String?
) {
    data class Source(
        val id: Int?,
        val label: String?
    )

    data class Translations(
        val fr: String?
    )

    // Helper method to get the correct label based on locale
    fun getTranslatedLabel(languageCode: String): String? {
        /**
         * Matches exact codes only, so "fr-FR" falls to else and returns label; "fr" without a
         * translation also returns label.
         */
        return when (languageCode) {
            "fr" -> translations?.fr ?: label  // Fallback to default label if translation is missing
            "en" -> label  // Default to English
            else -> label
        }
    }
}
