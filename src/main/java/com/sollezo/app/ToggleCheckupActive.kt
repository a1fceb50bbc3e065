package com.sollezo.app

import org.json.JSONObject

suspend fun MedicineModel.toggleCheckupActive(r: JSONObject) {
    // This negates the stored row's flag, where a missing flag counts as active; an unknown id
    // changes nothing.
    mutate { v ->
        row(v, "checkups", r.s("id"))?.let { stored ->
            stored.put("active", !stored.optBoolean("active", true))
        }
        v
    }
}
