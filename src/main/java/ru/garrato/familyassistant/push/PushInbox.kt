/*
 * Routes inbound frames by event name: control and plan frames pass a shape check and go to
 * PlanStore, while push frames are screened before being shown as notifications. Push frames are
 * checked for freshness, dismissal, namespace admission, expiry and cancellation. A dedupe
 * generation is derived for each one, and it is shown through a ShownJournal claim when a once-key
 * exists. Every push frame is logged and stamped into push state. A returned delivery id lets the
 * caller acknowledge the frame; null leaves it unacknowledged.
 */
package ru.garrato.familyassistant.push

import android.content.Context
import org.json.JSONObject
import ru.garrato.familyassistant.alarms.PlanStore
import ru.garrato.familyassistant.notify.Channels
import ru.garrato.familyassistant.notify.Notifier
import ru.garrato.familyassistant.notify.Shown
import ru.garrato.familyassistant.notify.ShownActions
import ru.garrato.familyassistant.notify.ShownJournal
import ru.garrato.familyassistant.util.JsonList

/**
 * Applies inbound push frames: control and plan frames go to the plan store,
 * push frames are shown as notifications.
 */
object PushInbox {
    const val EVENT_PUSH = "push"
    const val EVENT_CONTROL = "control"
    const val EVENT_PLAN = "plan"

    /**
     * Control frames with any other action fail validation and are never applied.
     */
    private val CONTROL_ACTIONS = setOf("reminder.cancel", "plan.invalidate", "namespace.revoke")

    /** Validates and applies a frame; returns its delivery id once applied, or null. */
    fun accept(
        context: Context, event: String, frameId: String?, frame: JSONObject,
        channel: String, transport: JSONObject? = null,
    ): String? =
        when (event) {
            // Control and plan frames yield a delivery id only when both the shape check and the
            // store update succeed; a frame without deliveryId yields null even when applied.
            EVENT_CONTROL -> if (validControl(frame) && PlanStore.applyControl(context, frame)) deliveryId(frame) else null
            EVENT_PLAN -> if (validPlan(frame) && PlanStore.applyPlan(context, frame)) deliveryId(frame) else null
            // The whole push path, from the seen check to remembering the generation, runs under
            // JsonList.LOCK, so two copies of one generation cannot both pass as fresh through
            // this method.
            EVENT_PUSH -> synchronized(JsonList.LOCK) { content(context, frame, frameId, channel, transport) }
            else -> null
        }

    private fun validControl(obj: JSONObject): Boolean =
        obj.optString("type") == "control" &&
            obj.optString("action") in CONTROL_ACTIONS &&
            obj.optString("householdId").isNotEmpty() && obj.has("namespaceEpoch")

    private fun validPlan(obj: JSONObject): Boolean =
        obj.optString("type") == "reminder.plan" &&
            obj.optString("householdId").isNotEmpty() && obj.has("namespaceEpoch") &&
            obj.has("planVersion") && obj.optJSONArray("items") != null

    private fun deliveryId(obj: JSONObject): String? = obj.optString("deliveryId", "").ifEmpty { null }

    private fun content(
        context: Context, msg: JSONObject, frameId: String?,
        channel: String, transport: JSONObject?,
    ): String? {
        // Falls back to the frame id, then to an empty string; with an empty id, no fireAt and no
        // actions the generation is empty and the frame counts as a duplicate.
        val msgId = msg.optString("id", frameId ?: "")
        val now = System.currentTimeMillis()
        // org.json can return the text "null" for a JSON null, so that text is treated like an
        // absent household.
        val householdId = msg.optString("householdId").takeIf { it.isNotEmpty() && it != "null" }
        val epoch = if (msg.has("namespaceEpoch")) msg.optLong("namespaceEpoch") else null
        val fireAt = msg.optLong("fireAt", 0L)
        val expiresAt = msg.optLong("expiresAt", 0L)
        val actions = actionsOf(msg)
        // Example: id "a", fireAt 100 and revision "r2" give "a@100@r2" with actions and "a@100"
        // without; with fireAt 0 and no actions the key is just "a".
        val generation = generation(msgId, fireAt, msg.optString("revision"), actions)
        val fresh = generation.isNotEmpty() && !PushControl.isSeen(context, generation)
        val dismissed = PushControl.isDismissed(context, householdId, msgId)
        // A zero or negative expiresAt means no expiry, and a zero or negative fireAt skips the
        // cancellation lookup.
        val admitted =
            !dismissed &&
                PlanStore.admit(context, householdId, epoch) &&
                (expiresAt <= 0L || expiresAt > now) &&
                (fireAt <= 0L ||
                    !PlanStore.isCancelled(context, householdId, msgId, msg.optString("revision"), fireAt))

        val outcome =
            if (fresh && admitted) {
                show(context, msgId, fireAt, actions, msg, householdId, epoch, now)
            } else {
                null
            }
        val shown = outcome == Shown.Outcome.SHOWN || outcome == Shown.Outcome.UNSAVED
        val remembered =
            rememberContent(fresh, outcome) {
                PushControl.remember(context, generation, expiresAt)
            }

        val logEntry = JSONObject()
            .put("type", if (fresh) "received" else "duplicate")
            .put("id", msgId)
            .put("title", if (dismissed) "" else msg.optString("title"))
            .put("householdId", householdId ?: "")
            .put("epoch", epoch ?: 0L)
            .put("sentAt", msg.optLong("sentAt"))
            .put("receivedAt", now)
            .put("shown", shown)
            .put("channel", channel)
        if (dismissed) logEntry.put("dismissed", true)
        if (actions.isNotEmpty()) logEntry.put("actions", actions.size)
        outcome?.let { logEntry.put("outcome", it.name.lowercase()) }
        // Transport fields are copied last, so one with the same name as a log field overwrites
        // it.
        transport?.let { t -> t.keys()?.forEach { k -> logEntry.put(k, t.get(k)) } }
        PushControl.log(context, logEntry)
        PushControl.updateState {
            put("lastEventAt", now).put("lastEventId", msgId)
        }
        // Null here covers UNSAVED outcomes and failed remembers, leaving those frames
        // unacknowledged.
        return if (remembered) deliveryId(msg) else null
    }

    /**
     * Remembers a fresh generation unless the outcome is [Shown.Outcome.UNSAVED];
     * true when the frame may be acknowledged.
     */
    internal fun rememberContent(
        fresh: Boolean,
        outcome: Shown.Outcome?,
        remember: () -> Boolean,
    ): Boolean = outcome != Shown.Outcome.UNSAVED && (!fresh || remember())

    /**
     * Dedupe key: the id, plus fireAt when set, plus the revision when the
     * message carries actions.
     */
    internal fun generation(id: String, fireAt: Long, revision: String, actions: List<String>): String =
        if (actions.isNotEmpty()) "$id@$fireAt@$revision" else if (fireAt > 0) "$id@$fireAt" else id

    /**
     * Actions with a known user and household are journaled per audience;
     * other content with a fireAt is journaled by occurrence; anything else
     * has no once-key and yields null.
     */
    internal fun showOnce(
        journal: ShownJournal,
        id: String,
        fireAt: Long,
        actions: List<String>,
        userId: String?,
        householdId: String?,
        now: Long,
        post: () -> Boolean,
    ): Shown.Outcome? =
        when {
            // Actions without a user or household fall through to the occurrence branch when
            // fireAt is set, and otherwise to null.
            actions.isNotEmpty() && !userId.isNullOrEmpty() && !householdId.isNullOrEmpty() ->
                journal.onceActions(id, fireAt, userId, householdId, actions, now, post)
            fireAt > 0 -> journal.once(id, fireAt, now, post)
            else -> null
        }

    private fun actionsOf(msg: JSONObject): List<String> {
        val array = msg.optJSONArray("actions") ?: return emptyList()
        // Non-string array entries become null before ShownActions.parse sees them.
        return ShownActions.parse((0 until array.length()).map { array.opt(it) as? String })
    }

    private fun show(
        context: Context, msgId: String, fireAt: Long, actions: List<String>, msg: JSONObject,
        householdId: String?, epoch: Long?, now: Long,
    ): Shown.Outcome {
        val group = msg.optString("group", "")
        fun note(quiet: Boolean) = Notifier.Note(
            msgId,
            if (group.isNotEmpty()) "group:$group" else msgId,
            Channels.forKind(msg.optString("kind")),
            msg.optString("title", "Семейный ассистент"),
            msg.optString("body"),
            msg.optJSONObject("target")?.toString() ?: "{}",
            householdId, epoch ?: 0L, now, quiet,
        )
        // The owner is the session's user, falling back to the plan owner.
        val lease = NativeSession.current(context)
        val owner = lease?.identity?.userId ?: PlanStore.owner(context)
        val outcome =
            Shown.withJournal(context) { shown ->
                showOnce(shown, msgId, fireAt, actions, owner, householdId, now) {
                    Notifier.post(context, note(quiet = false))
                }
            }
        // A non-null outcome means a once-key existed and the journal decided the post; only null
        // falls through to a direct post.
        if (outcome != null) return outcome
        // Content without a once-key is posted directly, without a journal claim.
        val quiet = group.isNotEmpty() && !Shown.alertNow(context, group)
        return if (Notifier.post(context, note(quiet))) Shown.Outcome.SHOWN else Shown.Outcome.NOT_SHOWN
    }
}
