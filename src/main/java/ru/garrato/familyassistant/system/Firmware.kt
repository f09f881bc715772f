/*
 * Detects a firmware family by reducing manufacturer and brand to their first word in upper case
 * and matching that against a fixed set.
 */
package ru.garrato.familyassistant.system

// Признаки прошивок вендоров. Сейчас один — Transsion (TECNO/INFINIX/ITEL)
// со своим менеджером автозапуска PhoneMaster; используется в FaSystemPlugin.info.
object Firmware {
    private val TRANSSION = setOf("TECNO", "INFINIX", "ITEL")

    // maker() берёт первый токен в верхнем регистре, так что сравнивается название целиком,
    // а не префикс. null → null.
    fun isTranssion(manufacturer: String?, brand: String?): Boolean =
        maker(manufacturer) in TRANSSION || maker(brand) in TRANSSION

    /**
     * Example: " infinix mobility" becomes INFINIX and matches; TECNOLOGY does not match; null
     * stays null and blank becomes "", neither in the set.
     */
    private fun maker(name: String?): String? =
        name?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.uppercase()
}
