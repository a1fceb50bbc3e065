package com.sollezo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

internal suspend fun saveSchedule(
    old: JSONObject?,
    times: SnapshotStateList<String>,
    calendar: String,
    days: SnapshotStateList<Int>,
    m: MedicineModel,
    kind: MutableState<String>,
    start: MutableState<String>,
    selectedMedicine: MutableState<String?>,
    batch: MutableState<String?>,
    profile: MutableState<String?>,
    rx: MutableState<String>,
    dose: MutableState<String>,
    interval: MutableState<String>,
    end: MutableState<String>,
    instruction: MutableState<String>,
) {
    // An unchanged interval schedule keeps its previous anchor; otherwise the anchor is the start date at the first time.
    val anchor =
        if (
            old != null &&
            kind.value == "interval" && old.s("kind") == "interval" &&
            old.s("start") == start.value &&
            old.strings("times").firstOrNull() == times.firstOrNull()
        ) {
            // Reusing the old anchor keeps the interval cadence from shifting when only other
            // fields were edited.
            old.s("anchor")
        } else {
            // The anchor is the start date at the first time, in the device zone; with no times (an
            // as-needed schedule) there is none.
            times.firstOrNull()?.let { first ->
                iso(
                    LocalDate.parse(start.value).atTime(parseClock(first))
                        .atZone(ZoneId.systemDefault()).toInstant(),
                )
            }
        }
    // Interval schedules store only their first time, and an unparsable interval falls back to 8
    // hours. Blank prescription and end are stored as null.
    val schedule = obj(
        "id" to uid(),
        "medicineId" to selectedMedicine.value,
        "batchId" to batch.value,
        "profileId" to profile.value,
        "prescriptionId" to rx.value.ifBlank { null },
        "kind" to kind.value,
        "recurrenceCalendar" to calendar,
        "createdAt" to iso(Instant.now()),
        "dose" to digits(dose.value).toDouble(),
        "times" to arr((if (kind.value == "interval") listOf(times.first()) else times).map(::normalizedClock)),
        "weekdays" to arr(days),
        "intervalHours" to (digits(interval.value).toDoubleOrNull() ?: 8.0),
        "anchor" to anchor,
        "start" to start.value,
        "end" to end.value.ifBlank { null },
        "instruction" to instruction.value,
        "active" to true,
    )
    m.mutate {
        // The edited schedule is deactivated and replaced by the new one.
        if (old != null)
            // If no row matches the old id, nothing is deactivated and the new schedule is still
            // added.
            row(it, "schedules", old.s("id"))?.put("active", false)?.put("stoppedAt", iso(Instant.now()))
        it.getJSONArray("schedules").put(schedule)
        it
    }
    m.back()
    // prn schedules get a notice without reminder wording.
    m.setNotice(
        if (kind.value == "prn") {
            "مصرف در صورت نیاز ذخیره شد؛ این برنامه ساعت یادآوری ندارد."
        } else {
            m.reminderSaveMessage("برنامهٔ مصرف ذخیره شد.", "${schedule.s("id")}:")
        },
    )
}
