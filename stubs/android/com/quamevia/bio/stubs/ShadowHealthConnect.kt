// Stand-in for the Health Connect system service under Robolectric, which these machines lack. Two
// shadows: one registers a HealthConnectManager without a binder, the other keeps its records in
// memory, so the androidx client's own platform path (HealthConnectClientUpsideDownImpl) runs as is.
package com.quamevia.bio.stubs

import android.app.SystemServiceRegistry
import android.content.Context
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.PageTokenWrapper
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Publishes the "healthconnect" service, which a device gets from its Health Connect module. */
@Implements(HealthServicesInitializer::class, minSdk = 34)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic
        @Implementation
        fun registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService(
                Context.HEALTHCONNECT_SERVICE,
                HealthConnectManager::class.java,
                SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { ctx ->
                    ReflectionHelpers.callConstructor(
                        HealthConnectManager::class.java,
                        ClassParameter.from(Context::class.java, ctx),
                        ClassParameter.from(IHealthConnectService::class.java, null)
                    )
                }
            )
        }
    }
}

/**
 * The service's side of inserting and reading: records live in [HostApplication.healthConnectRecords].
 * Like the platform, an insert gives each record a new id, the caller's package as its data origin and
 * the time of writing, and a read matches the record type, the data origins asked for (all when none)
 * and the record's start time (an instant record's time) within [start, end), sorted by that time and
 * cut into pages of the request's page size. An aggregate sums steps or total calories over a range.
 */
@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    @RealObject
    private lateinit var realManager: HealthConnectManager

    private val context: Context
        get() = ReflectionHelpers.getField<Context>(realManager, "mContext")

    private val store: MutableList<Record>
        get() = (context.applicationContext as? HostApplication)?.healthConnectRecords
            ?: error("Health Connect stand-in: the application is not HostApplication (robolectric.properties)")

    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>
    ) {
        val now = Instant.now().toEpochMilli()
        val stored = records.map { record ->
            val id = UUID.randomUUID().toString()
            record.metadata.id = id
            record.toRecordInternal()
                .setUuid(id)
                .setPackageName(context.packageName)
                .setLastModifiedTime(now)
                .toExternalRecord()
        }
        synchronized(store) { store.addAll(stored) }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
    ) {
        val filters = request as? ReadRecordsRequestUsingFilters<T>
            ?: throw UnsupportedOperationException("Health Connect stand-in reads by filters only")
        val range = filters.timeRangeFilter as? TimeInstantRangeFilter
            ?: throw UnsupportedOperationException("Health Connect stand-in reads Instant time ranges only")
        val origins = filters.dataOrigins.map { it.packageName }
        // A page token holds the direction and the start time and offset (among records starting
        // then) of the page's first record, as the platform's PageTokenWrapper encodes them.
        val token = PageTokenWrapper.from(filters.pageToken, filters.isAscending)
        val sorted = synchronized(store) { store.toList() }
            .filter { request.recordType.isInstance(it) }
            .filter { origins.isEmpty() || it.metadata.dataOrigin.packageName in origins }
            .filter { range.startTime?.let { s -> startOf(it) >= s.toEpochMilli() } ?: true }
            .filter { range.endTime?.let { e -> startOf(it) < e.toEpochMilli() } ?: true }
            .sortedBy { startOf(it) }
            .let { if (token.isAscending) it else it.reversed() }
        val rest = when {
            !token.isTimestampSet -> sorted
            token.isAscending -> sorted.filter { startOf(it) >= token.timeMillis() }.drop(token.offset())
            else -> sorted.filter { startOf(it) <= token.timeMillis() }.drop(token.offset())
        }
        val page = rest.take(filters.pageSize).map { request.recordType.cast(it) }
        val next = rest.getOrNull(page.size)?.let { first ->
            val time = startOf(first)
            val offset = sorted.indexOf(first) - sorted.indexOfFirst { startOf(it) == time }
            PageTokenWrapper.of(token.isAscending, time, offset).encode()
        } ?: -1L
        executor.execute { callback.onResult(ReadRecordsResponse(page, next)) }
    }

    /**
     * Like the platform's priority list, the data origin that wrote first ranks first: where records of
     * several origins overlap, only the highest-ranked one counts. A record adds the share of its value
     * that falls in the range and in the time its origin counts, by duration.
     */
    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>
    ) {
        val range = request.timeRangeFilter as? TimeInstantRangeFilter
            ?: throw UnsupportedOperationException("Health Connect stand-in aggregates Instant time ranges only")
        val from = range.startTime?.toEpochMilli() ?: Long.MIN_VALUE
        val to = range.endTime?.toEpochMilli() ?: Long.MAX_VALUE
        val origins = request.dataOriginsFilters.map { it.packageName }
        val all = synchronized(store) { store.toList() }
        val rank = all.map { it.metadata.dataOrigin.packageName }.distinct()
        val results = request.aggregationTypes.mapNotNull { type ->
            val value: (Record) -> Double? = when (type) {
                StepsRecord.STEPS_COUNT_TOTAL -> { r -> (r as? StepsRecord)?.count?.toDouble() }
                TotalCaloriesBurnedRecord.ENERGY_TOTAL -> { r -> (r as? TotalCaloriesBurnedRecord)?.energy?.inCalories }
                else -> throw UnsupportedOperationException("Health Connect stand-in sums steps and total calories only")
            }
            val records = all.filter { value(it) != null }.map { it as IntervalRecord }
                .filter { origins.isEmpty() || it.metadata.dataOrigin.packageName in origins }
                .filter { startOf(it) < to && endOf(it) > from }
            if (records.isEmpty()) return@mapNotNull null
            val cuts = (records.flatMap { listOf(startOf(it), endOf(it)) } + from + to)
                .filter { it in from..to }.distinct().sorted()
            var sum = 0.0
            val counted = mutableSetOf<String>()
            for ((a, b) in cuts.zipWithNext()) {
                val covering = records.filter { startOf(it) <= a && endOf(it) >= b }
                val top = covering.minByOrNull { rank.indexOf(it.metadata.dataOrigin.packageName) } ?: continue
                val origin = top.metadata.dataOrigin.packageName
                counted += origin
                covering.filter { it.metadata.dataOrigin.packageName == origin }
                    .forEach { sum += value(it)!! * (b - a) / (endOf(it) - startOf(it)) }
            }
            val total: Any = if (type == StepsRecord.STEPS_COUNT_TOTAL) Math.round(sum) else Energy.fromCalories(sum)
            type.aggregationTypeIdentifier to AggregateResult(total).setDataOrigins(counted.toList())
        }.toMap<Int, AggregateResult<*>>()
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    private fun endOf(record: IntervalRecord): Long = record.endTime.toEpochMilli()

    /** The start time in epoch milliseconds: records and filters reach the service in milliseconds. */
    private fun startOf(record: Record): Long = when (record) {
        is InstantRecord -> record.time.toEpochMilli()
        is IntervalRecord -> record.startTime.toEpochMilli()
        else -> error("Health Connect stand-in: no time on ${record.javaClass.name}")
    }
}
