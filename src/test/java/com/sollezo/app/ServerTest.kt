package com.sollezo.app

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server parts through the app's own calls, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule val app = AppRule()

    @Test
    fun customerOrderIsCreatedOncePerClientKey() = runBlocking {
        val m = app.model
        m.customerLogin("reza", "secret12", register = true, consent = true)
        val product = m.request("/api/public/market/products/", public = true).items("items").first { it.optInt("stock") > 0 && !it.optBoolean("prescription") }
        val key = mutableStateOf(uid())
        val text = mutableStateOf("")
        // A retry that failed on the way back sends the same payload and key again.
        val first = key.value
        submitProductOrder(m, product, mutableStateOf("1"), mutableStateOf("Tehran, Azadi St."), mutableStateOf("09121234567"), text, key)
        key.value = first
        submitProductOrder(m, product, mutableStateOf("1"), mutableStateOf("Tehran, Azadi St."), mutableStateOf("09121234567"), text, key)
        assertEquals(1, m.request("/api/market/orders/").items("items").size)
        assertEquals("orders", m.stack.last().name)
    }
}
