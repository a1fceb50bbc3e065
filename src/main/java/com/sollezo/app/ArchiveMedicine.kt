package com.sollezo.app

import java.time.Instant
import org.json.JSONObject

/**
 * Flips the stored archived flag (med's, when no row is stored). Only archiving touches schedules;
 * unarchiving leaves them stopped.
 */
suspend fun archiveMedicine(model: MedicineModel, id: String, med: JSONObject) {
    model.mutate { state ->
        val archived = (row(state, "medicines", id) ?: med).optBoolean("archived")
        row(state, "medicines", id)?.put("archived", !archived)
        // Archiving stops every active schedule of this medicine
        if (!archived) {
            // Only active schedules are stopped, so an earlier stoppedAt is kept.
            for (v in items(state, "schedules").filter {
                s(
                    it,
                    "medicineId"
                ) == id && it.optBoolean("active")
            }) v.put("active", false).put("stoppedAt", iso(Instant.now()))
        }
        state
    }
}
