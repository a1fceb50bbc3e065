/*
 * Defines the catalog of quick-access links, reads the saved quick-access layout from a settings
 * JSON object, and draws it as an editable grid of tiles, plus the medication reminders screen.
 * quickSlots, quickColumns and quickCapacity turn raw settings into a fixed-length list of link
 * ids, where a blank string marks an empty cell. QuickAccessGrid shows that list, or, when
 * m.quickAccessDraft is non-null, shows the draft instead and enters edit mode. In edit mode, each
 * drag, add, remove or layout change builds a new list and assigns it to m.quickAccessDraft.
 * moveQuickSlot and applyLayout do the list reshaping, and QuickTile draws one cell.
 */
package com.sollezo.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AlarmAdd
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.EventNote
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LocalHospital
import androidx.compose.material.icons.rounded.Luggage
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.MonitorWeight
import androidx.compose.material.icons.rounded.NearMe
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PermPhoneMsg
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Spa
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds 25 entries, each with a distinct id. An id is both the route passed to m.go and the value
 * stored in the "quickAccess" settings array. The list position is passed to quickTileSurface and
 * FeatureIcon, so reordering entries changes tile colors.
 */
val quickLinks = listOf(
    QuickLink("checkups", "یادآوری سلامت", Icons.Rounded.EventNote),
    QuickLink("travel", "برنامهٔ سفر", Icons.Rounded.Luggage),
    QuickLink("adherence", "گزارش مصرف", Icons.Rounded.BarChart),
    QuickLink("nearby", "مراکز نزدیک من", Icons.Rounded.NearMe),
    QuickLink("fitness", "اندازه‌گیری و تناسب اندام", Icons.Rounded.MonitorWeight),
    QuickLink("foods", "خوراک و مصلح‌ها", Icons.Rounded.Restaurant),
    QuickLink("food-pairs", "همراهی خوراکی‌ها", Icons.Rounded.FactCheck),
    QuickLink("doctor-visit", "ویزیت سریع پزشک", Icons.Rounded.MedicalServices),
    QuickLink("medication-reminders", "یادآوری دارو", Icons.Rounded.Alarm),
    QuickLink("appointments", "نوبت پزشک", Icons.Rounded.EventAvailable),
    QuickLink("market", "داروخانه و عطاری", Icons.Rounded.Storefront),
    QuickLink("herbs", "گیاهان دارویی", Icons.Rounded.Spa),
    QuickLink("education", "آموزش و سلامت", Icons.Rounded.PlayCircle),
    QuickLink("aid", "کمک‌های اولیه", Icons.Rounded.HealthAndSafety),
    QuickLink("membership", "پیامک و تماس", Icons.Rounded.PermPhoneMsg),
    QuickLink("medicines", "داروهای خانه", Icons.Rounded.Medication),
    QuickLink("medicine-form", "ثبت داروی جدید", Icons.Rounded.Add),
    QuickLink("prescriptions", "نسخه‌های پزشک", Icons.Rounded.Description),
    QuickLink("family", "اعضای خانواده", Icons.Rounded.People),
    QuickLink("catalog", "بانک دارو", Icons.Rounded.Search),
    QuickLink("history", "تاریخچهٔ مصرف", Icons.Rounded.History),
    QuickLink("doctors", "جست‌وجوی پزشک", Icons.Rounded.LocalHospital),
    QuickLink("reminders", "تنظیمات زنگ", Icons.Rounded.NotificationsActive),
    QuickLink("backup", "پشتیبان اطلاعات", Icons.Rounded.Backup),
    QuickLink("settings", "تنظیمات برنامه", Icons.Rounded.Settings)
)

/**
 * Used only when settings has no "quickAccess" array. Its six ids match the default capacity of 6.
 */
val defaultQuickSlots = listOf(
    "medication-reminders", "appointments", "market", "herbs", "education", "aid"
)

/**
 * A missing or non-numeric value gives 3, and out-of-range values are clamped. For example, 5
 * becomes 4 and 1 becomes 2.
 */
fun quickColumns(settings: JSONObject): Int =
    settings.optInt("quickAccessColumns", 3).coerceIn(2, 4)

/**
 * Only 6, 9 and 16 are accepted, and any other stored count falls back to 6. For example, 8 gives
 * 6.
 */
fun quickCapacity(settings: JSONObject): Int =
    settings.optInt("quickAccessCount", 6).takeIf { it in listOf(6, 9, 16) } ?: 6

/**
 * Always returns exactly quickCapacity entries. Stored ids beyond that count are ignored, and a
 * short array is padded with blanks, because optString returns "" past the end.
 */
fun quickSlots(settings: JSONObject): List<String> {
    val raw = settings.optJSONArray("quickAccess") ?: JSONArray(defaultQuickSlots)
    val known = linkedSetOf<String>()
    // known tracks ids already placed. It is only added to after the id passes the catalog check,
    // so unknown ids never enter it.
    return List(quickCapacity(settings)) { index ->
        val id = raw.optString(index, "")
        // Unknown ids and repeats become empty cells, and only the first copy keeps its position.
        // For example, ["aid","aid","x"] with capacity 6 gives ["aid","","","","",""].
        if (id in quickLinks.map { it.id } && known.add(id)) id else ""
    }
}

/**
 * Returns the input list itself for an out-of-range index, for equal indices, or when the source
 * cell is empty. Otherwise it returns a new list of the same size.
 */
fun moveQuickSlot(slots: List<String>, from: Int, to: Int): List<String> {
    if (from !in slots.indices || to !in slots.indices || from == to || slots[from].isBlank()) return slots
    val next = slots.toMutableList()
    // Dropping onto an empty cell moves the id there and leaves a hole behind, without shifting
    // other tiles. For example, ["a","","b"] moved from 0 to 1 gives ["","a","b"].
    if (next[to].isBlank()) {
        next[to] = next[from]
        next[from] = ""
    } else {
        // Dropping onto a filled cell removes the source and inserts it at the target, shifting
        // the cells in between. For example, ["a","b","c"] from 0 to 2 gives ["b","c","a"], and
        // from 2 to 0 gives ["c","a","b"].
        next.add(to, next.removeAt(from))
    }
    return next
}

/**
 * Draws nothing while m.data is null. Edit mode depends only on whether m.quickAccessDraft is
 * non-null. In edit mode the column count comes from m.quickColumnsDraft rather than from
 * settings, so a layout change shows before it is saved.
 */
@Composable
fun QuickAccessGrid(m: MedicineModel) {
    val data = m.data ?: return
    val editing = m.quickAccessDraft != null
    val slots = m.quickAccessDraft ?: quickSlots(settings(data))
    val columns = if (editing) m.quickColumnsDraft else quickColumns(settings(data))
    // Block size 1 gives 100 dp tiles, size 2 gives 116 dp, and any other value gives 84 dp.
    val tileHeight = when (LocalHomeBlockSize.current) {
        1 -> 100.dp
        2 -> 116.dp
        else -> 84.dp
    }
    // -1 means the add dialog is closed. Any other value is the slot index that a picked link will
    // fill.
    var picker by remember { mutableIntStateOf(-1) }
    // Holds a "capacity:columns" layout waiting for the user to confirm that filled cells will be
    // dropped.
    var pendingLayout by remember { mutableStateOf<String?>(null) }
    val feedback = LocalHapticFeedback.current
    // Root-coordinate rectangles keyed by slot index, recorded as each tile is placed. They are
    // used to hit-test drag positions and to size the floating copy.
    val tileBounds = remember { mutableStateMapOf<Int, Rect>() }
    var gridOrigin by remember { mutableStateOf(Offset.Zero) }
    // -1 means no tile is being dragged. dragPoint is the finger position in the grid box's local
    // coordinates.
    var dragFrom by remember { mutableIntStateOf(-1) }
    var dragPoint by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Txt("دسترسی سریع", Modifier.weight(1f), MaterialTheme.typography.titleMedium)
            if (!editing) TextButton(onClick = { m.beginQuickAccessEdit() }) {
                AppIcon(Icons.Rounded.Edit, null, Modifier.size(17.dp))
                Spacer(Modifier.width(6.dp))
                Txt("ویرایش")
            }
        }
        if (editing) {
            // Builds a key in the same "capacity:columns" form as the Choice options. For example,
            // 9 slots in 3 columns gives "9:3".
            val current = "${slots.size}:$columns"
            Choice("چیدمان آیکون‌ها", current, listOf("6:3" to "۶ خانه؛ ۳ ستون و ۲ ردیف", "6:2" to "۶ خانه؛ ۲ ستون و ۳ ردیف", "9:3" to "۹ خانه؛ ۳ × ۳", "16:4" to "۱۶ خانه؛ ۴ × ۴")) { layout ->
                val capacity = layout.substringBefore(":").toInt()
                // Asks for confirmation only when a cell that would be cut off is filled. Going
                // from 9 slots to "6:3" opens the dialog if any of cells 6 to 8 holds an id, and
                // applies directly if all three are blank.
                if (capacity < slots.size && slots.drop(capacity).any { it.isNotBlank() }) pendingLayout = layout
                else applyLayout(m, slots, layout)
            }
            Muted("بلوک را بکشید؛ برای افزودن، جای خالی را لمس کنید. سپس «ذخیره» را بزنید.")
        }

        // This Box contains both the tile grid and the floating drag copy. Its root position is
        // stored so local drag offsets can be compared with the root-space tileBounds.
        Box(
            Modifier.fillMaxWidth().tourTarget(m, "quick-grid").testTag("quick-grid")
                .onGloballyPositioned { gridOrigin = it.positionInRoot() }
                .pointerInput(editing, slots, columns) {
                    // Outside edit mode, no drag detection runs on the grid.
                    if (!editing) return@pointerInput
                    // Tile bounds are in root coordinates; drag positions are local to this box.
                    fun slotAt(position: Offset): Int =
                        tileBounds.entries.firstOrNull { it.value.contains(gridOrigin + position) }?.key ?: -1
                    // A drag starts only from a filled tile. Touching an empty cell or a gap
                    // leaves dragFrom at -1, so the end and drag callbacks do nothing. Dropping
                    // outside every tile gives a target of -1 and leaves the draft unchanged. Both
                    // end and cancel reset dragFrom.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { start ->
                            val index = slotAt(start)
                            if (slots.getOrNull(index)?.isNotBlank() == true) {
                                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                dragFrom = index
                                dragPoint = start
                            }
                        },
                        onDragEnd = {
                            val target = slotAt(dragPoint)
                            if (dragFrom >= 0 && target >= 0) m.quickAccessDraft = moveQuickSlot(slots, dragFrom, target)
                            dragFrom = -1
                        },
                        onDragCancel = { dragFrom = -1 },
                        onDrag = { change, amount ->
                            if (dragFrom >= 0) {
                                // Events are consumed only while a tile is being carried, and the
                                // accumulated deltas keep dragPoint under the finger relative to
                                // the start point.
                                change.consume()
                                dragPoint += amount
                            }
                        }
                    )
                }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Uses ceiling division to count rows. For example, 6 slots in 4 columns gives
                // (6+3)/4 = 2 rows, and the last row holds 2 tiles and 2 spacers.
                repeat((slots.size + columns - 1) / columns) { rowIndex ->
                    Row(
                        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(columns) { columnIndex ->
                            val index = rowIndex * columns + columnIndex
                            if (index < slots.size) {
                                // A blank or unknown id yields null, and the tile is then drawn as
                                // an empty placeholder.
                                val link = quickLinks.find { it.id == slots[index] }
                                Box(
                                    Modifier.weight(1f).height(tileHeight)
                                        .tourTarget(m, "quick-${link?.id ?: index}")
                                        .testTag("quick-slot-$index")
                                        .onGloballyPositioned { tileBounds[index] = it.boundsInRoot() }
                                ) {
                                    // When a tile is tapped in edit mode, an empty cell opens the
                                    // picker and a filled cell does nothing. Outside edit mode, a
                                    // filled cell navigates to its link, while an empty cell
                                    // starts editing and opens the picker for that cell. Removing
                                    // a tile blanks only that index in a new list, so other tiles
                                    // keep their positions.
                                    QuickTile(
                                        link, index, editing, dragFrom == index,
                                        onOpen = {
                                            when {
                                                editing && link == null -> picker = index
                                                !editing && link != null -> m.go(link.id)
                                                !editing -> { m.beginQuickAccessEdit(); picker = index }
                                            }
                                        },
                                        onLongPress = { feedback.performHapticFeedback(HapticFeedbackType.LongPress); m.beginQuickAccessEdit() },
                                        onRemove = { m.quickAccessDraft = slots.toMutableList().also { list -> list[index] = "" } }
                                    )
                                }
                            } else Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // The floating copy is drawn over the grid in the same Box. If the source tile's
            // bounds are not recorded yet, it falls back to 150 × 126 pixels.
            if (editing && dragFrom >= 0) {
                val dragged = quickLinks.find { it.id == slots[dragFrom] }
                val size = tileBounds[dragFrom]
                val width = size?.width ?: 150f
                val height = size?.height ?: 126f
                Box(
                    Modifier.absoluteOffset {
                        // Subtracting half the size centers the copy on the finger. For example, a
                        // dragPoint x of 300 with width 150 gives an offset of 225.
                        IntOffset((dragPoint.x - width / 2).roundToInt(), (dragPoint.y - height / 2).roundToInt())
                    }.width(with(density) { width.toDp() }).height(with(density) { height.toDp() }).alpha(.9f)
                ) { QuickTile(dragged, dragFrom, false, false, {}, {}, {}) }
            }
        }

        // Confirming applies the layout and truncates the trailing cells. Dismissing leaves the
        // draft as it was.
        pendingLayout?.let { layout ->
            AlertDialog(
                onDismissRequest = { pendingLayout = null },
                confirmButton = { TextButton(onClick = { applyLayout(m, slots, layout); pendingLayout = null }) { Txt("اعمال و حذف") } },
                dismissButton = { TextButton(onClick = { pendingLayout = null }) { Txt("انصراف") } },
                title = { Txt("حذف دسترسی سریع") },
                text = { Txt("چیدمان انتخابی فضای کمتری دارد. مازاد آخر حذف می‌شود؛ ادامه می‌دهید؟") }
            )
        }
        // Shown only while editing and while picker points inside the current slot list. If the
        // list shrinks past picker, the dialog disappears.
        if (editing && picker in slots.indices) {
            AlertDialog(
                onDismissRequest = { picker = -1 },
                confirmButton = { TextButton(onClick = { picker = -1 }) { Txt("بستن") } },
                title = { Txt("افزودن دسترسی سریع") },
                text = {
                    Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                        // Offers only links not already placed, which keeps every id in the draft
                        // unique.
                        quickLinks.filter { it.id !in slots }.forEach { link ->
                            ListItem(
                                headlineContent = { Txt(link.title) },
                                leadingContent = { AppIcon(link.icon, null) },
                                modifier = Modifier.clickable {
                                    m.quickAccessDraft = slots.toMutableList().also { it[picker] = link.id }
                                    picker = -1
                                }
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * Expects the "capacity:columns" form used by the layout options. It truncates the draft or pads
 * it with blanks to reach the new capacity. For example, 6 slots with "9:3" keeps all 6 and adds 3
 * blanks, while 16 slots with "6:2" keeps the first 6 and sets 2 columns.
 */
private fun applyLayout(model: MedicineModel, slots: List<String>, layout: String) {
    val parts = layout.split(":")
    model.quickAccessDraft = slots.take(parts[0].toInt()) + List((parts[0].toInt() - slots.size).coerceAtLeast(0)) { "" }
    model.quickColumnsDraft = parts[1].toInt()
}

/**
 * Draws one cell: a colored icon tile for a link, or an outlined add placeholder for null. In edit
 * mode, filled tiles wiggle and show a remove button.
 */
@Composable
private fun QuickTile(
    link: QuickLink?, index: Int, editing: Boolean, dragged: Boolean,
    onOpen: () -> Unit, onLongPress: () -> Unit, onRemove: () -> Unit
) {
    // The wiggle swings between -1.1 and 1.1 degrees, reversing every 180 ms. Odd indices get the
    // negated angle, so neighboring tiles rock in opposite directions.
    val wiggle = if (editing && link != null && !dragged) {
        val transition = rememberInfiniteTransition(label = "quick-edit")
        val angle by transition.animateFloat(
            -1.1f, 1.1f, label = "wiggle",
            animationSpec = infiniteRepeatable(tween(180), RepeatMode.Reverse)
        )
        angle * if (index % 2 == 0) 1f else -1f
    } else 0f
    val appearance = LocalAppearance.current
    // The appearance card radius is capped at 20 dp for tiles.
    val radius = minOf(appearance.cardRadius, 20).dp
    // Filled tiles take their color from the link's position in quickLinks. Empty cells use the
    // card surface with an outline border.
    val background = when {
        link == null -> cardSurface()
        else -> quickTileSurface(quickLinks.indexOf(link))
    }
    val border = if (link == null) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null
    Surface(
        Modifier
            .fillMaxSize()
            .graphicsLayer { rotationZ = wiggle; alpha = if (dragged) 0.25f else 1f }
            .appearanceCard()
            .combinedClickable(onLongClick = if (editing) null else onLongPress, onClick = onOpen),
        shape = RoundedCornerShape(radius), color = background, border = border
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                if (link == null) {
                    AppIcon(Icons.Rounded.Add, tr("افزودن دسترسی سریع"), Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                } else {
                    // The icon is 36 for home block size 2 and 28 otherwise.
                    FeatureIcon(link.icon, quickLinks.indexOf(link), if (LocalHomeBlockSize.current == 2) 36 else 28)
                }
                Spacer(Modifier.height(4.dp))
                Txt(
                    link?.title ?: "جای خالی", Modifier.fillMaxWidth(),
                    MaterialTheme.typography.labelSmall.copy(textAlign = TextAlign.Center),
                    maxLines = 2
                )
            }
            // The remove button appears only on filled tiles in edit mode and gives a 40 dp touch
            // target in the top-end corner.
            if (editing && link != null) IconButton(onClick = onRemove, Modifier.align(Alignment.TopEnd).size(40.dp)) {
                AppIcon(Icons.Rounded.Cancel, tr("حذف ${link.title}"), tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Lets the user pick a non-archived medicine to set a reminder for, and lists the active schedules
 * of the current profile with links to edit them.
 */
@Composable
fun MedicationRemindersScreen(m: MedicineModel) {
    val data = m.data ?: return
    val medicines = items(data, "medicines").filter { !it.optBoolean("archived") }
    // An empty id means no medicine is chosen. It matches the placeholder option, so the action
    // stays disabled until a real medicine is picked.
    var medicineId by remember { mutableStateOf("") }
    Page {
        ProfileChoice(m)
        Heading("ثبت یادآوری دارو")
        Secondary("گزارش هفتگی و ماهانه", Icons.Rounded.BarChart) { m.go("adherence") }
        Secondary("یادآوری سلامت", Icons.Rounded.EventNote) { m.go("checkups") }
        // With no unarchived medicine there is nothing to schedule, so the empty state sends the
        // user to the medicine form instead of showing the picker.
        if (medicines.isEmpty()) EmptyState(
            "ابتدا یک دارو ثبت کنید", "پس از ثبت دارو، ساعت و برنامهٔ مصرف را انتخاب کنید.",
            Icons.Rounded.AlarmAdd, "ثبت دارو"
        ) { m.go("medicine-form") }
        else {
            Choice(
                "انتخاب دارو", medicineId,
                listOf("" to "یک دارو انتخاب کنید") + medicines.map { s(it, "id") to s(it, "name") }
            ) { medicineId = it }
            // Passes the chosen medicine id to the schedule form.
            Action("تنظیم یادآوری", Icons.Rounded.AlarmAdd, medicineId.isNotBlank()) {
                m.go("schedule-form", medicineId)
            }
        }
        Heading("یادآوری‌های ثبت‌شده")
        // Only active schedules of the active family profile are listed; an edited schedule's
        // stopped row is not.
        val schedules = items(data, "schedules").filter { s(it, "profileId") == profileId(data) && it.optBoolean("active") }
        if (schedules.isEmpty()) Muted("برای این عضو خانواده برنامه‌ای ثبت نشده است.")
        schedules.forEach { schedule ->
            Panel {
                // If the referenced medicine is not found, the heading falls back to a generic
                // label.
                val drug = row(data, "medicines", s(schedule, "medicineId"))
                Heading(drug?.let { s(it, "name") } ?: "دارو")
                // A schedule with no times shows the interval-based wording instead of an empty
                // line.
                Muted(strings(schedule, "times").joinToString(" · ").ifBlank { "برنامهٔ مصرف با فاصلهٔ زمانی" })
                Secondary("مشاهده و ویرایش", Icons.Rounded.Edit) {
                    // Passes the schedule object itself as seed, together with its medicine id.
                    m.go("schedule-form", s(schedule, "medicineId"), seed = schedule)
                }
            }
        }
        Secondary("تنظیمات زنگ و مجوزها", Icons.Rounded.NotificationsActive) { m.go("reminders") }
    }
}
