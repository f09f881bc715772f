/*
 * Pure rules over a household's namespace epochs (grant, tombstone, invalidated, localEpoch), plan
 * order, source bars and the pending-list size; PlanStore, FamilyControl and Alarms apply them.
 */
package ru.garrato.familyassistant.alarms

object PlanRules {
    private fun max(a: Long?, b: Long): Long = if (a == null || b > a) b else a

    private fun maxOrNull(a: Long?, b: Long?): Long? = if (b == null) a else max(a, b)

    /** n записей помещаются в предел. */
    fun fits(n: Int, limit: Int): Boolean = n <= limit

    /** Эпоха отозвана: не выше tombstone. */
    fun revoked(state: NamespaceState, epoch: Long): Boolean =
        state.tombstone != null && epoch <= state.tombstone

    /** Эпоха не отозвана и выше границы инвалидации. */
    fun admitted(state: NamespaceState, epoch: Long): Boolean =
        !revoked(state, epoch) && (state.invalidated == null || epoch > state.invalidated)

    fun grant(state: NamespaceState, epoch: Long): NamespaceState =
        state.copy(grant = max(state.grant, epoch))

    /** Выдача эпохи по запросу устройства: двигает и grant, и localEpoch. */
    fun pullGrant(state: NamespaceState, epoch: Long): NamespaceState =
        state.copy(grant = max(state.grant, epoch), localEpoch = max(state.localEpoch, epoch))

    fun invalidate(state: NamespaceState, epoch: Long): NamespaceState =
        state.copy(invalidated = max(state.invalidated, epoch))

    fun revoke(state: NamespaceState, epoch: Long): NamespaceState =
        state.copy(tombstone = max(state.tombstone, epoch))

    /** Команда с epoch покрывает выданный грант (или гранта нет). */
    fun coversGrant(state: NamespaceState, epoch: Long): Boolean =
        state.grant == null || epoch >= state.grant

    /** (epoch, version) строго старше сохранённого плана. */
    fun olderPlan(storedEpoch: Long, storedVersion: Long, epoch: Long, version: Long): Boolean =
        epoch < storedEpoch || (epoch == storedEpoch && version < storedVersion)

    /** Запись без sourceKeys не снимается; иначе — барьер по её ключу на версии не ниже basedOn. */
    internal fun sourceBarred(sourceKeys: Set<String>?, basedOn: Long, bars: List<SourceBar>): Boolean =
        sourceKeys != null && bars.any { it.key in sourceKeys && basedOn <= it.version }

    /** Границы (tombstone, invalidated) из floor и current, по максимуму; null, если границ нет. */
    fun retained(floor: NamespaceState?, current: NamespaceState): NamespaceState? {
        val tombstone = maxOrNull(floor?.tombstone, current.tombstone)
        val invalidated = maxOrNull(floor?.invalidated, current.invalidated)
        if (tombstone == null && invalidated == null) return null
        return NamespaceState(null, tombstone, invalidated, null)
    }

    /** Инвентарь подтверждает запись: та же ревизия и время, и его эпоха допущена. */
    private fun confirms(
        currentLease: NamespaceState,
        inventoryEpoch: Long,
        entryRevision: String,
        entryAt: Long,
        observedRevision: String?,
        observedAt: Long?,
    ) = observedRevision == entryRevision && observedAt == entryAt && admitted(currentLease, inventoryEpoch)

    fun confirmedEpoch(
        currentLease: NamespaceState,
        entryEpoch: Long,
        inventoryEpoch: Long,
        entryRevision: String,
        entryAt: Long,
        observedRevision: String?,
        observedAt: Long?,
    ): Long =
        if (confirms(currentLease, inventoryEpoch, entryRevision, entryAt, observedRevision, observedAt)) inventoryEpoch
        else entryEpoch

    fun confirmedBasedOn(
        currentLease: NamespaceState,
        entryBasedOn: Long,
        inventoryEpoch: Long,
        inventoryBasedOn: Long,
        entryRevision: String,
        entryAt: Long,
        observedRevision: String?,
        observedAt: Long?,
    ): Long =
        if (confirms(currentLease, inventoryEpoch, entryRevision, entryAt, observedRevision, observedAt)) inventoryBasedOn
        else entryBasedOn
}
