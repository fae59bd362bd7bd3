/*
 * Builds a fully populated overview response from fixed sample values, with every date anchored to
 * the current local day. Only two series are computed: a 28-day training-load (PMC) series and an
 * every-other-day weight series, both produced in one loop. Everything else is literal, except
 * that the PMC summary and the CTL healthspan lever read the last computed point. The numbers are
 * the same on every call, while the dates and timestamps move with the day. Each call builds new
 * lists.
 */
package com.quamevia.bio.ui

import com.quamevia.bio.data.BedtimeTargetsDto
import com.quamevia.bio.data.CoachStepDto
import com.quamevia.bio.data.HealthMonitorDto
import com.quamevia.bio.data.HealthspanDto
import com.quamevia.bio.data.HealthspanLeverDto
import com.quamevia.bio.data.JournalEntryDto
import com.quamevia.bio.data.JournalImpactDto
import com.quamevia.bio.data.LatestTelemetryDto
import com.quamevia.bio.data.OverviewResponseDto
import com.quamevia.bio.data.PmcDto
import com.quamevia.bio.data.PmcPointDto
import com.quamevia.bio.data.RathleffDto
import com.quamevia.bio.data.RecoveryDto
import com.quamevia.bio.data.RecoveryFactorDto
import com.quamevia.bio.data.RunCoachDto
import com.quamevia.bio.data.RunCoachSessionDto
import com.quamevia.bio.data.SleepCoachDto
import com.quamevia.bio.data.SleepStagesDto
import com.quamevia.bio.data.StrainDto
import com.quamevia.bio.data.StrainZonesDto
import com.quamevia.bio.data.StressMonitorDto
import com.quamevia.bio.data.SyncStatusDto
import com.quamevia.bio.data.VdotDto
import com.quamevia.bio.data.VdotPacesDto
import com.quamevia.bio.data.VitalDto
import com.quamevia.bio.data.WeightEnergyDto
import com.quamevia.bio.data.WeightPointDto
import com.quamevia.bio.data.WhoopDto
import com.quamevia.bio.data.WorkoutItemDto
import java.time.LocalDate

/**
 * Nothing is cached, so each call repeats the 28-step loop and allocates a new DTO tree.
 */
fun buildDemoOverview(): OverviewResponseDto {
    // Uses the system clock and default zone. Timestamps below glue this local date to fixed clock
    // times with a Z suffix.
    val today = LocalDate.now()
    // Filled from oldest to newest because the loop counts down, so pmc.last() is always today's
    // point.
    val pmc = ArrayList<PmcPointDto>()
    // Receives exactly 14 points, one for each even i from 26 down to 0.
    val w = ArrayList<WeightPointDto>()
    // These seed values carry over between iterations, so each point depends on every earlier one
    // and on the loop order.
    var ctl = 29.0
    var atl = 27.0
    // i is the number of days before today: 27 is the oldest day and 0 is today.
    for (i in 27 downTo 0) {
        val d = today.minusDays(i.toLong())
        // Every fourth day, today included, gets a fixed low load of 36. Other days get a value
        // from 86 to 137; for example, i=27 gives 513 % 52 = 45, so the load is 131.
        val load = if (i % 4 == 0) 36.0 else (86 + ((i * 19) % 52)).toDouble()
        // Экспоненциальные средние нагрузки: CTL за 42 дня, ATL за 7 дней
        ctl += (load - ctl) / 42.0
        // ATL moves six times faster than CTL. At i=27, CTL becomes 29 + 102/42 ≈ 31.43 and ATL
        // becomes 27 + 104/7 ≈ 41.86.
        atl += (load - atl) / 7.0
        // Multiplying by ten and converting to Int truncates toward zero rather than rounding, so
        // 31.43 becomes 31.4 and 41.86 becomes 41.8.
        val ctlRounded = (ctl * 10).toInt() / 10.0
        val atlRounded = (atl * 10).toInt() / 10.0
        // TSB is truncated from the unrounded difference, so it can differ by 0.1 from ctlRounded
        // minus atlRounded. At i=27, −10.43 becomes −10.4. Dates are ISO strings in yyyy-MM-dd
        // form.
        pmc.add(PmcPointDto(d.toString(), load, ctlRounded, atlRounded, ((ctl - atl) * 10).toInt() / 10.0))
        if (i % 2 == 0) {
            // The trend falls by 0.11 per day. The first sampled day (i=26) gives 81.29, and its
            // offset of +0.18 makes 81.47, stored as kg 81.4 with ma3 81.2. The ma3 field holds
            // the truncated trend itself. Today's ma3 of 78.4 matches the literal currentWeightKg.
            val trend = 81.4 - (27 - i) * 0.11
            // Offset (i%3−1)*0.18 cycles −0.18, 0, +0.18; today gives 78.25 → 78.2 raw and 78.4
            // ma3.
            w.add(
                WeightPointDto(
                    date = d.toString(),
                    kg = ((trend + (i % 3 - 1) * 0.18) * 10).toInt() / 10.0,
                    ma3 = (trend * 10).toInt() / 10.0,
                ),
            )
        }
    }
    // The first three sleep stage values sum to 458, equal to actualMin; the CTL lever text
    // reuses the last PMC point.
    return OverviewResponseDto(
        ok = true,
        latestTelemetry = LatestTelemetryDto(
            received_at = "${today}T09:40:00Z",
            device_name = "Демо 30д · GTR 4 New",
            hr_last = 62,
            hr_resting = 54,
            steps = 9420,
            spo2 = 98,
            source = "demo_preview",
        ),
        workouts = listOf(
            WorkoutItemDto(1, "${today}T07:20:00Z", "run", "Аэробный бег Z2", 2160, 138, 4800.0),
            WorkoutItemDto(2, "${today.minusDays(1)}T18:10:00Z", "walk_z2", "Ходьба Z2 (жиросжигание)", 2400, 121, 3600.0),
            WorkoutItemDto(3, "${today.minusDays(2)}T19:00:00Z", "strength", "Силовая низ + кор", 2700, 118, null),
        ),
        whoop = WhoopDto(
            recovery = RecoveryDto(
                84,
                "high",
                "green",
                54,
                68.0,
                76,
                "rmssd",
                57,
                listOf(
                    RecoveryFactorDto("HRV (lnRMSSD)", "68.0 мс (+11% к базе)", 9),
                    RecoveryFactorDto("Пульс покоя", "54 уд/м (база 57)", 5),
                    RecoveryFactorDto("Сон", "97% плана (7ч 38м)", 4),
                ),
                "Зелёная зона — организм готов к темповой или интервальной работе.",
            ),
            strain = StrainDto(
                score = 13.8,
                trimp = 176.2,
                muscularLoad = 26.5,
                totalLoad = 202.7,
                zonesMin = StrainZonesDto(44, 38, 19, 12, 4),
                targetStrainRange = listOf(13.0, 17.5),
            ),
            pmc = PmcDto(
                ctl = pmc.last().ctl,
                atl = pmc.last().atl,
                tsb = pmc.last().tsb,
                acwr = 1.14,
                acwrZone = "sweet_spot",
                series = pmc,
            ),
            sleepCoach = SleepCoachDto(
                actualMin = 458,
                sleepNeedMin = 472,
                sleepDebtMin = 24,
                sleepPerformancePct = 97,
                efficiencyPct = 94,
                consistencyPct = 89,
                socialJetlagMin = 28,
                stages = SleepStagesDto(88, 104, 266, 26),
                recommendedBedtime = "23:18",
                bedtimeTargets = BedtimeTargetsDto("23:18", "00:28", "01:39"),
            ),
            healthMonitor = HealthMonitorDto(
                vitals = listOf(
                    VitalDto("Пульс покоя", 54.0, "уд/м", "52–61", "normal"),
                    VitalDto("HRV RMSSD", 68.0, "мс", "51–74", "normal"),
                    VitalDto("ЧДД во сне", 14.2, "/мин", "12–20", "normal"),
                    VitalDto("SpO2", 98.0, "%", "94–100", "normal"),
                    VitalDto("Дневной стресс", 24.0, "/100", "0–65", "normal"),
                ),
            ),
            stressMonitor = StressMonitorDto(
                current = 0.72,
                zone = "low",
                timeline = listOf(0.4, 0.5, 0.8, 1.4, 1.9, 1.2, 0.9, 0.7, 0.6, 0.72),
            ),
            healthspan = HealthspanDto(
                chronoAge = 32,
                bioAge = 28.9,
                deltaYears = -3.1,
                paceOfAging = 0.75,
                levers = listOf(
                    HealthspanLeverDto("Пульс покоя", "54 уд/м", -0.6),
                    HealthspanLeverDto("Регулярность сна", "89%", -0.5),
                    HealthspanLeverDto("Активность (7д)", "215 мин", -0.8),
                    HealthspanLeverDto("Форма (CTL)", "${pmc.last().ctl}", -0.7),
                ),
            ),
            journal = listOf(
                JournalEntryDto(today.toString(), listOf("Магний", "Ходьба Z2")),
            ),
            journalImpact = listOf(
                JournalImpactDto("Магний", 9, 7, 14),
                JournalImpactDto("Ходьба Z2", 7, 5, 9),
                JournalImpactDto("Кофеин поздно", 5, -8, -16),
                JournalImpactDto("Алкоголь", 3, -19, -28),
            ),
        ),
        runcoach = RunCoachDto(
            weekNumber = 4,
            block = "A",
            isDeload = false,
            activeRule = "NORMAL_PROGRESSION",
            rationale = "Пятка стабильна (медиана 1/10), Recovery 84% — разрешена прогрессия интервалов бег/ходьба.",
            baselineHeelPain = 1,
            todaySession = RunCoachSessionDto(
                title = "Неделя 4 · Бег/ходьба база",
                durationMin = 32,
                steps = listOf(
                    CoachStepDto("Разминка (быстрый шаг)", 300, 102, 118),
                    CoachStepDto("Интервал бега 1", 180, 134, 148),
                    CoachStepDto("Ходьба Z1-Z2", 90, 108, 122),
                    CoachStepDto("Интервал бега 2", 180, 134, 148),
                    CoachStepDto("Заминка", 300, 95, 112),
                ),
            ),
            rathleffDue = true,
            rathleff = RathleffDto(
                "Протокол Ратлеффа",
                3, 12, "одноногий подъём на носок", "3с вверх · 2с пауза · 3с вниз",
            ),
            vdot = VdotDto(
                43.2,
                VdotPacesDto(368, 318, 292, 268, 251),
            ),
        ),
        weightEnergy = WeightEnergyDto(
            currentWeightKg = 78.4,
            targetWeightKg = 75.0,
            remainingKg = 3.4,
            movingAvg3dKg = 78.5,
            weeklyRateKg = -0.58,
            paceLabel = "Оптимальное жиросжигание (~0.2–0.7 кг/нед)",
            bmrKcal = 1768,
            tdeeKcal = 2816,
            fatLossTargetKcal = 2316,
            steps = 9420,
            stepGoal = 10000,
            series = w,
        ),
        syncStatus = listOf(
            SyncStatusDto("zepp_cloud", "${today}T09:40:00Z", "ok", 14, null),
            SyncStatusDto("health_connect", "${today}T09:35:00Z", "ok", 312, null),
        ),
    )
}
