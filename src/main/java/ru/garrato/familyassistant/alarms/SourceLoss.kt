/*
 * Groups lost source keys under one version and expiry; bars() makes a SourceBar per key.
 */
package ru.garrato.familyassistant.alarms

/**
 * Набор потерянных источников с общей версией и сроком; [bars] раскладывает его
 * на барьеры по одному на ключ.
 */
internal data class SourceLoss(val keys: Set<String>, val version: Long, val until: Long) {
  fun bars(): List<SourceBar> = keys.map { SourceBar(it, version, until) }
}
