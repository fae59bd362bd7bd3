/*
 * Reads a fixed set of Health Connect record types, builds one ingest payload, sends it to the
 * server and records the outcome in PrefsStore. REQUIRED_PERMISSIONS is the set to request from
 * the user, and isAvailable and hasAllPermissions let callers check the SDK and that set before
 * syncing. syncNow fetches the granted permissions once. Each record block then runs only when its
 * own read permission is present, and otherwise leaves its value null or its list empty. The
 * payload goes to ApiClient, and the result decides which PrefsStore fields are written:
 * lastSyncStatus on every outcome, but lastSyncAt and lastSyncSummary only on success.
 */
package com.quamevia.bio.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.quamevia.bio.data.ApiClient
import com.quamevia.bio.data.HealthConnectExerciseDto
import com.quamevia.bio.data.HealthConnectIngestPayload
import com.quamevia.bio.data.PrefsStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Координатор выгрузки данных из **Health Connect** на сервер.
 */
object HealthConnectSync {

    /** Набор типов записей, которые мы реально используем. */
    val REQUIRED_PERMISSIONS: Set<String> = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        HealthPermission.getReadPermission(RespiratoryRateRecord::class),
        HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        // Background-чтение.
        "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    )

    /** @return true если Health Connect доступен на устройстве. */
    fun isAvailable(context: Context): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /** @return true если пользователь дал все запрашиваемые разрешения. */
    suspend fun hasAllPermissions(context: Context): Boolean {
        // The client is only obtained once the SDK reports it is available; otherwise the answer
        // is simply false.
        if (!isAvailable(context)) return false
        val client = HealthConnectClient.getOrCreate(context)
        val granted = client.permissionController.getGrantedPermissions()
        // This is true only if every entry is granted, including the background-read permission,
        // so missing background access alone makes it false.
        return granted.containsAll(REQUIRED_PERMISSIONS)
    }

    /**
     * Основной метод: читает последние данные из Health Connect, собирает
     * [HealthConnectIngestPayload] и шлёт на сервер. Возвращает человеко-
     * читаемую строку для UI, либо исключение.
     */
    suspend fun syncNow(context: Context): Result<String> {
        val prefs = PrefsStore(context)
        // An unavailable SDK fails before any read, leaving lastSyncAt and lastSyncSummary
        // unchanged.
        if (!isAvailable(context)) {
            prefs.lastSyncStatus = "Health Connect не установлен"
            return Result.failure(IllegalStateException("Health Connect SDK unavailable"))
        }

        val client = HealthConnectClient.getOrCreate(context)
        // Permissions are fetched once, so a type granted or revoked mid-sync is judged by this
        // snapshot.
        val granted = client.permissionController.getGrantedPermissions()
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // Midnight in the device's zone, so the "today" windows for heart rate, steps and calories
        // start there; a sync at 09:30 covers 9.5 hours.
        val todayStart = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        // The look-back window shared by the latest-value reads and sleep; a sync at 08:00 reaches
        // back to 20:00 two calendar days earlier, which takes in the previous night.
        val sleepStart = now.minus(Duration.ofHours(36))
        val exercisesStart = now.minus(Duration.ofDays(7))

        // ---------- Heart rate samples (сегодняшний день) ----------
        val hrSamples = mutableListOf<List<Int>>()
        if (HealthPermission.getReadPermission(HeartRateRecord::class) in granted) {
            // A day of records can fill more than one page, so every page is read.
            val hrRecords = mutableListOf<HeartRateRecord>()
            // A null token requests the first page, and the loop stops when a response carries no
            // next token.
            var pageToken: String? = null
            do {
                val req = ReadRecordsRequest(
                    pageToken = pageToken,
                    recordType = HeartRateRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(todayStart, now)
                )
                val resp = client.readRecords(req)
                hrRecords += resp.records
                pageToken = resp.pageToken
            } while (pageToken != null)
            // При более чем 360 точках берём каждую вторую.
            val all = hrRecords.flatMap { it.samples }.sortedBy { it.time }
            // With more than 360 samples, every second index is kept, so 500 samples give indices
            // 0, 2 through 498, or 250 points. 800 samples still yield 400, so 360 is a threshold,
            // not a cap.
            val step = if (all.size > 360) 2 else 1
            for (i in all.indices step step) {
                val s = all[i]
                val ldt = s.time.atZone(zone)
                // Minute of the day in the local zone, from 0 to 1439; a sample at 14:05 becomes
                // 845. Each entry is a [minute, bpm] pair with bpm truncated to Int.
                val m = ldt.hour * 60 + ldt.minute
                hrSamples.add(listOf(m, s.beatsPerMinute.toInt()))
            }
        }

        // ---------- Resting HR (последний за 36 часов) ----------
        var restingHr: Int? = null
        if (HealthPermission.getReadPermission(RestingHeartRateRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = RestingHeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(sleepStart, now)
            )
            val resp = client.readRecords(req)
            // The newest record in the 36-hour window wins; with no records the value stays null.
            restingHr = resp.records.maxByOrNull { it.time }?.beatsPerMinute?.toInt()
        }

        // ---------- HRV RMSSD (последний) ----------
        var hrvRmssd: Double? = null
        if (HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = HeartRateVariabilityRmssdRecord::class,
                timeRangeFilter = TimeRangeFilter.between(sleepStart, now)
            )
            val resp = client.readRecords(req)
            // Latest RMSSD value in milliseconds, picked the same way as resting heart rate.
            hrvRmssd = resp.records.maxByOrNull { it.time }?.heartRateVariabilityMillis
        }

        // ---------- Сон (последняя сессия) ----------
        var sleepTotalMin: Long? = null
        var sleepDeepMin: Long? = null
        var sleepRemMin: Long? = null
        var sleepLightMin: Long? = null
        var sleepAwakeMin: Long? = null
        var sleepStartIso: String? = null
        var sleepEndIso: String? = null
        if (HealthPermission.getReadPermission(SleepSessionRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(sleepStart, now)
            )
            val resp = client.readRecords(req)
            // Only the session that ended last is used, so a nap ending after the night's sleep
            // replaces it.
            val session = resp.records.maxByOrNull { it.endTime }
            if (session != null) {
                sleepStartIso = session.startTime.toString()
                sleepEndIso = session.endTime.toString()
                var deep = 0L; var rem = 0L; var light = 0L; var awake = 0L
                for (stage in session.stages) {
                    // toMinutes truncates, so an 89-second stage adds 1 minute and stages under a
                    // minute add nothing.
                    val d = Duration.between(stage.startTime, stage.endTime).toMinutes()
                    when (stage.stage) {
                        SleepSessionRecord.STAGE_TYPE_DEEP -> deep += d
                        SleepSessionRecord.STAGE_TYPE_REM -> rem += d
                        SleepSessionRecord.STAGE_TYPE_LIGHT -> light += d
                        // Both awake and out-of-bed time go into the awake bucket; any other stage
                        // type is ignored.
                        SleepSessionRecord.STAGE_TYPE_AWAKE,
                        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> awake += d
                    }
                }
                // The gross session length includes awake time.
                val gross = Duration.between(session.startTime, session.endTime).toMinutes()
                // Total is deep plus REM plus light; if those sum to zero, it falls back to the
                // gross length. A 23:00–07:00 session with no stages gives 480.
                val total = if (deep + rem + light > 0) deep + rem + light else gross
                sleepTotalMin = total
                // Zero buckets become null so that absent stage data is not reported as zero
                // minutes.
                sleepDeepMin = deep.takeIf { it > 0 }
                sleepRemMin = rem.takeIf { it > 0 }
                sleepLightMin = light.takeIf { it > 0 }
                sleepAwakeMin = awake.takeIf { it > 0 }
            }
        }

        // ---------- Шаги (сумма за сегодня) ----------
        var totalSteps: Long? = null
        if (HealthPermission.getReadPermission(StepsRecord::class) in granted) {
            // Health Connect's aggregate counts overlapping sources once and covers every record.
            val req = AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(todayStart, now)
            )
            // The aggregate lookup yields a nullable count; a null is sent as-is and shown as 0
            // only in the summary.
            totalSteps = client.aggregate(req)[StepsRecord.COUNT_TOTAL]
        }

        // ---------- SpO2 (последний) ----------
        var spo2: Int? = null
        if (HealthPermission.getReadPermission(OxygenSaturationRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = TimeRangeFilter.between(sleepStart, now)
            )
            val resp = client.readRecords(req)
            // The percentage runs from 0 to 100 and is truncated, so 97.6 becomes 97.
            spo2 = resp.records.maxByOrNull { it.time }?.percentage?.value?.toInt()
        }

        // ---------- Респираторный ритм (последний) ----------
        var respRate: Double? = null
        if (HealthPermission.getReadPermission(RespiratoryRateRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = RespiratoryRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(sleepStart, now)
            )
            val resp = client.readRecords(req)
            // Latest breaths-per-minute reading as a Double, or null if none fell in the window.
            respRate = resp.records.maxByOrNull { it.time }?.rate
        }

        // ---------- Калории сегодня ----------
        var calories: Int? = null
        if (HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class) in granted) {
            // Aggregated like steps, so overlapping sources are counted once.
            val req = AggregateRequest(
                metrics = setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(todayStart, now)
            )
            // Kilocalories are truncated once at the end; no records leave the field null.
            calories = client.aggregate(req)[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories?.toInt()
        }

        // ---------- Вес (последний) ----------
        var weightKg: Double? = null
        // Weight uses a wider 14-day window than the other latest-value reads.
        if (HealthPermission.getReadPermission(WeightRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = WeightRecord::class,
                timeRangeFilter = TimeRangeFilter.between(now.minus(Duration.ofDays(14)), now)
            )
            val resp = client.readRecords(req)
            weightKg = resp.records.maxByOrNull { it.time }?.weight?.inKilograms
        }

        // ---------- Тренировки (последние 7 дней) ----------
        val exercises = mutableListOf<HealthConnectExerciseDto>()
        if (HealthPermission.getReadPermission(ExerciseSessionRecord::class) in granted) {
            val req = ReadRecordsRequest(
                recordType = ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(exercisesStart, now)
            )
            val resp = client.readRecords(req)
            for (ex in resp.records) {
                // Whole seconds between start and end; fractions are dropped.
                val dur = Duration.between(ex.startTime, ex.endTime).seconds
                // The record's metadata id goes out as external_id, so every sync resends the same
                // ids for sessions still inside the 7-day window. An untitled session gets a title
                // built from its numeric exercise type.
                exercises.add(
                    HealthConnectExerciseDto(
                        external_id = ex.metadata.id,
                        started_at = ex.startTime.toString(),
                        ended_at = ex.endTime.toString(),
                        type = ex.exerciseType.toString(),
                        title = ex.title ?: "Тренировка (${ex.exerciseType})",
                        duration_sec = dur
                    )
                )
            }
        }

        // Types without permission or without data arrive as null fields, or as empty lists for
        // heart rate samples and exercises.
        val payload = HealthConnectIngestPayload(
            synced_at = now.toString(),
            hr_samples = hrSamples,
            resting_hr = restingHr,
            hrv_rmssd = hrvRmssd,
            resp_rate = respRate,
            steps = totalSteps,
            sleep_total_min = sleepTotalMin,
            sleep_deep_min = sleepDeepMin,
            sleep_rem_min = sleepRemMin,
            sleep_light_min = sleepLightMin,
            sleep_awake_min = sleepAwakeMin,
            sleep_start_iso = sleepStartIso,
            sleep_end_iso = sleepEndIso,
            spo2 = spo2,
            calories = calories,
            weight_kg = weightKg,
            exercises = exercises
        )

        // The server address is read from prefs at send time.
        val r = ApiClient.ingestHealthConnect(prefs.serverUrl, payload)
        // The map body runs only on success and builds the summary from counts, with 0 standing in
        // for null steps or sleep. On failure the also block stores only the exception message in
        // lastSyncStatus, so the earlier time and summary remain.
        return r.map { resp ->
            val msg = "HR=${hrSamples.size} · Шаги=${totalSteps ?: 0} · " +
                "Сон=${sleepTotalMin ?: 0}м · Трен=${exercises.size}"
            // The stored time is the instant captured at the start of syncNow, not the moment the
            // upload finished.
            prefs.lastSyncAt = now.toString()
            prefs.lastSyncStatus = "OK"
            prefs.lastSyncSummary = msg
            msg
        }.also { res ->
            res.exceptionOrNull()?.let { ex ->
                prefs.lastSyncStatus = "Ошибка: ${ex.message}"
            }
        }
    }
}
