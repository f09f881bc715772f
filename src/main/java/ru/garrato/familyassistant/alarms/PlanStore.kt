/*
 * Persists reminder plans in one DirectBootStorage preferences file, under four keys that each
 * hold a JSON object serialized as a string: per-household namespace epoch states, per-owner
 * retained boundaries, the bound owner id, and "userId:householdId" spaces that carry the
 * delegated plan, cancelled revisions, source bars and the barred/purge flags. Most entry points
 * take JsonList.LOCK, read a whole object, change it in memory and commit it back, so every
 * read-modify-write must stay under that lock or concurrent updates are lost. Scheduling paths
 * check session ownership, then the space's closed, cancelled and barred state and the namespace
 * epoch through PlanRules, before handing entries to Alarms. Incoming plans and control commands
 * arrive through applyPlan and applyControl, which update spaces, cancel stale alarms and write a
 * journal record. forget only marks spaces; purge later removes their data, and allow lifts the
 * bar again.
 */
package ru.garrato.familyassistant.alarms

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

import ru.garrato.familyassistant.notify.Notifier
import ru.garrato.familyassistant.notify.Shown
import ru.garrato.familyassistant.push.NativeSession
import ru.garrato.familyassistant.push.PushControl
import ru.garrato.familyassistant.push.SessionAdmission
import ru.garrato.familyassistant.util.JsonList

// Хранилище планов напоминаний: пространства «пользователь:дом», состояния
// эпох по домам и сохранённые границы владельца. Локальное и управляемое
// расписания хранятся отдельно.
object PlanStore {
    /**
     * Name of the preferences file; the keys below each store one JSON object as a string inside
     * it.
     */
    private const val PREFS = "fa_plan"
    private const val NAMESPACES = "namespaces"
    private const val RETAINED = "retained"
    private const val OWNER = "owner"
    internal const val SPACES = "spaces"
    /**
     * Values of an entry's "source" field: syncDelegated never replaces a local entry and cancels
     * delegated entries that a newer plan no longer lists.
     */
    const val SOURCE_LOCAL = "local"
    const val SOURCE_DELEGATED = "delegated"
    const val TEST_HOUSEHOLD = "test"

    internal fun prefs(context: Context) = DirectBootStorage.prefs(context, PREFS)

    /**
     * A missing key reads as "{}", and any parse failure yields an empty object, so a corrupt
     * value behaves like empty state and the next write replaces it.
     */
    internal fun read(context: Context, key: String) = try {
        JSONObject(prefs(context).getString(key, "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * Uses commit, so the write is synchronous and returns a success flag that callers either
     * check or return.
     */
    private fun write(context: Context, key: String, value: JSONObject) =
        prefs(context).edit().putString(key, value.toString()).commit()

    /**
     * For example, user "u1" and household "h7" give "u1:h7"; blocked takes the text before the
     * first ':' to recover the user.
     */
    private fun spaceKey(userId: String, householdId: String) = "$userId:$householdId"

    private fun newSpace(userId: String, householdId: String) =
        JSONObject().put("userId", userId).put("householdId", householdId)

    /**
     * check throws IllegalStateException "plan_owner_write_failed" when the commit fails, so
     * admission is saved as OPEN only after the owner is stored.
     */
    fun bindOwner(context: Context, userId: String) = check(
        prefs(context).edit().putString(OWNER, userId).commit(),
    ) { "plan_owner_write_failed" }.also {
        DirectBootStorage.saveAdmission(context, SessionAdmission.OPEN)
    }

    /**
     * Null when no owner is bound, or after clearAll or a full forget removed it.
     */
    fun owner(context: Context) = prefs(context).getString(OWNER, null)

    /**
     * Returns the stored namespaces with the retained floors of userId overlaid: for each retained
     * household, tombstone and invalidated come from PlanRules.retained, while grant and
     * localEpoch stay as currently stored. The result is not written back. With a null userId or
     * nothing retained, the stored object comes back unchanged. A household for which
     * PlanRules.retained returns null is left as stored.
     */
    fun invalidations(context: Context, userId: String?): JSONObject =
        synchronized(JsonList.LOCK) {
            val namespaces = read(context, NAMESPACES)
            val retained = userId?.let { read(context, RETAINED).optJSONObject(it) }
            retained?.keys()?.asSequence()?.toList().orEmpty().forEach { key ->
                val current = stateOf(namespaces.optJSONObject(key))
                val floor = PlanRules.retained(stateOf(retained?.optJSONObject(key)), current) ?: return@forEach
                namespaces.put(
                    key,
                    rawOf(current.copy(tombstone = floor.tombstone, invalidated = floor.invalidated)),
                )
            }
            namespaces
        }

    /**
     * Falls back to the bound owner when userId is null, and does nothing when neither exists. For
     * every household in namespaces it merges the existing floor with the current state through
     * PlanRules.retained and keeps the result under retained[owner][household].
     */
    fun retainBoundaries(context: Context, userId: String?) = synchronized(JsonList.LOCK) {
        val owner = userId ?: owner(context) ?: return@synchronized
        val namespaces = read(context, NAMESPACES)
        val retained = read(context, RETAINED)
        val own = retained.optJSONObject(owner) ?: JSONObject()
        namespaces.keys().asSequence().toList().forEach { key ->
            val floor = own.optJSONObject(key)?.let(::stateOf)
            PlanRules.retained(floor, stateOf(namespaces.optJSONObject(key)))?.let {
                own.put(key, rawOf(it))
            }
        }
        // Writes only when the owner has at least one boundary; a failed commit throws
        // "plan_retain_failed".
        if (own.length() > 0) {
            // error is evaluated only when write returns false.
            write(context, RETAINED, retained.put(owner, own)) ||
                error("plan_retain_failed")
        }
    }

    fun clearAll(context: Context) {
        // Removes spaces, namespaces and owner in a single commit, so either all three go or none;
        // a failure throws "plan_clear_failed".
        check(
            prefs(context).edit()
                .remove(SPACES)
                .remove(NAMESPACES)
                .remove(OWNER)
                .commit(),
        ) { "plan_clear_failed" }
    }

    /**
     * Throws IllegalStateException "stale_session" unless NativeSession reports that the current
     * session owns userId; syncDelegated relies on this exception type.
     */
    private fun touch(context: Context, userId: String, householdId: String) =
        check(NativeSession.owns(context, userId)) { "stale_session" }

    /**
     * A space counts as closed as soon as it has a "barred" key, whatever its value, or while a
     * purge is pending.
     */
    internal fun closed(space: JSONObject) =
        space.has("barred") || space.optBoolean("purge")

    /**
     * Collects the spaces of every user for this household; values that are not JSON objects are
     * skipped.
     */
    private fun spacesOf(spaces: JSONObject, householdId: String) =
        spaces.keys().asSequence().mapNotNull { spaces.optJSONObject(it) }
            .filter { it.optString("householdId") == householdId }.toList()

    private fun entriesOf(
        context: Context,
        match: (JSONObject) -> Boolean,
    ): List<JSONObject> = Alarms.pending(context).all().filter(match)

    /**
     * A null raw object gives a state with all fields null; each absent key also becomes null
     * rather than 0.
     */
    private fun stateOf(raw: JSONObject?) = NamespaceState(
        grant = raw?.optStateLong("grant"),
        tombstone = raw?.optStateLong("tombstone"),
        invalidated = raw?.optStateLong("invalidated"),
        localEpoch = raw?.optStateLong("localEpoch"),
    )

    /**
     * Tells an absent key apart from a stored 0; a present value that is not numeric reads as 0
     * from optLong.
     */
    private fun JSONObject.optStateLong(key: String): Long? =
        if (has(key)) optLong(key) else null

    /**
     * The inverse of stateOf: null fields are omitted, so a round trip keeps them absent.
     */
    private fun rawOf(state: NamespaceState) = JSONObject().apply {
        state.grant?.let { put("grant", it) }
        state.tombstone?.let { put("tombstone", it) }
        state.invalidated?.let { put("invalidated", it) }
        state.localEpoch?.let { put("localEpoch", it) }
    }

    /**
     * Namespace state is keyed by household alone and is shared by every user of that household.
     */
    private fun namespace(context: Context, householdId: String) =
        stateOf(read(context, NAMESPACES).optJSONObject(householdId))

    /**
     * Re-reads the whole namespaces object before putting this household, so changes made to other
     * households since the last read are kept; returns the commit result.
     */
    private fun saveNamespace(context: Context, householdId: String, state: NamespaceState) =
        write(context, NAMESPACES, read(context, NAMESPACES).put(householdId, rawOf(state)))

    // Новая выдача эпохи снимает сохранённую границу этого дома у текущего владельца.
    fun noteGrant(context: Context, householdId: String, epoch: Long) = synchronized(JsonList.LOCK) {
        // Without a current session nothing is recorded, not even the grant.
        val lease = NativeSession.current(context) ?: return@synchronized
        val current = namespace(context, householdId)
        val next = PlanRules.pullGrant(current, epoch)
        // Saved only when PlanRules.pullGrant actually changed the state, which avoids a needless
        // commit.
        if (next != current) saveNamespace(context, householdId, next)
        val retained = read(context, RETAINED)
        val own = retained.optJSONObject(lease.identity.userId)
        // remove returns the removed value or null, so RETAINED is rewritten only when this owner
        // really had a boundary for the household.
        if (own?.remove(householdId) != null) write(context, RETAINED, retained)
    }

    fun admit(context: Context, householdId: String?, epoch: Long?): Boolean {
        // A message without a household or epoch is admitted without touching storage.
        if (householdId.isNullOrEmpty() || epoch == null) return true
        synchronized(JsonList.LOCK) {
            val current = namespace(context, householdId)
            val accepted = PlanRules.admitted(current, epoch)
            // The grant only moves forward: with grant 5, an accepted epoch 7 stores
            // PlanRules.grant(current, 7), while an accepted epoch 5 writes nothing. The
            // acceptance is returned even if that save fails.
            if (accepted && (current.grant == null || epoch > current.grant)) {
                saveNamespace(context, householdId, PlanRules.grant(current, epoch))
            }
            return accepted
        }
    }

    // Подтверждает эпоху и версию плана у записей пространства по присланному инвентарю.
    fun confirm(
        context: Context,
        userId: String,
        householdId: String,
        alarms: JSONArray,
        epoch: Long,
    ) = synchronized(JsonList.LOCK) {
        // Throws IllegalStateException when the session does not own userId or saving the
        // confirmed entries fails.
        check(confirmEntries(context, userId, householdId, alarms, epoch)) {
            "Подтверждение плана не записано"
        }
    }

    /**
     * Re-derives each pending entry's "epoch" and "basedOn" for this space from the inventory
     * through PlanRules. Returns false when the session does not own userId, and true without
     * changes when the space is closed. Entries missing from the inventory pass null for the
     * observed revision and time. An explicit planVersion overrides every item's basedOn;
     * otherwise the item's own basedOn is used, and 0 when the item is absent.
     */
    private fun confirmEntries(
        context: Context,
        userId: String,
        householdId: String,
        alarms: JSONArray,
        epoch: Long,
        planVersion: Long? = null,
    ): Boolean {
        if (!NativeSession.owns(context, userId)) return false
        val state = namespace(context, householdId)
        val key = spaceKey(userId, householdId)
        val space = read(context, SPACES).optJSONObject(key)
        if (space != null && closed(space)) return true
        // associateBy keeps the last item for a duplicate id.
        val present = (0 until alarms.length()).map { alarms.getJSONObject(it) }.associateBy {
            it.optString("id")
        }
        var changed = false
        // Entries of this namespace are changed in the list returned by all(), and that whole list
        // is saved afterwards, so entries of other namespaces are written back as read.
        val entries = Alarms.pending(context).all().onEach { entry ->
            if (entry.optString("ns") == key) {
                val next = present[entry.optString("id")]
                val confirmed = PlanRules.confirmedEpoch(
                    currentLease = state,
                    entryEpoch = entry.optLong("epoch"),
                    inventoryEpoch = epoch,
                    entryRevision = entry.optString("revision"),
                    entryAt = entry.optLong("at"),
                    observedRevision = next?.optString("revision"),
                    observedAt = next?.optLong("at"),
                )
                val confirmedVersion = PlanRules.confirmedBasedOn(
                    currentLease = state,
                    entryBasedOn = entry.optLong("basedOn"),
                    inventoryEpoch = epoch,
                    inventoryBasedOn = planVersion ?: next?.optLong("basedOn") ?: 0L,
                    entryRevision = entry.optString("revision"),
                    entryAt = entry.optLong("at"),
                    observedRevision = next?.optString("revision"),
                    observedAt = next?.optLong("at"),
                )
                if (confirmed != entry.optLong("epoch") || confirmedVersion != entry.optLong("basedOn")) {
                    entry.put("epoch", confirmed)
                        .put("basedOn", confirmedVersion)
                    changed = true
                }
            }
        }
        // With no change nothing is written and true is returned; otherwise the result of the save
        // is returned.
        return !changed || Alarms.pending(context).save(entries)
    }

    fun entries(context: Context, userId: String, householdId: String): JSONArray =
        synchronized(JsonList.LOCK) {
            // Requires session ownership, so a stale session gets an exception, not an empty list.
            touch(context, userId, householdId)
            val key = spaceKey(userId, householdId)
            JSONArray().also { array ->
                entriesOf(context) { it.optString("ns") == key }.forEach { entry ->
                    val id = entry.optString("id")
                    // Adds the current "armed" flag from Alarms.isArmed to each returned entry.
                    array.put(entry.put("armed", Alarms.isArmed(context, id)))
                }
            }
        }

    // Закрытое пространство, отменённая ревизия, снятый источник или
    // отозванная эпоха не дают поставить напоминание.
    fun schedule(context: Context, userId: String, householdId: String, alarm: JSONObject) = synchronized(JsonList.LOCK) {
        touch(context, userId, householdId)
        val key = spaceKey(userId, householdId)
        val space = read(context, SPACES).optJSONObject(key)
        // Each rejection returns silently; the caller cannot tell a refused alarm from a scheduled
        // one.
        if (space != null && closed(space)) return@synchronized
        if (space != null && cancelledIn(space, alarm)) return@synchronized
        if (space != null && sourceBarredIn(space, alarm)) return@synchronized
        // optLong with a fallback applies only when "epoch" is absent or not a number: an alarm
        // without an epoch under grant 4 gets epoch 4, and with no grant at all it gets 0.
        val epoch = alarm.optLong("epoch", namespace(context, householdId).grant ?: 0L)
        if (PlanRules.revoked(namespace(context, householdId), epoch)) return@synchronized
        val actions = Alarms.actionsOf(alarm)
        // An empty action list removes "actions" entirely instead of storing an empty array.
        if (actions.isEmpty()) alarm.remove("actions") else alarm.put("actions", JSONArray(actions))
        // ns, hh, mode and epoch are the fields that blocked, purge, syncDelegated and the
        // FamilyControl callbacks later match on.
        alarm.put("ns", key).put("hh", householdId).put("mode", Alarms.mode(context)).put("epoch", epoch)
        Alarms.schedule(context, alarm)
    }

    fun cancel(context: Context, userId: String, householdId: String, id: String) = synchronized(JsonList.LOCK) {
        touch(context, userId, householdId)
        val key = spaceKey(userId, householdId)
        // Alarms.cancel works by id alone, so this check restricts cancellation to an id that
        // exists in this user's namespace for this household.
        if (entriesOf(context) { it.optString("id") == id && it.optString("ns") == key }.isNotEmpty()) {
            Alarms.cancel(context, id)
        }
    }

    fun shownActions(context: Context, userId: String, householdId: String, since: Long): JSONArray =
        synchronized(JsonList.LOCK) {
            // Each (tag, shownAt) pair from Shown becomes an object with those two fields.
            touch(context, userId, householdId)
            JSONArray().also { array ->
                Shown.shownActions(context, userId, householdId, since).forEach { (tag, shownAt) ->
                    array.put(JSONObject().put("tag", tag).put("shownAt", shownAt))
                }
            }
        }

    /**
     * Builds a read-only snapshot of the space under a session ownership check; nothing is pruned
     * or written back.
     */
    fun state(context: Context, userId: String, householdId: String): JSONObject =
        synchronized(JsonList.LOCK) {
            touch(context, userId, householdId)
            val space = read(context, SPACES).optJSONObject(spaceKey(userId, householdId))
            val delegatedRaw = space?.optJSONObject("delegated")
            // A delegated plan whose epoch PlanRules now reports as revoked is reported as absent,
            // with empty items and no epoch or version.
            val delegated = delegatedRaw?.takeIf {
                !PlanRules.revoked(namespace(context, householdId), it.optLong("epoch"))
            }
            val now = System.currentTimeMillis()
            val cancelled = JSONArray().also { array ->
                space?.optJSONArray("cancelled")?.let { source ->
                    (0 until source.length()).map { source.getJSONObject(it) }
                        .filter { it.optLong("until") > now }
                        .forEach { array.put(it) }
                }
            }
            val sources = JSONArray()
            liveBars(space, now).forEach {
                sources.put(
                    JSONObject()
                        .put("key", it.key)
                        .put("version", it.version)
                        .put("until", it.until),
                )
            }
            JSONObject()
                .put("delegated", delegated?.optJSONArray("items") ?: JSONArray())
                .put("cancelled", cancelled)
                .put("sources", sources)
                .put("barred", space != null && closed(space))
                .put("localEpoch", namespace(context, householdId).localEpoch)
                .put("delegatedEpoch", delegated?.optLong("epoch"))
                .put("delegatedVersion", delegated?.optLong("planVersion"))
        }

    // Возвращает пару (план принят, запись удалась).
    fun acceptDelegated(
        context: Context,
        userId: String,
        householdId: String,
        plan: JSONObject,
    ): Pair<Boolean, Boolean> = synchronized(JsonList.LOCK) {
        // Ownership is enforced by an exception rather than by the returned pair.
        touch(context, userId, householdId)
        val key = spaceKey(userId, householdId)
        val spaces = read(context, SPACES)
        val space = spaces.optJSONObject(key) ?: newSpace(userId, householdId)
        val epoch = plan.optLong("namespaceEpoch")
        val version = plan.optLong("planVersion")
        val current = space.optJSONObject("delegated")
        // A plan older than the stored one, as judged by PlanRules.olderPlan, is refused but
        // reported as stored, so the caller does not treat it as a write failure.
        if (
            current != null &&
            PlanRules.olderPlan(current.optLong("epoch"), current.optLong("planVersion"), epoch, version)
        ) return@synchronized false to true
        // A closed space or a revoked epoch is refused in the same way.
        if (closed(space) || PlanRules.revoked(namespace(context, householdId), epoch)) {
            return@synchronized false to true
        }
        // Replaces any previous delegated plan and keeps its epoch, version and items together.
        space.put("delegated", JSONObject().put("epoch", epoch).put("planVersion", version).put("items", plan.optJSONArray("items") ?: JSONArray()))
        // confirmEntries runs only after the space was committed, and stored is false if either
        // step fails; it uses the plan version as basedOn for every entry.
        val stored = write(context, SPACES, spaces.put(key, space)) && confirmEntries(
            context,
            userId,
            householdId,
            plan.optJSONArray("items") ?: JSONArray(),
            epoch,
            version,
        )
        true to stored
    }

    fun cancelRevision(
        context: Context,
        userId: String,
        householdId: String,
        control: JSONObject,
    ): Boolean = synchronized(JsonList.LOCK) {
        // Returns false without writing when the session does not own userId.
        if (!NativeSession.owns(context, userId)) return@synchronized false
        val key = spaceKey(userId, householdId)
        val spaces = read(context, SPACES)
        // Creates the space if it is missing, so the cancellation is remembered even before any
        // plan has arrived and later blocks schedule.
        val space = spaces.optJSONObject(key) ?: newSpace(userId, householdId)
        spaces.put(key, space)
        cancelIn(context, spaces, listOf(space), control)
    }

    // Запоминает отменённую ревизию в пространствах и снимает совпадающие
    // напоминания; неполная команда считается выполненной.
    private fun cancelIn(
        context: Context,
        spaces: JSONObject,
        targets: List<JSONObject>,
        control: JSONObject,
    ): Boolean {
        val id = control.optString("reminderId")
        val revision = control.optString("expectedRevision")
        // A command lacking the id, the revision or expectedAt is treated as done: true is
        // returned and nothing is written.
        if (id.isEmpty() || revision.isEmpty() || !control.has("expectedAt")) return true
        val at = control.optLong("expectedAt")
        val now = System.currentTimeMillis()
        // For each target the expired cancellations (until not after now) are dropped and the new
        // one appended; a missing expiresAt gives until 0, so the record is dropped at the next
        // rewrite.
        targets.forEach { space ->
            val next = JSONArray()
            space.optJSONArray("cancelled")?.let { source ->
                (0 until source.length()).map { source.getJSONObject(it) }
                    .filter { it.optLong("until") > now }
                    .forEach(next::put)
            }
            next.put(
                JSONObject()
                    .put("id", id)
                    .put("revision", revision)
                    .put("at", at)
                    .put("until", control.optLong("expiresAt")),
            )
            space.put("cancelled", next)
        }
        // The record is committed before any alarm is cancelled; on failure false is returned and
        // no alarm is touched.
        if (!write(context, SPACES, spaces)) return false
        // Matching uses id, revision and time only, not the namespace, so it cancels pending
        // entries of every space.
        entriesOf(context) {
            it.optString("id") == id &&
                it.optString("revision") == revision &&
                it.optLong("at") == at
        }.forEach { Alarms.cancel(context, it.optString("id")) }
        return true
    }

    fun cancelSources(
        context: Context,
        userId: String,
        householdId: String,
        control: JSONObject,
    ): Boolean = synchronized(JsonList.LOCK) {
        // Ownership failure gives false, while an incomplete source command gives true with
        // nothing written.
        if (!NativeSession.owns(context, userId)) return@synchronized false
        val loss = sourceLoss(control) ?: return@synchronized true
        val key = spaceKey(userId, householdId)
        val spaces = read(context, SPACES)
        val space = spaces.optJSONObject(key) ?: newSpace(userId, householdId)
        spaces.put(key, space)
        barSources(context, spaces, listOf(space), householdId, loss)
    }

    private fun sourceLoss(control: JSONObject): SourceLoss? {
        // Returns null when the command has no sourceKeys array, an empty one, or no
        // sourceVersion; a missing expiresAt gives until 0.
        val keys = control.optJSONArray("sourceKeys") ?: return null
        if (keys.length() == 0 || !control.has("sourceVersion")) return null
        return SourceLoss(
            keys = (0 until keys.length()).map(keys::getString).toSet(),
            version = control.optLong("sourceVersion"),
            until = control.optLong("expiresAt"),
        )
    }

    /**
     * Rewrites each target's bars as its still-live bars plus the new ones, commits, then cancels
     * pending alarms of the household, for any user, that PlanRules.sourceBarred matches against
     * only the new bars. Returns false without cancelling anything when the commit fails.
     */
    private fun barSources(
        context: Context,
        spaces: JSONObject,
        targets: List<JSONObject>,
        householdId: String,
        next: SourceLoss,
    ): Boolean {
        val now = System.currentTimeMillis()
        targets.forEach { space ->
            val bars = JSONArray()
            (liveBars(space, now) + next.bars()).forEach {
                bars.put(
                    JSONObject()
                        .put("key", it.key)
                        .put("version", it.version)
                        .put("until", it.until),
                )
            }
            space.put("sources", bars)
        }
        if (!write(context, SPACES, spaces)) return false
        val bars = next.bars()
        entriesOf(context) {
            it.optString("hh") == householdId &&
                PlanRules.sourceBarred(keysOf(it), it.optLong("basedOn"), bars)
        }.forEach { Alarms.cancel(context, it.optString("id")) }
        return true
    }

    // Только ещё не истёкшие запреты источников.
    private fun liveBars(space: JSONObject?, now: Long) =
        space?.optJSONArray("sources")?.let { bars ->
            (0 until bars.length()).map { bars.getJSONObject(it) }
                .filter { it.optLong("until") > now }
                .map { SourceBar(it.optString("key"), it.optLong("version"), it.optLong("until")) }
        }.orEmpty()

    /**
     * Null when the alarm has no "sourceKeys" array, which is passed on to PlanRules distinct from
     * an empty set.
     */
    private fun keysOf(alarm: JSONObject): Set<String>? =
        alarm.optJSONArray("sourceKeys")?.let { keys ->
            (0 until keys.length()).map(keys::getString).toSet()
        }

    /**
     * Checks the alarm against the space's live bars as of now.
     */
    private fun sourceBarredIn(space: JSONObject, alarm: JSONObject): Boolean =
        PlanRules.sourceBarred(
            keysOf(alarm),
            alarm.optLong("basedOn"),
            liveBars(space, System.currentTimeMillis()),
        )

    private fun cancelledIn(space: JSONObject, alarm: JSONObject): Boolean {
        val id = alarm.optString("id")
        val revision = alarm.optString("revision")
        val at = alarm.optLong("at")
        return matchesCancelled(space, id, revision, at)
    }

    /**
     * Requires an exact match of id, revision and time; a missing "at" reads as 0 on both sides.
     */
    private fun matchesCancelled(
        space: JSONObject,
        id: String,
        revision: String,
        at: Long,
    ): Boolean {
        val source = space.optJSONArray("cancelled") ?: return false
        return (0 until source.length()).map { source.getJSONObject(it) }.any {
            it.optString("id") == id && it.optString("revision") == revision && it.optLong("at") == at
        }
    }

    fun isCancelled(
        context: Context,
        householdId: String?,
        id: String,
        revision: String,
        at: Long,
    ): Boolean = synchronized(JsonList.LOCK) {
        // Without a household nothing can match.
        if (householdId.isNullOrEmpty()) return@synchronized false
        // Searches the spaces of every user for this household, not only the owner's.
        spacesOf(read(context, SPACES), householdId).any {
            matchesCancelled(it, id, revision, at)
        }
    }

    // Запись чужого пользователя, закрытого пространства, отменённой ревизии,
    // снятого источника или непринятой эпохи блокируется.
    fun blocked(context: Context, entry: JSONObject): Boolean {
        val key = entry.optString("ns")
        val admission = DirectBootStorage.admission(context)
        // An admission without alarms blocks every entry, including ones without a namespace.
        if (!admission.alarms) return true
        // Under OPEN admission a namespaced entry must belong to its user: once DirectBootStorage
        // reports the user as unlocked, the live session must own that user; before that, the
        // stored owner must equal it.
        if (
            admission == SessionAdmission.OPEN && key.isNotEmpty() &&
            (if (DirectBootStorage.isUserUnlocked(context)) !NativeSession.owns(
                context,
                key.substringBefore(":", ""),
            ) else owner(context) != key.substringBefore(":", ""))
        ) return true
        // Entries without a namespace pass once the admission checks are done.
        if (key.isEmpty()) return false
        val space = read(context, SPACES).optJSONObject(key)
        if (space != null && (closed(space) || cancelledIn(space, entry) || sourceBarredIn(space, entry))) return true
        val householdId = entry.optString("hh")
        // A missing "hh" reads as an empty household and a missing "epoch" as 0 before
        // PlanRules.admitted decides.
        return !PlanRules.admitted(namespace(context, householdId), entry.optLong("epoch"))
    }

    // Закрывает и помечает к очистке пространства пользователя (или одного его дома).
    fun forget(context: Context, userId: String, householdId: String?) = synchronized(JsonList.LOCK) {
        val spaces = read(context, SPACES)
        val now = System.currentTimeMillis()
        // Forgetting a single household creates a placeholder space, so the bar exists even before
        // any plan arrives, and schedule and acceptDelegated refuse it.
        if (householdId != null && !spaces.has(spaceKey(userId, householdId))) {
            spaces.put(spaceKey(userId, householdId), newSpace(userId, householdId))
        }
        spaces.keys().asSequence().toList().forEach { key ->
            val space = spaces.getJSONObject(key)
            // Marks the space with the current time as "barred" and sets purge, which also makes
            // closed true.
            if (space.optString("userId") == userId &&
                (householdId == null || space.optString("householdId") == householdId)
            ) space.put("barred", now).put("purge", true)
        }
        // Throws if the bars cannot be committed.
        check(write(context, SPACES, spaces)) { "Запрет семьи не записан" }
        // Владелец снимается только при забывании всех его домов.
        if (householdId == null && prefs(context).getString(OWNER, null) == userId) {
            prefs(context).edit().remove(OWNER).commit()
        }
    }

    /**
     * Handles spaces marked by forget. For each one it cancels pending alarms of the namespace,
     * empties the delegated items (Long.MAX_VALUE covers any epoch), drops journal entries, shown
     * actions, household notifications and push journal records of that household, then clears
     * purge, cancelled and sources. "barred" stays, so the space remains closed until allow lifts
     * it. The final write is checked.
     */
    fun purge(context: Context) = synchronized(JsonList.LOCK) {
        val spaces = read(context, SPACES)
        spaces.keys().asSequence().toList().forEach { key ->
            val space = spaces.getJSONObject(key)
            if (space.optBoolean("purge")) {
                entriesOf(context) { it.optString("ns") == key }.forEach {
                    Alarms.cancel(context, it.optString("id"))
                }
                clearDelegated(space, Long.MAX_VALUE)
                Alarms.dropJournal(context) { it.optString("ns") == key }
                Shown.dropActions(context) { it == key }
                val household = space.optString("householdId")
                Notifier.dismissHousehold(context, household, Long.MAX_VALUE)
                PushControl.journal(context).update { journal ->
                    journal.removeAll { it.optString("householdId") == household }
                }
                space.remove("purge")
                space.remove("cancelled")
                space.remove("sources")
            }
        }
        check(write(context, SPACES, spaces)) { "Очистка не записана" }
    }

    /**
     * Empties only the items when the stored epoch is at or below the ceiling; the epoch and
     * version stay, so olderPlan still compares later plans against them.
     */
    private fun clearDelegated(space: JSONObject, epoch: Long) {
        val delegated = space.optJSONObject("delegated")
        if (delegated != null && delegated.optLong("epoch") <= epoch) {
            delegated.put("items", JSONArray())
        }
    }

    /**
     * Returns false when the session does not own userId or the space does not exist.
     */
    fun allow(context: Context, userId: String, householdId: String, pullStartedAt: Long) = synchronized(JsonList.LOCK) {
        if (!NativeSession.owns(context, userId)) return@synchronized false
        val spaces = read(context, SPACES)
        val space = spaces.optJSONObject(spaceKey(userId, householdId)) ?: return@synchronized false
        // Lifts the bar only for a pull that started strictly after the bar: barred at 1000 stays
        // for pullStartedAt 999 and is removed for 1001. A pending purge still keeps the space
        // closed until purge runs.
        if (space.has("barred") && pullStartedAt > space.optLong("barred")) {
            space.remove("barred")
            write(context, SPACES, spaces)
            true
        } else false
    }

    fun applyPlan(context: Context, message: JSONObject) = synchronized(JsonList.LOCK) {
        // Plans go to the bound owner rather than to the live session, and nothing is done without
        // an owner.
        val owner = prefs(context).getString(OWNER, null) ?: return@synchronized false
        val householdId = message.optString("householdId")
        // acceptDelegated can throw through touch when the session does not own the bound owner.
        val (admitted, stored) = acceptDelegated(context, owner, householdId, message)
        // The epoch is admitted, entries synced and the change journaled only for a plan that was
        // both accepted and stored.
        if (admitted && stored) {
            admit(context, householdId, message.optLong("namespaceEpoch"))
            syncDelegated(
                context,
                owner,
                householdId,
                message.optJSONArray("items") ?: JSONArray(),
                message.optLong("namespaceEpoch"),
                message.optLong("planVersion"),
            )
            journal(context, "reminder.plan", householdId)
        }
        // Returns the stored flag, so a refused but harmless plan still reports true.
        stored
    }

    private fun syncDelegated(
        context: Context,
        userId: String,
        householdId: String,
        items: JSONArray,
        epoch: Long,
        planVersion: Long,
    ) {
        val key = spaceKey(userId, householdId)
        val now = System.currentTimeMillis()
        // Items whose expiresAt is not in the future, including a missing one (0), are treated as
        // absent, so their delegated entries are cancelled below.
        val accepted = (0 until items.length()).map { items.getJSONObject(it) }
            .filter { it.optLong("expiresAt") > now }
        val acceptedIds = accepted.map { it.optString("id") }.toSet()
        val entries = entriesOf(context) { it.optString("ns") == key }.associateBy {
            it.optString("id")
        }
        // Delegated entries dropped from the plan are cancelled; local entries are kept.
        entries.values.forEach { entry ->
            if (entry.optString("source") == SOURCE_DELEGATED && entry.optString("id") !in acceptedIds) {
                Alarms.cancel(context, entry.optString("id"))
            }
        }
        accepted.forEach { item ->
            val current = entries[item.optString("id")]
            // A local entry with the same id takes precedence over the plan item.
            if (current?.optString("source") == SOURCE_LOCAL) return@forEach
            val sameAt = current?.optLong("at") == item.optLong("at")
            // Same time and same revision means the entry is already current.
            if (sameAt && current?.optString("revision") == item.optString("revision")) return@forEach
            // A past-due item is not scheduled; an existing entry is cancelled only when its time
            // differs from the item's.
            if (item.optLong("at") <= now) {
                if (current != null && !sameAt) Alarms.cancel(context, current.optString("id"))
                return@forEach
            }
            try {
                // The item is copied through toString so that schedule's added fields do not alter
                // the plan items stored in the space.
                schedule(
                    context,
                    userId,
                    householdId,
                    JSONObject(item.toString())
                        .put("source", SOURCE_DELEGATED)
                        .put("epoch", epoch)
                        .put("basedOn", planVersion),
                )
            } catch (_: IllegalStateException) {
                // Отказ постановки одного элемента не прерывает синхронизацию остальных.
            }
        }
    }

    // Отмена ревизии обрабатывается здесь же, остальные управляющие команды
    // передаются FamilyControl.
    fun applyControl(context: Context, control: JSONObject) = synchronized(JsonList.LOCK) {
        // A missing namespaceEpoch reads as 0.
        val householdId = control.optString("householdId")
        val epoch = control.optLong("namespaceEpoch")
        val action = control.optString("action")
        val spaces = read(context, SPACES)
        val spaceMatches = spacesOf(spaces, householdId)
        if (action == "reminder.cancel") {
            val owner = prefs(context).getString(OWNER, null)
            // Targets every user's space for the household; when none exists and an owner is
            // bound, a space is created for the owner so the cancellation is remembered.
            var targets = spaceMatches
            if (targets.isEmpty() && owner != null) {
                targets = listOf(newSpace(owner, householdId).also {
                    spaces.put(spaceKey(owner, householdId), it)
                })
            }
            val applied = cancelIn(context, spaces, targets, control)
            if (applied) journal(context, action, householdId)
            return@synchronized applied
        }
        val owner = prefs(context).getString(OWNER, null)
        val ids = control.optJSONArray("notificationIds")
        // The owner space is created lazily, only when a FamilyControl callback actually needs
        // targets.
        val targets: () -> List<JSONObject> = {
            spaceMatches.ifEmpty {
                owner?.let {
                    val entry = newSpace(it, householdId)
                    spaces.put(spaceKey(it, householdId), entry)
                    listOf(entry)
                }.orEmpty()
            }
        }
        // Wires FamilyControl to this store: namespace access, committing bars and cleared
        // delegated items, cancelling alarms at or below the epoch ceiling, dismissing
        // notifications and their push journal records, barring sources, clearing household
        // journals and dropping receipt actions. FamilyControl.apply decides which of these run
        // for the action.
        val applied = FamilyControl(
            state = { namespace(context, it) },
            save = { household, state -> saveNamespace(context, household, state) },
            closePlans = { _, ceiling, barred ->
                if (barred) {
                    val now = System.currentTimeMillis()
                    targets().forEach { it.put("barred", now) }
                }
                spaceMatches.forEach { space -> clearDelegated(space, ceiling) }
                write(context, SPACES, spaces)
            },
            dropAlarms = { household, ceiling ->
                entriesOf(context) {
                    // Matches alarms by household for any user, with epoch at or below the
                    // ceiling.
                    it.optString("hh") == household && it.optLong("epoch") <= ceiling
                }.forEach { Alarms.cancel(context, it.optString("id")) }
            },
            dropListed = { household, ceiling, notificationIds ->
                val remember = PushControl.rememberDismissed(context, household, notificationIds)
                Notifier.dismiss(context, notificationIds, household, ceiling)
                PushControl.journal(context).update { journal ->
                    journal.removeAll { item ->
                        notificationIds.contains(item.optString("id")) &&
                            item.optString("householdId") == household &&
                            item.optLong("epoch") <= ceiling
                    }
                }
                remember
            },
            dropSources = { household, next -> barSources(context, spaces, targets(), household, next) },
            dropTexts = { household, ceiling ->
                Notifier.dismissHousehold(context, household, ceiling)
                val matches: (JSONObject) -> Boolean = {
                    it.optString("householdId") == household && it.optLong("epoch") <= ceiling
                }
                Alarms.dropJournal(context, matches)
                PushControl.journal(context).update { it.removeAll(matches) }
            },
            dropShown = { tag ->
                Shown.dropActions(context) {
                    // Shown action keys are compared by the text after the first ':'; a key
                    // without ':' is compared whole.
                    it.substringAfter(":") == tag
                }
            },
        ).apply(
            householdId,
            action,
            epoch,
            ids?.let { array -> (0 until array.length()).map(array::getString).toSet() }.orEmpty(),
            sourceLoss(control),
        )
        // Only applied commands are journaled.
        if (applied) journal(context, action, householdId)
        applied
    }

    /**
     * Writes one "planChanged" record through Alarms.log, timestamped with wall-clock time at the
     * moment of logging.
     */
    private fun journal(context: Context, action: String, householdId: String) {
        // В журнал попадают только тип, действие, дом и время.
        Alarms.log(
            context,
            "planChanged",
            JSONObject()
                .put("type", "plan")
                .put("action", action)
                .put("householdId", householdId)
                .put("at", System.currentTimeMillis()),
        )
    }
}
