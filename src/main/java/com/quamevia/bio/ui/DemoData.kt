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
 * Fixed offline overview built relative to today, so every call on a new day yields shifted dates.
 */
fun buildDemoOverview(): OverviewResponseDto {
    // System default zone; timestamps below append a fixed time and Z to this local date.
    val today = LocalDate.now()
    // Feeds both PmcDto.series and the ctl/atl/tsb fields taken from its last point.
    val pmc = ArrayList<PmcPointDto>()
    val w = ArrayList<WeightPointDto>()
    var ctl = 29.0
    var atl = 27.0
    // 28 days, oldest first, so the last pmc and w entries are today and pmc is never empty.
    for (i in 27 downTo 0) {
        val d = today.minusDays(i.toLong())
        // Every fourth day, today included, is a 36.0 rest load; others fall between 86 and 137,
        // e.g. i=27: 27*19%52=45, so 131.
        val load = if (i % 4 == 0) 36.0 else (86 + ((i * 19) % 52)).toDouble()
        // Экспоненциальные средние нагрузки: CTL за 42 дня, ATL за 7 дней
        ctl += (load - ctl) / 42.0
        // First pass: ctl 29+(131−29)/42 ≈ 31.43, atl 27+(131−27)/7 ≈ 41.86.
        atl += (load - atl) / 7.0
        // toInt truncates toward zero, so this cuts to one decimal rather than rounding: 31.43 →
        // 31.4, 41.86 → 41.8.
        val ctlRounded = (ctl * 10).toInt() / 10.0
        val atlRounded = (atl * 10).toInt() / 10.0
        // TSB uses the unrounded ctl and atl, so it can differ by 0.1 from ctlRounded −
        // atlRounded; first pass −10.43 → −10.4.
        pmc.add(PmcPointDto(d.toString(), load, ctlRounded, atlRounded, ((ctl - atl) * 10).toInt() / 10.0))
        // Even i only, giving 14 weight points.
        if (i % 2 == 0) {
            // Trend drops 0.11 kg per day, from 81.29 at i=26 to 78.43 today.
            val trend = 81.4 - (27 - i) * 0.11
            // Offset (i%3−1)*0.18 cycles −0.18, 0, +0.18; today gives 78.25 → 78.2 raw and 78.4
            // ma7.
            w.add(
                WeightPointDto(
                    date = d.toString(),
                    weight_kg = ((trend + (i % 3 - 1) * 0.18) * 10).toInt() / 10.0,
                    ma7_kg = (trend * 10).toInt() / 10.0,
                ),
            )
        }
    }
    // The first three sleep stage values sum to 458, equal to duration_minutes; the CTL lever text
    // reuses the last PMC point.
    return OverviewResponseDto(
        data_available = true,
        latest = LatestTelemetryDto(
            timestamp = "${today}T09:40:00Z",
            fitness = "Демо 30д · GTR 4 New",
            stress = 62,
            heart_rate = 54,
            steps = 9420,
            battery = 98,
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
                intraday_peak = 13.8,
                intraday_minutes = 176.2,
                peak_5m = 26.5,
                daily = 202.7,
                zones_minutes = StrainZonesDto(44, 38, 19, 12, 4),
                workout_peaks = listOf(13.0, 17.5),
            ),
            pmc = PmcDto(
                ctl = pmc.last().ctl,
                atl = pmc.last().atl,
                tsb = pmc.last().tsb,
                acwr = 1.14,
                model = "sweet_spot",
                series = pmc,
            ),
            sleep_coach = SleepCoachDto(
                duration_minutes = 458,
                target_minutes = 472,
                debt_minutes = 24,
                efficiency_pct = 97,
                consistency_pct = 94,
                score = 89,
                sleeping_hr = 28,
                stages = SleepStagesDto(88, 104, 266, 26),
                bedtime_hint = "23:18",
                bedtime_targets = BedtimeTargetsDto("23:18", "00:28", "01:39"),
            ),
            health_monitor = HealthMonitorDto(
                vitals = listOf(
                    VitalDto("Пульс покоя", 54.0, "уд/м", "52–61", "normal"),
                    VitalDto("HRV RMSSD", 68.0, "мс", "51–74", "normal"),
                    VitalDto("ЧДД во сне", 14.2, "/мин", "12–20", "normal"),
                    VitalDto("SpO2", 98.0, "%", "94–100", "normal"),
                    VitalDto("Дневной стресс", 24.0, "/100", "0–65", "normal"),
                ),
            ),
            stress_monitor = StressMonitorDto(
                norm_0_10 = 0.72,
                regulation_band = "low",
                hourly_sparkline = listOf(0.4, 0.5, 0.8, 1.4, 1.9, 1.2, 0.9, 0.7, 0.6, 0.72),
            ),
            healthspan = HealthspanDto(
                score = 32,
                biological_age_estimate = 28.9,
                longevity_gap_years = -3.1,
                acceleration_index = 0.75,
                top_levers = listOf(
                    HealthspanLeverDto("Пульс покоя", "54 уд/м", -0.6),
                    HealthspanLeverDto("Регулярность сна", "89%", -0.5),
                    HealthspanLeverDto("Активность (7д)", "215 мин", -0.8),
                    HealthspanLeverDto("Форма (CTL)", "${pmc.last().ctl}", -0.7),
                ),
            ),
            journal = listOf(
                JournalEntryDto(today.toString(), listOf("Магний", "Ходьба Z2")),
            ),
            journal_impact = listOf(
                JournalImpactDto("Магний", 9, 7, 14),
                JournalImpactDto("Ходьба Z2", 7, 5, 9),
                JournalImpactDto("Кофеин поздно", 5, -8, -16),
                JournalImpactDto("Алкоголь", 3, -19, -28),
            ),
        ),
        run_coach = RunCoachDto(
            phase = 4,
            phase_name = "A",
            phase_skipped = false,
            reason = "NORMAL_PROGRESSION",
            phase_explain = "Пятка стабильна (медиана 1/10), Recovery 84% — разрешена прогрессия интервалов бег/ходьба.",
            recommended_timed_reps = 1,
            next_run_session = RunCoachSessionDto(
                name = "Неделя 4 · Бег/ходьба база",
                total_duration_minutes = 32,
                steps = listOf(
                    CoachStepDto("Разминка (быстрый шаг)", 300, 102, 118),
                    CoachStepDto("Интервал бега 1", 180, 134, 148),
                    CoachStepDto("Ходьба Z1-Z2", 90, 108, 122),
                    CoachStepDto("Интервал бега 2", 180, 134, 148),
                    CoachStepDto("Заминка", 300, 95, 112),
                ),
            ),
            plantar_guard = true,
            rathleff = RathleffDto(
                "Протокол Ратлеффа",
                3, 12, "одноногий подъём на носок", "3с вверх · 2с пауза · 3с вниз",
            ),
            vdot = VdotDto(
                43.2,
                VdotPacesDto(368, 318, 292, 268, 251),
            ),
        ),
        weight_energy = WeightEnergyDto(
            current_kg = 78.4,
            ma7_kg = 75.0,
            change_7d_kg = 3.4,
            latest_raw_kg = 78.5,
            trend_slope_kg_week = -0.58,
            deficit_verdict_ru = "Оптимальное жиросжигание (~0.2–0.7 кг/нед)",
            calories_in_kcal = 1768,
            active_energy_kcal = 2816,
            bmr_flat_kcal = 2316,
            steps = 9420,
            goal = 10000,
            series = w,
        ),
        sync_by_source = listOf(
            SyncStatusDto("zepp_cloud", "${today}T09:40:00Z", "ok", 14, null),
            SyncStatusDto("health_connect", "${today}T09:35:00Z", "ok", 312, null),
        ),
    )
}
