package ru.garrato.familyassistant.alarms

/**
 * Барьер одного источника: ключ, версия, к которой он относится, и срок действия
 * (по умолчанию бессрочно).
 */
internal data class SourceBar(val key: String, val version: Long, val until: Long = Long.MAX_VALUE)
