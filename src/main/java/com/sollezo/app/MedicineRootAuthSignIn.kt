package com.sollezo.app

import androidx.compose.runtime.MutableState

// The password field is cleared once the attempt has finished.
private suspend fun authScreenSignIn(
    model: MedicineModel,
    name: MutableState<String>,
    password: MutableState<String>,
    create: MutableState<Boolean>,
    rememberPassword: MutableState<Boolean>,
) =
                model.enter(
                    name.value,
                    password.value,
                    create.value,
                    rememberPassword.value
                ).also { password.value = "" }
