/*
 * Suspend helpers for a settings screen act on a MedicineModel: reminder permission, auto-lock
 * minutes, the saved password, password change and health content sync. Compose state is cleared
 * or flipped only after the model calls before it return without throwing.
 */
package com.sollezo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyReminderPermission(granted: Boolean, model: MedicineModel) {
    // Exact mode is requested only when permission is granted and reminders are not already exact;
    // reminders refresh either way.
    if (granted && !model.reminders.status().exact) model.reminders.settings("exact")
    model.refreshReminders()
}

/**
 * toInt() throws on non-numeric text, so mutate never runs for such input.
 */
suspend fun setAutoLockMinutes(model: MedicineModel, value: String) =
    model.mutate { settings(it).put("autoLockMinutes", value.toInt()); it }

suspend fun removeSavedPassword(
    model: MedicineModel,
    hasSaved: androidx.compose.runtime.MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) { model.passwords.remove(model.account) }
    hasSaved.value = false
}

suspend fun savePassword(
    model: MedicineModel,
    rememberSecret: androidx.compose.runtime.MutableState<String>,
    hasSaved: androidx.compose.runtime.MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        // Opening the vault checks the secret; the decrypted bytes are wiped right away.
        VaultCrypto.open(model.store.read(model.account)!!, rememberSecret.value).second.fill(0)
        model.passwords.save(model.account, rememberSecret.value)
    }
    rememberSecret.value = ""
    hasSaved.value = true
}

suspend fun submitPasswordChange(
    model: MedicineModel,
    newPassword: androidx.compose.runtime.MutableState<String>,
    repeatPassword: androidx.compose.runtime.MutableState<String>,
    currentPassword: androidx.compose.runtime.MutableState<String>,
) {
    // On a mismatch this throws IllegalArgumentException, so no field is cleared.
    require(newPassword.value == repeatPassword.value) { "دو رمز جدید یکسان نیستند." }
    model.changePassword(currentPassword.value, newPassword.value)
    currentPassword.value = ""
    newPassword.value = ""
    repeatPassword.value = ""
}

suspend fun syncHealthContent(model: MedicineModel) = model.syncHealthContent()
