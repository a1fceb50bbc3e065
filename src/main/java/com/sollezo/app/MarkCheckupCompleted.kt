package com.sollezo.app

import org.json.JSONObject

// Keeps only the latest 1000 completion keys.
suspend fun MedicineModel.markCheckupCompleted(r: JSONObject, next: CareEvent) {
    // Appends to the stored row's keys, not the passed copy's, and duplicate keys are kept.
    mutate { v ->
        row(v, "checkups", r.s("id"))?.let { stored ->
            stored.put("completed", arr((stored.strings("completed") + next.key).takeLast(1000)))
        }
        v
    }
}
