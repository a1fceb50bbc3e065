package com.sollezo.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule val app = AppRule()

    private fun openCatalog() {
        app.createAccount("catalog${System.nanoTime()}") // vaults outlive a test in this JVM, so each test has its own account
        app.compose.waitUntil(10_000) { app.model.catalog != null }
        app.compose.onNodeWithTag("nav-tab-catalog").performClick()
        app.compose.waitForIdle()
    }

    /** Types a query, then waits until [gone] has left the list and [shown] is in it. */
    private fun search(query: String, shown: String, gone: String) {
        app.type("جست‌وجو", query)
        app.compose.waitUntil(10_000) { !app.shows(gone) && app.shows(shown) }
    }

    private fun openIbuprofen() {
        openCatalog()
        app.click("Ibuprofen 400 MG")
        app.waitFor("زمان و همراه مصرف")
    }

    /** Part of the Persian name, Arabic yeh and Arabic-Indic digits, and the Latin name all find their medicine. */
    @Test
    fun searchFoldsPersianAndLatinNames() {
        openCatalog()
        search("پروفن", "Ibuprofen 400 MG", "Warfarin")
        search("آسپرين ٨١", "Aspirin 81 MG", "Ibuprofen")
        search("warfarin", "Warfarin Sodium", "Aspirin")
    }

    @Test
    fun searchWithoutMatchShowsNoResults() {
        openCatalog()
        app.waitFor("Ibuprofen 400 MG")
        app.type("جست‌وجو", "ناموجود")
        app.waitFor("نتیجه‌ای پیدا نشد")
        assertFalse(app.shows("Ibuprofen"))
    }

    /** The herbal chip lists herbs; the evidence-only switch drops the traditional ones. */
    @Test
    fun herbsWithEvidenceOnlySwitch() {
        openCatalog()
        app.click("گیاهی")
        search("گاوزبان", "گل گاوزبان", "Ibuprofen")
        assertTrue(app.shows("کاربرد تاریخی؛ اثربخشی تأیید نشده"))
        app.pastNotice(); app.compose.onNode(isToggleable()).performClick()
        app.waitFor("نتیجه‌ای پیدا نشد")
        search("گل", "گل راعی", "گل گاوزبان")
    }

    /** A pregnant profile that takes warfarin sees ibuprofen's pregnancy caution and the interaction. */
    @Test
    fun itemShowsCautionsAndInteractionsForProfile() {
        openCatalog()
        // until the profile and schedule editors land
        val catalog = app.model.catalog!!
        runBlocking {
            app.model.mutate { v ->
                v.row("profiles", "self")!!.put("health", obj("pregnant" to true))
                val warfarin = catalog.seed(catalog.find("855332")!!)
                v.getJSONArray("medicines").put(warfarin)
                v.getJSONArray("batches").put(obj("id" to "b1", "medicineId" to warfarin.s("id"), "quantity" to 10, "initialQuantity" to 10, "lowThreshold" to 3))
                v.getJSONArray("schedules").put(obj("id" to "s1", "medicineId" to warfarin.s("id"), "batchId" to "b1", "profileId" to "self", "kind" to "daily",
                    "times" to arr(listOf("08:00")), "start" to LocalDate.now().toString(), "dose" to 1, "active" to true))
                v
            }
        }
        app.click("Ibuprofen 400 MG")
        app.waitFor("در بارداری از ایبوپروفن")
        assertTrue(app.shows("هشدار تداخل با وارفارین"))
    }

    @Test
    fun itemLoadsOpenFdaLabels() {
        openIbuprofen()
        app.click("برچسب‌های رسمی (openFDA)")
        app.waitFor("Amneal Pharmaceuticals")
        assertTrue(app.shows("Cardiovascular thrombotic events"))
    }

    @Test
    fun addItemToHomeAndFindItInMedicines() {
        openIbuprofen()
        app.click("افزودن به داروهای خانه")
        app.click("ذخیره در داروهای خانه")
        app.compose.waitUntil(10_000) { app.model.data!!.items("medicines").any { it.s("catalogId") == "197805" } && !app.model.busy }
        app.compose.onNodeWithTag("nav-tab-medicines").performClick()
        app.waitFor("ایبوپروفن")
        assertEquals("medicines", app.model.stack.last().name)
    }

    /** The add form's catalog picker searches the same catalog; a pick fills the form (shows the CatalogListItem mend). */
    @Test
    fun pickerFillsTheAddForm() {
        openCatalog()
        app.compose.onNodeWithTag("nav-tab-medicines").performClick()
        app.click("افزودن دارو و گیاه")
        app.click("انتخاب از بانک دارو و گیاه")
        search("وارفارین", "Warfarin Sodium", "Ibuprofen")
        app.click("Warfarin Sodium")
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("نام دارو یا گیاه") and hasText("وارفارین")).fetchSemanticsNodes().isNotEmpty() }
    }
}

/** norm folds Arabic letter forms, Persian and Arabic-Indic digits, joiners, diacritics and tatweel, so the catalog search meets them. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    @Test
    fun normFoldsScriptVariants() {
        assertEquals(norm("اسپرین 81"), norm("آسپرين ٨١"))
        assertEquals(norm("اسپرین 81"), norm("إسپرى‌ن ۸۱"))
        assertEquals(norm("کومادین"), norm("ﻛﻮﻣﺎﺩﯾﻦ")) // presentation forms, NFKC
        assertEquals(norm("کومادین"), norm("كومـادِين")) // Arabic kaf and yeh, tatweel, kasra
        assertEquals(norm("گلگاوزبان"), norm("گل\u200cگاو زبان"))
        val catalog = NativeCatalog(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(listOf("243670"), catalog.search("آسپرين ٨١").map { it.s("id") })
        assertEquals(listOf("herb:borage"), catalog.search("گل\u200cگاوزبان", herbal = true).map { it.s("id") })
    }
}
