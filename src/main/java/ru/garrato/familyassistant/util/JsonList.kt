/*
 * Keeps JSON objects as one JSON array string under a SharedPreferences key; each public call
 * takes a lock shared by every instance, reads the whole list, changes it and commits it all back
 * synchronously.
 */
package ru.garrato.familyassistant.util

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class JsonList(
    private val prefs: SharedPreferences,
    private val key: String,
    private val limit: Int,
) {
    fun all(): List<JSONObject> = synchronized(LOCK) { read() }

    fun save(items: List<JSONObject>): Boolean = synchronized(LOCK) { write(items) }

    fun append(item: JSONObject): Boolean = synchronized(LOCK) {
        val items = read()
        items.add(item)
        write(items)
    }

    fun <T> update(block: (MutableList<JSONObject>) -> T): T = synchronized(LOCK) {
        val items = read()
        val result = block(items)
        // A failed commit throws IllegalStateException after the block has run, so its changes are
        // lost and its result is never returned.
        check(write(items)) { "Список $key не записан" }
        result
    }

    fun clear(): Boolean = synchronized(LOCK) { prefs.edit().remove(key).commit() }

    fun toJsonArray(): JSONArray = JSONArray().apply {
        all().forEach { put(it) }
    }

    private fun read(): MutableList<JSONObject> {
        val raw = prefs.getString(key, null) ?: return mutableListOf()
        // A missing key or unparsable text, including an element that is not an object, yields an
        // empty list.
        return try {
            val array = JSONArray(raw)
            MutableList(array.length()) { index -> array.getJSONObject(index) }
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    // Only the newest `limit` entries are kept.
    private fun write(items: List<JSONObject>): Boolean {
        val array = JSONArray()
        // With limit 3 and five items, the third through fifth are stored.
        items.takeLast(limit).forEach(array::put)
        return prefs.edit().putString(key, array.toString()).commit()
    }

    companion object {
        val LOCK = Any()
    }
}
