package com.sollezo.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import androidx.test.core.app.ApplicationProvider
import com.sollezo.stubs.AndroidKeyStoreStub
import com.sollezo.stubs.BackendStub
import com.sollezo.stubs.HttpsRouting
import com.sollezo.stubs.PublicApisStub
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * Starts the app as its users do, in its host: the stand-ins of stubs/ running on 127.0.0.1, the
 * stored server address pointing at the backend stand-in, [before] on the fresh install, then
 * MainActivity under the Compose rule.
 */
@OptIn(ExperimentalTestApi::class)
class AppRule(private val before: (Context) -> Unit = {}) : TestRule {
    val backend = BackendStub()
    val publicApis = PublicApisStub()
    val compose = createAndroidComposeRule<MainActivity>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val model: MedicineModel get() = ViewModelProvider(compose.activity)[MedicineModel::class.java]

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            AndroidKeyStoreStub.install(); freshViewModelFactory()
            backend.start(0); publicApis.start(0)
            HttpsRouting.install(publicApis.url(), publicApis.url())
            context.getSharedPreferences("medicine_native", Context.MODE_PRIVATE).edit().putString("publicServer", backend.url()).commit()
            before(context)
            try { compose.apply(base, description).evaluate() } finally { backend.stop(); publicApis.stop() }
        }
    }

    /** Waits for slow work (key derivation, IO dispatchers) on a shared machine. */
    fun until(condition: () -> Boolean) = try { compose.waitUntil(60_000, condition) } catch (timeout: Throwable) {
        throw AssertionError("still waiting: error='${model.error}' notice='${model.notice}' busy=${model.busy} loading=${model.loading} screen=${model.stack.last()}", timeout)
    }

    /** Waits (on the compose clock and the main looper) until the text shows. */
    fun waitFor(text: String, timeout: Long = 60_000, exact: Boolean = false) {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() }
    }

    fun click(text: String, exact: Boolean = false) { waitFor(text, exact = exact); pastNotice(); compose.onAllNodesWithText(text, substring = !exact)[0].performScrollToIfPossible().performClick(); compose.waitForIdle() }

    /** Lets the running action end and its notice run its time on the compose clock, as a user waits before tapping what the snackbar covers. */
    fun pastNotice() {
        compose.waitUntil(60_000) { !model.busy }
        while (compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().isNotEmpty()) {
            compose.mainClock.advanceTimeBy(5_000)
            compose.waitForIdle()
        }
    }

    /** Types into the text field whose label is [label]. */
    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Creates an account from the sign-in screen and waits for its first screen; the tour that a new account starts is dismissed unless [tour]. */
    fun createAccount(name: String = "sara", password: String = "password1", tour: Boolean = false) {
        click("ساخت حساب معمولی")
        type("نام کاربری", name)
        type("رمز عبور", password)
        click("ساخت حساب و ورود")
        until { model.data != null }
        if (!tour) click("\u0639\u062f\u0645 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0648\u0628\u0627\u0631\u0647")
        compose.waitForIdle()
    }

    /** Signs in from the sign-in screen with a typed password. */
    fun signIn(name: String, password: String) {
        type("نام کاربری", name)
        type("رمز عبور", password)
        click("ورود", exact = true)
    }

    private fun androidx.compose.ui.test.SemanticsNodeInteraction.performScrollToIfPossible() = apply { runCatching { performScrollTo() } }

    /** Opens a link from its quick-access tile on the home screen. */
    fun openQuick(id: String) {
        pastNotice()
        compose.onNodeWithTag("nav-tab-home").performClick()
        compose.onNodeWithTag("quick-slot-${quickSlots(model.data!!.settings()).indexOf(id)}").apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun node(text: String) = compose.onNodeWithText(text, substring = true)

    /** The shared AndroidViewModelFactory keeps the first test's Application; each test gets its own. */
    private fun freshViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}

/** Saves a change through the model's own mutate, on its scope (blocking the main thread would stall its locks). */
fun AppRule.save(change: (org.json.JSONObject) -> org.json.JSONObject) {
    var done = false
    compose.runOnUiThread { model.viewModelScope.launch { model.mutate(change); done = true } }
    compose.waitUntil(60_000) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); done }
}
