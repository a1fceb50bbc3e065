package com.sollezo.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Creates an account under a fresh name and skips the tour: vault files and the tour flag outlive a test in this JVM. */
internal fun AppRule.signIn() { createAccount("u" + uid().take(8)); if (model.tourStep != null) click("\u0639\u062f\u0645 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0648\u0628\u0627\u0631\u0647") }

/** Signs in, skips the tour, and stores medicine "med" (ایبوپروفن) with batch "b1" of 12 straight in the vault. */
internal fun AppRule.signInWithMedicine(batch: JSONObject.() -> Unit = {}, schedule: JSONObject? = null) {
    signIn()
    storeMedicine(batch, schedule)
}

/** Saves through the model on its own scope: the test runs on the main thread, which the save may need. */
internal fun AppRule.storeMedicine(batch: JSONObject.() -> Unit = {}, schedule: JSONObject? = null) {
    model.viewModelScope.launch {
        model.mutate { v ->
            v.getJSONArray("medicines").put(obj("id" to "med", "name" to "ایبوپروفن", "form" to "tablet", "unit" to "piece", "archived" to false))
            v.getJSONArray("batches").put(obj("id" to "b1", "medicineId" to "med", "quantity" to 12, "initialQuantity" to 12, "lowThreshold" to 3, "expiryLead" to 7, "sourceType" to "home", "archived" to false).apply(batch))
            schedule?.let { v.getJSONArray("schedules").put(it) }
            v
        }
    }
    compose.waitUntil(10_000) { model.data!!.row("medicines", "med") != null }
    compose.waitForIdle()
}

internal fun AppRule.tab(name: String) { compose.onNodeWithTag("nav-tab-$name").performClick(); compose.waitForIdle() }

/** Clicks the node whose whole text is [text], where a substring would match others. */
internal fun AppRule.clickExact(text: String) { waitFor(text); pastNotice(); compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick(); compose.waitForIdle() }

/** Waits until the model's running action is done: the model ignores a tap while it is busy. */
internal fun AppRule.settle() { compose.waitUntil(10_000) { !model.busy }; compose.waitForIdle() }

internal fun AppRule.batch() = model.data!!.row("batches", "b1")!!

/** Opens the medicine page from the medicines tab. */
internal fun AppRule.openMedicine() { tab("medicines"); clickInList("جزئیات"); waitFor("بسته‌ها") }

/** Scrolls the screen's lazy list to the node with [text], then clicks it. */
internal fun AppRule.clickInList(text: String) {
    compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    click(text)
}

/** A taller screen, so a medicine card fits below the list's filters; only the height: a width qualifier makes a dialog with a text field never idle (robolectric#8460). */
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class MedicineTest {
    @get:Rule val app = AppRule()

    @Test
    fun addByHandShowsInMedicinesList() {
        app.signIn()
        app.tab("medicines")
        app.click("افزودن دارو و گیاه")
        app.type("نام دارو یا گیاه", "شربت سرفه")
        app.type("تعداد / مقدار موجود", "2")
        app.click("ذخیره در داروهای خانه")
        app.compose.waitUntil(10_000) { app.model.data!!.items("medicines").size == 1 }
        app.settle()
        app.tab("medicines")
        app.waitFor("شربت سرفه")
        assertEquals(2.0, app.model.data!!.items("batches").single().optDouble("quantity"), 0.0)
    }

    @Test
    fun editMedicine() {
        app.signInWithMedicine()
        app.openMedicine()
        app.click("ویرایش دارو")
        app.type("نام دارو", "ایبوپروفن ۴۰۰")
        app.click("ذخیره دارو")
        app.compose.waitUntil(10_000) { app.model.stack.last().name == "medicine/med" }
        assertEquals("ایبوپروفن ۴۰۰", app.model.data!!.row("medicines", "med")!!.s("name"))
        assertTrue(app.shows("ایبوپروفن ۴۰۰"))
    }

    @Test
    fun newMedicineThenBatchShowsStock() {
        app.signIn()
        app.clickExact("یادآوری دارو") // quick-access tile on home
        app.clickExact("ثبت دارو")
        app.type("نام دارو", "آموکسی سیلین")
        app.click("ذخیره دارو")
        app.type("تعداد / مقدار موجود", "20")
        app.click("ذخیره بسته")
        app.waitFor("موجودی: ۲۰")
        assertEquals(20.0, app.model.data!!.items("batches").single().optDouble("quantity"), 0.0)
    }

    @Test
    fun stockAdjustmentShowsInLedger() {
        app.signInWithMedicine()
        app.openMedicine()
        app.click("اصلاح موجودی")
        app.type("موجودی درست", "10")
        app.type("علت اصلاح", "قرص شکسته")
        app.clickExact("ذخیره")
        app.compose.waitUntil(10_000) { !app.shows("علت اصلاح") } // the dialog closes once saved
        assertTrue(app.shows("قرص شکسته") && app.shows("موجودی: ۱۰"))
        assertEquals(-2.0, app.model.data!!.items("ledger").single().optDouble("delta"), 0.0)
    }

    @Test
    fun prnScheduleRecordsDose() {
        app.signInWithMedicine()
        app.openMedicine()
        app.click("برنامهٔ مصرف جدید")
        app.click("نوع برنامه")
        app.click("در صورت نیاز")
        app.click("ذخیره برنامه")
        app.click("ثبت مصرف")
        app.compose.waitUntil(10_000) { app.model.data!!.items("events").size == 1 }
        assertEquals(11.0, app.batch().optDouble("quantity"), 0.0)
    }

    @Test
    fun stopSchedule() {
        app.signInWithMedicine(schedule = obj("id" to "s1", "medicineId" to "med", "batchId" to "b1", "profileId" to "self", "kind" to "daily",
            "times" to arr(listOf("08:00")), "start" to today().toString(), "dose" to 1, "active" to true))
        app.openMedicine()
        app.click("توقف")
        app.compose.waitUntil(10_000) { !app.model.data!!.row("schedules", "s1")!!.optBoolean("active") }
        app.compose.waitForIdle()
        assertFalse(app.shows("توقف"))
    }

    @Test
    fun archiveAndRestore() {
        app.signInWithMedicine()
        app.openMedicine()
        app.click("بایگانی")
        app.waitFor("بازگردانی")
        assertTrue(app.model.data!!.row("medicines", "med")!!.optBoolean("archived"))
        app.settle()
        app.click("بازگردانی")
        app.compose.waitUntil(10_000) { !app.model.data!!.row("medicines", "med")!!.optBoolean("archived") }
    }

    @Test
    fun deleteAsksFirst() {
        app.signInWithMedicine()
        app.openMedicine()
        app.click("حذف دارو")
        app.waitFor("حذف دارو؟")
        assertEquals(1, app.model.data!!.items("medicines").size) // nothing goes before the confirmation
        app.clickExact("حذف")
        app.compose.waitUntil(10_000) { app.model.stack.last().name == "medicines" }
        assertTrue(app.model.data!!.items("medicines").isEmpty())
    }

    @Test
    fun quickDoctorPlanFromDoctorVisit() {
        app.signInWithMedicine()
        app.tab("medicines")
        app.click("ویزیت جدید")
        app.clickInList("انتخاب برای دستور پزشک")
        app.type("مقدار هر نوبت", "1")
        app.type("مدت؛ روز", "5")
        app.click("20:00")
        app.click("ثبت دستور و یادآوری")
        app.waitFor("مشاهدهٔ نسخهٔ مرتبط")
        val schedule = app.model.data!!.items("schedules").single()
        assertEquals(listOf("20:00"), schedule.strings("times"))
        assertEquals(schedule.s("prescriptionId"), app.model.data!!.items("prescriptions").single().s("id"))
        app.tab("medicines")
        app.waitFor("استفاده قبلی: ۱ بار · مجموع مصرف: ۵", timeout = 5_000)
    }

    @Test
    fun duplicateMedicine() {
        app.signInWithMedicine()
        app.tab("medicines")
        app.clickInList("کپی")
        app.compose.waitUntil(10_000) { app.model.data!!.items("medicines").size == 2 }
        assertEquals(listOf("ایبوپروفن", "ایبوپروفن"), app.model.data!!.items("medicines").map { it.s("name") })
    }

    /** Editing an interval schedule without touching its start or first time keeps its anchor, so the cadence does not shift. */
    @Test
    fun intervalAnchorKeptOnEdit() {
        app.signInWithMedicine(schedule = obj("id" to "s1", "medicineId" to "med", "batchId" to "b1", "profileId" to "self", "kind" to "interval",
            "times" to arr(listOf("08:00")), "intervalHours" to 8, "anchor" to "2025-03-01T04:30:00.000Z", "start" to "2025-03-01", "dose" to 1, "active" to true))
        app.clickExact("یادآوری دارو")
        app.click("مشاهده و ویرایش")
        app.type("مقدار هر نوبت", "2")
        app.click("ذخیره برنامه")
        app.compose.waitUntil(10_000) { app.model.data!!.items("schedules").size == 2 }
        val edited = app.model.data!!.items("schedules").single { it.optBoolean("active") }
        assertEquals("2025-03-01T04:30:00.000Z", edited.s("anchor"))
        assertEquals(2.0, edited.optDouble("dose"), 0.0)
        app.waitFor("یادآوری‌های ثبت‌شده")
        assertEquals(1, app.compose.onAllNodesWithText("مشاهده و ویرایش").fetchSemanticsNodes().size) // the stopped row is not listed
    }

    /** A daily plan without an anchor, as a doctor's quick plan stores it, turned into an interval plan gets one from its start and first time. */
    @Test
    fun dailyPlanTurnedIntoInterval() {
        app.signInWithMedicine(schedule = obj("id" to "s1", "medicineId" to "med", "batchId" to "b1", "profileId" to "self", "kind" to "daily",
            "times" to arr(listOf("08:00")), "start" to "2025-03-01", "dose" to 1, "active" to true))
        app.clickExact("یادآوری دارو")
        app.click("مشاهده و ویرایش")
        app.click("نوع برنامه"); app.click("با فاصلهٔ ساعتی")
        app.click("ذخیره برنامه")
        app.compose.waitUntil(10_000) { app.model.data!!.items("schedules").size == 2 }
        val anchor = LocalDate.parse("2025-03-01").atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant()
        assertEquals(iso(anchor), app.model.data!!.items("schedules").single { it.optBoolean("active") }.s("anchor"))
    }
}
