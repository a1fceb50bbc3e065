/*
 * Keeps the household medicine inventory and turns a doctor's quick instruction into stored
 * records. HomeInventory matches search queries against a medicine and its catalog entry, lists
 * the usable batches of a medicine, and builds a prescription plus daily schedule for a batch
 * after checking it. Three Compose screens drive this: HomeInventoryScreen filters the medicines
 * list with matches and available, HomeMedicineAdd edits a draft medicine with a first batch, and
 * QuickDoctorPlan picks one of the available batches and gathers dose, times and duration. Each
 * screen reads m.data and renders nothing when it is null; saves run m.commit inside m.launch and
 * only then call m.back or m.go.
 */
package com.sollezo.app

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Inventory rules with no UI state, shared by the screens below.
 */
object HomeInventory {
    /**
     * Builds one haystack from the medicine's name, English name, aliases, strength and summary
     * plus, when a catalog entry is given, its names and both alias lists joined by spaces, then
     * passes it through norm. A null catalog leaves those six slots as nulls in the joined list.
     */
    fun matches(med: JSONObject, catalog: JSONObject?, query: String): Boolean {
        val text = norm(listOf(
            med.s("name"), med.s("nameEn"), med.s("aliases"),
            med.s("strength"), med.s("summary"), catalog?.s("name"),
            catalog?.s("nameFa"), catalog?.s("latinName"),
            catalog?.strings("aliasesFa")?.joinToString(" "), catalog?.strings("aliases")?.joinToString(" ")
        ).joinToString(" "))
        // Every whitespace-separated token must appear somewhere in the haystack, in any order, so
        // "amox 500" matches only when both tokens are found. Each token goes through the same
        // norm as the haystack, which makes the comparison symmetric.
        return query.trim().split(Regex("\\s+")).all { text.contains(norm(it)) }
    }

    /**
     * Returns the batches of one medicine that are not archived, hold a positive quantity, and
     * either have no expiry or expire on or after day; a batch expiring exactly on day still
     * counts. Sorting by expiry puts the batch that runs out soonest first, and LocalDate.MAX
     * sends batches with no expiry to the end.
     */
    fun available(v: JSONObject, medicineId: String, day: LocalDate = today()): List<JSONObject> =
        items(v, "batches")
            .filter { it.s("medicineId") == medicineId && !it.optBoolean("archived") }
            .filter { it.optDouble("quantity") > 0 && (Domain.expiry(it)?.let { d -> d >= day } != false) }
            .sortedBy { Domain.expiry(it) ?: LocalDate.MAX }

    /**
     * Checks the request step by step, then appends one prescription and one daily schedule to
     * out, which comes from copyJson(v), and returns the result of Domain.validate. Any failed
     * check throws before either row is added, so a failed call adds nothing.
     */
    fun quickPlan(v: JSONObject, medicineId: String, batchId: String, profileId: String, dose: Double,
                  times: List<String>, durationDays: Int, start: LocalDate, doctor: String,
                  instruction: String, confirmShortage: Boolean, now: Instant = Instant.now()): JSONObject {
        // Rejects NaN, infinite, zero and negative doses, and anything above 100000 per intake.
        require(dose.isFinite() && dose > 0 && dose <= 100_000) { "مقدار هر نوبت را وارد کنید." }
        // Duration is limited to 1 to 365 days and the plan must have between 1 and 12 times.
        require(durationDays in 1..365 && times.isNotEmpty() && times.size <= 12) { "ساعت و مدت دوره را بررسی کنید." }
        // Each time is parsed and rebuilt through clockValue, then duplicates are removed and the
        // rest sorted, so the schedule stores times in ascending order whatever order they were
        // entered in.
        val normalizedTimes = times.map { clockValue(parseClock(it).hour, parseClock(it).minute) }.distinct().sorted()
        // If two entries normalize to the same clock value, distinct shortens the list, the sizes
        // differ and the call fails.
        require(normalizedTimes.size == times.size) { "ساعت تکراری است." }
        val out = copyJson(v)
        // A missing medicine or batch throws through error (IllegalStateException), while the
        // other checks throw through require (IllegalArgumentException).
        val med = row(out, "medicines", medicineId) ?: error("دارو پیدا نشد.")
        require(!med.optBoolean("archived")) { "دارو بایگانی شده است." }
        require(row(out, "profiles", profileId) != null) { "فرد را انتخاب کنید." }
        val batch = row(out, "batches", batchId) ?: error("بستهٔ دارو را انتخاب کنید.")
        // The batch must belong to this medicine and must not be archived; this check has no
        // custom message.
        require(batch.s("medicineId") == medicineId && !batch.optBoolean("archived"))
        val expiry = Domain.expiry(batch)
        // An unknown expiry passes both expiry checks. A batch that expires on the start day
        // itself is still accepted.
        require(expiry == null || !expiry.isBefore(start)) { "این بسته منقضی است." }
        // The end day is inclusive: a 7-day course starting on 1 May ends on 7 May.
        val end = start.plusDays(durationDays.toLong() - 1)
        // The batch must last through the whole course; with the course above, a batch expiring on
        // 6 May is rejected here.
        require(expiry == null || !expiry.isBefore(end)) { "انقضای بسته پیش از پایان دوره است؛ بسته یا مدت را تغییر دهید." }
        // An empty batch is rejected even when the shortage has been confirmed.
        require(batch.optDouble("quantity") > 0) { "این بسته موجودی ندارد." }
        // Total need for the course, for example dose 2 at 3 times a day for 10 days gives 60.
        val required = dose * normalizedTimes.size * durationDays
        // A batch holding less than the total is allowed only when the caller confirmed the
        // shortage; the flag is also stored on the schedule.
        require(confirmShortage || batch.optDouble("quantity") >= required) {
            "موجودی این بسته برای دوره کافی نیست؛ کمبود را تأیید کنید."
        }
        // Generated once so the schedule row below can point back to this prescription.
        val prescriptionId = uid()
        // getJSONArray throws a JSONException when out has no prescriptions array, so the data
        // must already contain it, and likewise for schedules.
        out.getJSONArray("prescriptions").put(obj(
            "id" to prescriptionId, "profileId" to profileId, "date" to start.toString(), "doctor" to doctor.trim(),
            "title" to "دستور سریع پزشک", "notes" to instruction, "medicineIds" to arr(listOf(medicineId)),
            "attachments" to org.json.JSONArray(), "source" to "home-visit", "createdAt" to iso(now)
        ))
        // The schedule stores the normalized times, the computed inclusive end date, the total
        // required quantity and whether a shortage was accepted.
        out.getJSONArray("schedules").put(obj(
            "id" to uid(), "medicineId" to medicineId, "batchId" to batchId, "profileId" to profileId,
            "prescriptionId" to prescriptionId, "dose" to dose, "kind" to "daily", "times" to arr(normalizedTimes),
            "start" to start.toString(), "end" to end.toString(), "active" to true, "createdAt" to iso(now),
            "instruction" to instruction, "requiredQuantity" to required, "shortageConfirmed" to confirmShortage
        ))
        return Domain.validate(out)
    }
}

/**
 * Lists the household medicines with a text search, a category filter and an availability filter,
 * and shows one card per medicine with stock, next expiry, usage totals and actions. With
 * doctorMode the top buttons become a profile chooser, and each card offers a single action that
 * opens the doctor plan route for that medicine instead of the edit actions.
 */
@Composable
fun HomeInventoryScreen(m: MedicineModel, doctorMode: Boolean = false) {
    // Without data the screen renders nothing.
    val data = m.data ?: return
    var searchText by remember { mutableStateOf("") }
    var categoryFilter by remember { mutableStateOf("all") }
    var availabilityFilter by remember { mutableStateOf("all") }
    // The filtered list is recomputed only when the data, the search text, either filter or
    // m.catalog changes, not on every recomposition.
    val filtered = remember(
        data,
        searchText,
        categoryFilter,
        availabilityFilter,
        m.catalog
    ) {
        data.items("medicines").filter { medicine ->
            val archived = medicine.optBoolean("archived")
            // The archive filter shows only archived medicines; every other filter hides them.
            val inExpectedSection = when (availabilityFilter) {
                "archive" -> archived
                else -> !archived
            }
            // The conditions are joined with &&, so the catalog search and the batch checks only
            // run for medicines that passed the section and category tests.
            inExpectedSection &&
                (
                    categoryFilter == "all" ||
                        medicine.s("category", "medicine") == categoryFilter
                ) &&
                HomeInventory.matches(
                    medicine,
                    m.catalog?.find(medicine.s("catalogId")),
                    searchText
                ) && when (availabilityFilter) {
                    "available" -> HomeInventory.available(
                        data,
                        medicine.s("id")
                    ).isNotEmpty()
                    "expiry" -> data.items("batches").any { batch ->
                        val state = batch.s("medicineId") == medicine.s("id") &&
                            !batch.optBoolean("archived") && Domain.batchState(batch) in listOf(
                            "expired",
                            "expiring"
                        )
                        state
                    }
                    else -> true
                }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // In doctor mode the add and visit buttons are replaced by the profile chooser and a hint.
        if (doctorMode) {
            ProfileChoice(m)
            Muted(
                "برای ثبت دستور، دارو را انتخاب کنید. موجودی متعلق به خانه و دستور متعلق به فرد انتخاب‌شده است."
            )
        } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons take equal weight so they split the row in half.
            Button(
                onClick = { m.go("home-add") },
                Modifier.weight(1f).tourTarget(m, "home-add")
            ) { Txt("افزودن دارو و گیاه") }
            OutlinedButton(
                onClick = { m.go("doctor-visit") },
                Modifier.weight(1f).tourTarget(m, "doctor-visit")
            ) { Txt("ویزیت جدید") }
        }
        Box(Modifier.tourTarget(m, "home-search")) {
            Entry(
                "جست‌وجوی فارسی یا انگلیسی",
                searchText,
                { searchText = it },
                icon = Icons.Rounded.Search
            )
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chip values must match the category strings compared in the filter above.
            listOf("all" to "همه", "medicine" to "دارویی", "herbal" to "گیاهی").forEach { (value, label) ->
                FilterChip(
                    categoryFilter == value,
                    { categoryFilter = value },
                    { Txt(label) }
                )
            }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            listOf(
                "all" to "تمام موجودی",
                "available" to "دارای موجودی",
                "expiry" to "انقضا",
                "archive" to "بایگانی"
            ).forEach { (value, label) ->
                FilterChip(
                    availabilityFilter == value,
                    { availabilityFilter = value },
                    { Txt(label) }
                )
            }
        }
        // The count reflects the filtered list, not every medicine in the data.
        Muted("${displayNumber(filtered.size)} دارو و گیاه در خانه")
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The empty-state panel appears whenever the filters leave nothing, including when the
            // data does hold medicines.
            if (filtered.isEmpty()) item {
                Panel {
                    Heading(
                        "این بخش هنوز خالی است",
                        "با افزودن دارو، گیاه، ویزیت یا بستهٔ موجودی، خانه هوشمند‌تر می‌شود."
                    )
                }
            }
            // Items are keyed by medicine id; Compose requires these keys to be unique across the
            // list.
            items(
                items = filtered,
                key = { medicine -> medicine.s("id") }
            ) { medicine ->
                val inventoryItem = HomeInventoryItem(
                    medicine,
                    data,
                    data.items("batches").filter { it.s("medicineId") == medicine.s("id") },
                    data.items("schedules").filter {
                        it.s("medicineId") == medicine.s("id") &&
                            it.optBoolean("active") && !it.optBoolean("archived")
                    }
                )
                // indexOf gives the card's position for its tour target id, with a linear search
                // over the filtered list for each card.
                Panel(Modifier.tourTarget(m, "home-card-${filtered.indexOf(medicine)}")) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Txt(medicine.s("name"))
                            Muted(
                                listOf(
                                    medicine.s("nameEn"),
                                    medicine.s("strength")
                                ).filter(String::isNotBlank).joinToString(" · ")
                            )
                            Txt(
                                buildString {
                                    // Any category other than herbal is labelled as a medicinal
                                    // drug.
                                    append(
                                        if (medicine.s("category") == "herbal") "گیاهی"
                                        else "دارویی"
                                    )
                                    // An unknown unit key leaves the unit label empty.
                                    append(
                                        " · موجودی: ${displayNumber(inventoryItem.quantity)} " +
                                            (Domain.units[medicine.s("unit")] ?: "")
                                    )
                                    // The expiry part is added only when the item has a next
                                    // expiry, formatted for the calendar chosen in settings.
                                    inventoryItem.nextExpiry?.let { expiry ->
                                        append(
                                            " · " + inventoryExpiry(
                                                expiry,
                                                data.settings().s("calendar")
                                            )
                                        )
                                    }
                                }
                            )
                            // A warning pill appears whenever the computed quantity is zero or
                            // less.
                            if (inventoryItem.quantity <= 0.0) Pill(
                                "صفر شده و دیگر در موجودی فعال نمی‌ماند",
                                badOption,
                                false,
                                null,
                                null
                            )
                        }
                        Box {
                            // Archived status takes precedence over an empty stock when picking
                            // the pill text.
                            Pill(
                                when {
                                    medicine.optBoolean("archived") -> "بایگانی شده"
                                    inventoryItem.quantity <= 0.0 -> "تمام شده"
                                    else -> "در موجودی خانه"
                                },
                                if (medicine.optBoolean("archived")) panel2 else badOption,
                                false,
                                null,
                                null
                            )
                        }
                    }
                    Muted(
                        "استفاده قبلی: " + displayNumber(inventoryItem.usageCount) +
                            " بار · مجموع مصرف: " +
                            displayNumber(inventoryItem.totalUse)
                    )
                    // Picking a medicine for a doctor's plan is enabled only when it is not
                    // archived and still has stock.
                    if (doctorMode) Action(
                        "انتخاب برای دستور پزشک",
                        Icons.Rounded.Check,
                        !medicine.optBoolean("archived") &&
                            inventoryItem.quantity > 0.0
                    ) {
                        m.go("doctor-plan/${medicine.s("id")}")
                    } else Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        TextButton({ m.go("medicine/${medicine.s("id")}") }) {
                            Txt(
                                "جزئیات",
                                modifier = Modifier.tourTarget(
                                    m,
                                    "home-details-${filtered.indexOf(medicine)}"
                                )
                            )
                        }
                        // Starts a new package batch for this medicine; the null first argument of
                        // BatchEditIntent goes with adding a batch rather than editing one.
                        TextButton({
                            home(
                                m,
                                medicine.draft("packageBatch"),
                                BatchEditIntent(null, medicine.s("id"))
                            )
                        }) { Txt("بستهٔ جدید") }
                        TextButton({ m.duplicate(medicine.s("id")) }) { Txt("کپی") }
                        // The correction action is offered only while there is stock to decrease.
                        if (inventoryItem.quantity > 0.0) TextButton({
                            home(
                                m,
                                medicine.s("id"),
                                InventoryAdjustIntent("decrease")
                            )
                        }) { Txt("خطا/اصلاح کسر") }
                        // One button toggles archive state, with its label and intent kind both
                        // chosen from the current archived flag.
                        TextButton({
                            home(
                                m,
                                medicine,
                                if (medicine.optBoolean("archived")) HomeIntent.Kind
                                    .RESTORE_MEDICINE else HomeIntent.Kind.ARCHIVE_MEDICINE
                            )
                        }) { Txt(if (medicine.optBoolean("archived")) "بازگردانی" else "بایگانی") }
                    }
                }
            }
        }
    }
}

/**
 * Collects a new medicine, or a copy of seed, together with its first stock batch, and saves both
 * in one SAVE_MEDICINE commit. The medicine fields live in a JSON draft, while the batch fields
 * stay in separate strings until save.
 */
@Composable
fun HomeMedicineAdd(
    m: MedicineModel,
    seed: JSONObject? = null
) {
    val data = m.data ?: return
    // remember has no keys, so the draft is built once; a different seed passed later is ignored.
    val draft = remember {
        mutableStateOf(seed?.copyJson() ?: obj(
            "id" to uid(),
            "name" to "",
            "nameEn" to "",
            "category" to "medicine",
            "form" to "tablet",
            "unit" to "piece",
            "archived" to false
        ))
    }
    // Batch fields are held apart from the draft and only combined into a batch object when
    // saving.
    var quantity by remember { mutableStateOf("") }
    var expiry by remember { mutableStateOf("") }
    var origin by remember { mutableStateOf("home") }
    var linkedPrescription by remember { mutableStateOf("") }
    var storage by remember { mutableStateOf("") }
    var pickerOpen by remember { mutableStateOf(false) }

    // Replaces the draft with a copy holding the new field value.
    fun set(key: String, value: Any?) {
        // Assigning a new object makes the state change visible to Compose; JSONObject compares by
        // identity, so an in-place put alone would not cause recomposition. A null value is stored
        // as JSONObject.NULL so the key stays present.
        draft.value = draft.value.copyJson().put(key, value ?: JSONObject.NULL)
    }

    Page {
        Panel {
            Muted("اگر دارو در بانک نیست، نام و مشخصات را همین‌جا دستی وارد کنید.")
            Secondary("انتخاب از بانک دارو و گیاه", Icons.Rounded.Search) { pickerOpen = true }
            // A picked photo is stored on the draft; recognized info fills the name and opens the
            // catalog picker so it can be matched.
            PhotoButtons(
                m,
                camera = true,
                pick = { set("photo", it) },
                info = { set("name", it); pickerOpen = true }
            )
            Entry(
                "نام دارو یا گیاه",
                draft.value.s("name"),
                { set("name", it) }
            )
            Entry(
                "نام انگلیسی / نام دیگر",
                draft.value.s("nameEn"),
                { set("nameEn", it) }
            )
            Entry(
                "قدرت / غلظت",
                draft.value.s("strength"),
                { set("strength", it) }
            )
            Choice(
                "نوع",
                draft.value.s("category"),
                listOf("medicine" to "دارویی", "herbal" to "گیاهی"),
                { set("category", it) }
            )
            Choice(
                "شکل دارو",
                draft.value.s("form"),
                Domain.forms.toList()
            ) { set("form", it) }
            Choice(
                "واحد موجودی",
                draft.value.s("unit"),
                Domain.units.toList()
            ) { set("unit", it) }
        }
        // Advice notes are appended to the existing usage text rather than replacing it.
        IntakeAdvice(
            m,
            draft.value
        ) { note ->
            set(
                "usage",
                appendIntakeNote(draft.value.s("usage"), note)
            )
        }
        Panel {
            Entry(
                "روش مصرف طبق نسخه یا برچسب",
                draft.value.s("usage"),
                { set("usage", it) },
                multiline = true
            )
            Entry(
                "تعداد / مقدار موجود",
                quantity,
                { quantity = it },
                keyboard = KeyboardType.Decimal
            )
            DateInput(
                "تاریخ انقضا",
                expiry,
                { expiry = it },
                data.settings().s("calendar"),
                true
            )
            Choice(
                "منشأ دارو",
                origin,
                listOf(
                    "home" to "از قبل در خانه",
                    "prescription" to "از نسخهٔ پزشک",
                    "purchase" to "خرید بدون نسخه"
                ),
                { origin = it }
            )
            // The prescription selector shows only for prescription-sourced medicine, listing each
            // prescription as doctor and date in the chosen calendar.
            if (origin == "prescription") Choice(
                "نسخهٔ مرتبط",
                linkedPrescription,
                listOf("" to "انتخاب نسخه") +
                    data.items("prescriptions").map {
                        it.s("id") to it.s("doctor") + " · " +
                            displayDate(
                                it.s("date"),
                                data.settings().s("calendar")
                            )
                    },
                { linkedPrescription = it }
            )
            Entry(
                "محل نگهداری",
                storage,
                { storage = it }
            )
            Entry(
                "مورد مصرف / توضیح",
                draft.value.s("summary"),
                { set("summary", it) },
                multiline = true
            )
        }
        // The save button is disabled while m.busy is set.
        Action(
            "ذخیره در داروهای خانه",
            Icons.Rounded.Check,
            !m.busy
        ) {
            // m.back is called only after m.commit returns, so the screen stays open until the
            // write finishes.
            m.launch {
                // Quantity text goes through digits and falls back to 0.0 when it cannot be
                // parsed; expiry is passed as entered, and purchaseDate is today.
                m.commit {
                    withMedicine(
                        HomeIntent(
                            HomeIntent.Kind.SAVE_MEDICINE,
                            medicine = draft.value,
                            batch = obj(
                                "quantity" to (digits(quantity).toDoubleOrNull() ?: 0.0),
                                "unit" to draft.value.s("unit"),
                                "expiry" to expiry,
                                "source" to origin,
                                "prescriptionId" to linkedPrescription,
                                "storage" to storage,
                                "purchaseDate" to today().toString()
                            )
                        )
                    )
                }
                m.back()
            }
        }
    }
    // Choosing "other" keeps the typed name and category and drops any catalogId, so the medicine
    // is no longer linked to a catalog entry.
    if (pickerOpen) CatalogPicker(
        m,
        currentName = draft.value.s("name"),
        onClose = { pickerOpen = false },
        onOther = { name, herbal ->
            set("name", name)
            set("category", if (herbal) "herbal" else "medicine")
            draft.value.remove("catalogId")
            pickerOpen = false
        }
    ) { item ->
        val oldPhoto = draft.value.opt("photo")
        // Choosing a catalog item replaces the whole draft with the seed built from it, so fields
        // typed earlier are lost except the photo restored below.
        draft.value = m.catalog!!.seed(item)
            .put("nameEn", item.s("name", item.s("latinName")))
        // Reapplied after the replacement because the seeded draft is a new object.
        if (oldPhoto != null) draft.value.put("photo", oldPhoto)
        // Closing the picker after the draft is set means the form redraws with the new values.
        pickerOpen = false
    }
}

/**
 * Builds a doctor's quick plan for one medicine: pick a usable batch, enter the dose per intake,
 * times, duration, start, doctor and instruction, and preview whether the batch covers the course.
 * A shortage must be acknowledged again after any change that affects it, and the save commits a
 * SAVE_PLAN intent and then opens the medicine's page.
 */
@Composable
fun QuickDoctorPlan(
    m: MedicineModel,
    id: String
) {
    val data = m.data ?: return
    // An unknown medicine id renders nothing.
    val medicine = data.row("medicines", id) ?: return
    // Recomputed on each recomposition as of today, so a batch can drop out of the list when its
    // expiry passes.
    val available = HomeInventory.available(data, id)
    // Defaults to the first batch, which is the one expiring soonest because available sorts by
    // expiry; empty when there is none.
    var selectedBatch by remember {
        mutableStateOf(
            available.firstOrNull()?.s("id").orEmpty()
        )
    }
    var doseAmount by remember { mutableStateOf("") }
    var durationDays by remember { mutableStateOf("") }
    // Prefilled with the last doctor stored in settings.
    var prescriber by remember {
        mutableStateOf(
            data.settings().s("lastDoctor")
        )
    }
    var instructions by remember { mutableStateOf("") }
    val times = remember { mutableStateListOf<String>() }
    var start by remember {
        mutableStateOf(today().toString())
    }
    var ignoreShortage by remember { mutableStateOf(false) }
    // Null when the chosen id is no longer among the available batches, which hides the expiry
    // warning and the need preview.
    val batch = available.find { it.s("id") == selectedBatch }
    // Preview of daily need: dose "2" with two times gives 4 per day, and "7" days then gives 28.
    // Unparsable input counts as 0, which hides the preview.
    val perDayDose = (digits(doseAmount).toDoubleOrNull() ?: 0.0) * times.size
    val requiredQuantity = (digits(durationDays).toIntOrNull() ?: 0) * perDayDose
    Page {
        Panel {
            Heading(medicine.s("name"))
            Muted(medicine.s("strength"))
            ProfileChoice(m)
            IntakeAdvice(m, medicine, profileId = data.profileId()) { note ->
                instructions = appendIntakeNote(instructions, note)
            }
            if (available.isEmpty()) Message(
                "بستهٔ دارای موجودی و تاریخ معتبر پیدا نشد.",
                true
            ) else Choice(
                "بستهٔ موجود",
                selectedBatch,
                available.map { item ->
                    val expiry = Domain.expiry(item)?.let {
                        displayDate(
                            it.toString(),
                            data.settings().s("calendar")
                        )
                    } ?: "انقضا نامشخص"
                    // Each option shows the batch quantity and its expiry, or a note that the
                    // expiry is unknown.
                    item.s("id") to displayNumber(item.optDouble("quantity")) + " · " + expiry
                },
                {
                    // Changing the batch clears the shortage acknowledgment so it always refers to
                    // the batch currently shown; every later edit of dose, duration or times
                    // clears it for the same reason.
                    selectedBatch = it
                    ignoreShortage = false
                }
            )
            // Warns when the chosen batch has no expiry recorded, since the expiry checks let such
            // a batch through.
            if (batch != null && Domain.expiry(batch) == null) Message(
                "انقضای این بسته ثبت نشده؛ تاریخ روی بسته را بررسی کنید."
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(Modifier.weight(1f)) {
                    Entry(
                        "مقدار هر نوبت",
                        doseAmount,
                        {
                            doseAmount = it
                            ignoreShortage = false
                        },
                        keyboard = KeyboardType.Decimal
                    )
                }
                Box(Modifier.weight(1f)) {
                    Entry(
                        "مدت؛ روز",
                        durationDays,
                        {
                            durationDays = it
                            ignoreShortage = false
                        },
                        keyboard = KeyboardType.Number
                    )
                }
            }
            Muted(
                "واحد هر نوبت: " +
                    (Domain.units[medicine.s("unit")] ?: "")
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Preset chips toggle a time in or out of the list, so a preset can only be added
                // once through its chip.
                listOf(
                    "08:00",
                    "12:00",
                    "16:00",
                    "20:00",
                    "22:00"
                ).forEach { preset ->
                    FilterChip(
                        times.contains(preset),
                        {
                            if (times.contains(preset)) times.remove(preset) else times.add(preset)
                            ignoreShortage = false
                        },
                        { Txt(preset) }
                    )
                }
            }
            // Iterating over a snapshot keeps the loop stable when a row removes an entry, while
            // edits and removals still use the live list by index.
            times.toList().forEachIndexed { index, time ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        TimeInput("ساعت مصرف", time) {
                            times[index] = it
                            ignoreShortage = false
                        }
                    }
                    IconButton(onClick = {
                        times.removeAt(index)
                        ignoreShortage = false
                    }) { Icon(Icons.Rounded.Close, "حذف ساعت") }
                }
            }
            TextButton({
                // Caps the list at 12 times, the same ceiling quickPlan enforces; pressing it
                // twice adds "09:00" twice, and quickPlan rejects such duplicates.
                if (times.size < 12) times.add("09:00")
            }) { Txt("+ افزودن یک ساعت مصرف") }
            DateInput(
                "شروع دوره",
                start,
                { start = it },
                data.settings().s("calendar")
            )
            Entry(
                "نام پزشک",
                prescriber,
                { prescriber = it }
            )
            Entry(
                "دستور پزشک",
                instructions,
                { instructions = it },
                multiline = true
            )
            Muted("مقدار و ساعت‌ها را پزشک تعیین می‌کند؛ گزینه‌های ساعت صرفاً میان‌بر هستند.")
            // The need line appears only when a positive need can be computed and a batch is
            // selected.
            if (requiredQuantity > 0.0 && batch != null) {
                Txt(
                    "نیاز دوره: " + displayNumber(requiredQuantity) +
                        " · موجود: " + displayNumber(batch.optDouble("quantity"))
                )
                // The shortage message and its acknowledgment toggle appear only when the need
                // exceeds the batch quantity, for example 28 needed against 20 shows a shortage of
                // 8.
                if (requiredQuantity > batch.optDouble(
                        "quantity"
                    )
                ) {
                    Message(
                        "کمبود برای این بسته: " +
                            displayNumber(requiredQuantity - batch.optDouble("quantity")),
                        true
                    )
                    Toggle(
                        "کمبود را دیدم؛ تأمین دارو را پیگیری می‌کنم",
                        ignoreShortage,
                        { ignoreShortage = it }
                    )
                }
            }
        }
        // Saving is disabled while m.busy is set or when no usable batch exists.
        Action(
            "ثبت دستور و یادآوری",
            Icons.Rounded.Check,
            !m.busy && available.isNotEmpty()
        ) {
            m.launch {
                m.commit {
                    // Dose, duration and start go in as the raw entered strings, and times as a
                    // copy of the state list.
                    withPlan(
                        HomeIntent(
                            kind = HomeIntent.Kind.SAVE_PLAN,
                            medicineId = id,
                            batchId = selectedBatch,
                            doseAmount = doseAmount,
                            times = times.toList(),
                            start = start,
                            duration = durationDays,
                            doctor = prescriber,
                            usage = instructions,
                            ignoreShortage = ignoreShortage
                        )
                    )
                }
                // Opens the medicine's page only after m.commit returns.
                m.go("medicine/$id")
            }
        }
    }
}
