package com.sollezo.app

import java.time.LocalDate
import org.json.JSONObject

/**
 * Figures for one medicine card. Quantity counts only batches HomeInventory.available accepts;
 * the next expiry is the earliest of the batches not archived and not used up. Usage counts the
 * plans handed in.
 */
class HomeInventoryItem(medicine: JSONObject, data: JSONObject, batches: List<JSONObject>, plans: List<JSONObject>) {
    val quantity = HomeInventory.available(data, medicine.s("id")).sumOf { it.optDouble("quantity") }
    val nextExpiry: LocalDate? = batches.filter { !it.optBoolean("archived") && it.optDouble("quantity") > 0 }.mapNotNull(Domain::expiry).minOrNull()
    val usageCount = plans.size
    val totalUse = plans.sumOf { it.optDouble("requiredQuantity") }
}

fun inventoryExpiry(expiry: LocalDate, calendar: String) = "انقضا: ${displayDate(expiry.toString(), calendar)}"

fun openMedicineAction(m: MedicineModel, medicine: JSONObject): () -> Unit = { m.go("medicine", medicine.s("id")) }

fun nf(value: Double) = displayNumber(value)

fun quantityOf(batch: JSONObject) = batch.optDouble("quantity")

fun requestStatus(request: JSONObject) = request.s("status")

/**
 * Where a batch came from, in the account's language; a prescription adds its doctor.
 */
fun batchSourceLabel(m: MedicineModel, b: JSONObject, v: JSONObject): String = NativeStrings.translate(when (b.s("sourceType", "home")) {
    "prescription" -> "از نسخهٔ پزشک" + (v.row("prescriptions", b.s("prescriptionId"))?.s("doctor")?.takeIf(String::isNotBlank)?.let { " · $it" } ?: "")
    "purchase" -> "خرید بدون نسخه"
    else -> "از قبل در خانه"
}, m.language)

/**
 * Prescriptions not archived that list the medicine.
 */
fun openPrescriptionCount(v: JSONObject, medicineId: String) =
    v.items("prescriptions").count { !it.optBoolean("archived") && medicineId in it.strings("medicineIds") }

fun activePlanCount(v: JSONObject, medicineId: String) =
    v.items("schedules").count { it.s("medicineId") == medicineId && it.optBoolean("active") }

/**
 * The model's notice is plain text, so only the message is kept.
 */
fun UiNotice(message: String, profileId: String) = message
