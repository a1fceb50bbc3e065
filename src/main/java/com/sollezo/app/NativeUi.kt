/*
 * Gives the app's screens their shared Compose building blocks: text and button wrappers that pass
 * labels through tr(), cards, form fields, pickers, pills, and formatters for numbers, dates and
 * order states. The choice, date and time fields share PickerField, a read-only text field covered
 * by a clickable box. The date and time fields open a dialog of WheelInt wheels that calls
 * onChange only on confirm. remoteState loads a server path through MedicineModel.request inside
 * produceState and keeps responses in a module-level cache, and RemoteStatus shows its loading bar
 * and its error with a retry button. localDigits swaps in Persian or Arabic-Indic digits for every
 * number and date shown.
 */
package com.sollezo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.material3.FilterChip as MaterialFilterChip

// Text helpers translate their text with tr(); `typography` is another name for `style`.
@Composable
fun Txt(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    typography: TextStyle = style,
) = Text(tr(text), modifier, color, maxLines = maxLines, overflow = TextOverflow.Ellipsis, style = typography)

/**
 * Small secondary text in the variant color; Heading, EmptyState and MedicineRow use it for
 * subtitles.
 */
@Composable
fun Muted(text: String) = Txt(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

// With onAction the second text is a button; without it, a muted subtitle.
@Composable
fun Heading(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    // The title takes all spare width, so an action button sits at the row's end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt(text, Modifier.weight(1f), MaterialTheme.typography.titleMedium)
        // The button needs both action and onAction; action alone falls through to the muted line
        // under the row.
        if (action != null && onAction != null) TextButton(onAction) { Txt(action) }
    }
    if (action != null && onAction == null) Muted(action)
}

/**
 * The background is a rounded shape with LocalAppearance's cardRadius, and the 16 dp padding comes
 * after it, so the padding lies inside the card.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.fillMaxWidth().appearanceCard()
        .background(cardSurface(), RoundedCornerShape(LocalAppearance.current.cardRadius.dp)).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    content = content,
)

/**
 * The padding comes after verticalScroll and imePadding, so it scrolls with the content. The
 * content is measured with unbounded height, so a lazy list placed directly in it would have no
 * height limit.
 */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 20.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

/**
 * The icon and its 8 dp gap appear only when an icon is given.
 */
@Composable
private fun RowScope.ButtonLabel(text: String, icon: ImageVector?) {
    icon?.let { AppIcon(it, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)) }
    Txt(text)
}

/**
 * A full-width filled button whose corner radius comes from LocalAppearance.
 */
@Composable
fun Action(text: String, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth(), enabled, RoundedCornerShape(LocalAppearance.current.buttonRadius.dp)) { ButtonLabel(text, icon) }

/**
 * The outlined twin of Action, with the same width, radius and label layout.
 */
@Composable
fun Secondary(text: String, icon: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth(), enabled, RoundedCornerShape(LocalAppearance.current.buttonRadius.dp)) { ButtonLabel(text, icon) }

// `secure` and `password` both hide the text; `icon` and `leadingIcon` both set the leading icon.
@Composable
fun Entry(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
    multiline: Boolean = false,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = icon,
    trailing: ImageVector? = null,
    secure: Boolean = false,
    password: Boolean = secure,
) = OutlinedTextField(
    value, onChange, Modifier.fillMaxWidth(),
    label = { Txt(label) },
    leadingIcon = leadingIcon?.let { { AppIcon(it, null) } },
    trailingIcon = trailing?.let { { AppIcon(it, null) } },
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
    singleLine = !multiline,
    minLines = if (multiline) 3 else 1,
)

// A read-only field that opens a picker when tapped.
@Composable
private fun PickerField(label: String, text: String, onClick: () -> Unit, menu: @Composable () -> Unit = {}) = Box {
    // onValueChange ignores all input, and the text goes through tr because option labels arrive
    // untranslated.
    OutlinedTextField(
        tr(text), {}, Modifier.fillMaxWidth(), readOnly = true, singleLine = true,
        label = { Txt(label) }, trailingIcon = { AppIcon(Icons.Rounded.ArrowDropDown, null) },
    )
    // This box is drawn over the field and takes its taps; matchParentSize sizes it to the field
    // without enlarging the outer Box.
    Box(Modifier.matchParentSize().clickable(onClick = onClick))
    // The menu sits in the same Box, so a DropdownMenu opens anchored to the field.
    menu()
}

@Composable
fun Choice(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The field shows the label of the option whose key equals value; a value that matches no
    // option shows blank.
    PickerField(label, options.firstOrNull { it.first == value }?.second.orEmpty(), { open = true }) {
        DropdownMenu(open, { open = false }) {
            // Picking closes the menu before calling onChange, and the current key gets the
            // selected-option icon.
            options.forEach { (key, text) ->
                DropdownMenuItem(
                    { Txt(text) }, { open = false; onChange(key) },
                    trailingIcon = if (key == value) ComposableSingletonsNativeUi.selectedOptionIcon else null,
                )
            }
        }
    }
}

// This form lets the change be a trailing lambda; the 4th positional argument is `enabled`.
@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Toggle(label, checked, onChange, true)

@Composable
fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, which pushes the switch to the row's end.
        Txt(label, Modifier.weight(1f))
        Switch(checked, onChange, enabled = enabled)
    }

@Composable
fun Message(text: String, error: Boolean = false) {
    // error switches both the container colors and the icon, from secondary and info to error
    // container and error outline.
    val scheme = MaterialTheme.colorScheme
    Surface(
        Modifier.fillMaxWidth(), RoundedCornerShape(16.dp),
        if (error) scheme.errorContainer else scheme.secondaryContainer,
        if (error) scheme.onErrorContainer else scheme.onSecondaryContainer,
    ) {
        Row(Modifier.padding(12.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
            AppIcon(if (error) Icons.Rounded.ErrorOutline else Icons.Rounded.Info, null)
            Txt(text, Modifier.weight(1f))
        }
    }
}

/**
 * The background is the pill's own color at 14% alpha, or 30% when selected. The pill is clickable
 * only when onClick is given.
 */
@Composable
fun Pill(text: String, color: Color, selected: Boolean = false, icon: ImageVector? = null, onClick: (() -> Unit)? = null) = Row(
    Modifier.background(color.copy(alpha = if (selected) 0.3f else 0.14f), CircleShape)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 10.dp, vertical = 4.dp),
    Arrangement.spacedBy(4.dp), Alignment.CenterVertically,
) {
    // The icon is tinted with the same color as the text.
    icon?.let { AppIcon(it, null, Modifier.size(16.dp), color) }
    Txt(text, style = MaterialTheme.typography.labelMedium, color = color)
}

/**
 * A badge is a non-clickable pill in the theme's error color when warning, otherwise primary.
 */
@Composable
fun Badge(text: String, warning: Boolean = false) =
    Pill(text, if (warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)

@Composable
fun EmptyState(
    title: String,
    subtitle: String = "",
    icon: ImageVector = Icons.Rounded.Inbox,
    actionTitle: String? = null,
    onAction: (() -> Unit)? = null,
) = Column(
    Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally,
) {
    AppIcon(icon, null, Modifier.size(48.dp), MaterialTheme.colorScheme.primary)
    Txt(title, style = MaterialTheme.typography.titleMedium)
    // A blank subtitle is skipped rather than drawn as an empty line.
    if (subtitle.isNotBlank()) Muted(subtitle)
    // The button shows only when both the title and the handler are given.
    if (actionTitle != null && onAction != null) Action(actionTitle, onClick = onAction)
}

// The material chip, callable without importing material3.
@Composable
fun FilterChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) = MaterialFilterChip(selected, onClick, label)

/**
 * color is a packed ARGB Long given straight to Color; AppNotice below draws exactly the same
 * pill.
 */
@Composable
fun AppPill(m: MedicineModel, text: String, color: Long) = Pill(text, Color(color))

@Composable
fun AppNotice(m: MedicineModel, text: String, color: Long) = Pill(text, Color(color))

/**
 * Shows only a title, with the default inbox icon and no subtitle or action.
 */
@Composable
fun AppEmptyState(m: MedicineModel, text: String) = EmptyState(text)

/**
 * Forwards to Action, so the button is full width with LocalAppearance's corners.
 */
@Composable
fun AppButton(m: MedicineModel, text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) =
    Action(text, icon, onClick = onClick)

/**
 * Copies the current text style and only changes its color to the theme's onSurface;
 * onSurfaceVariant below does the same with the variant color.
 */
@Composable
fun onSurface(m: MedicineModel) = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface)

@Composable
fun onSurfaceVariant(m: MedicineModel) = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)

// `value` is yyyy-MM-dd or blank; `calendar` is "persian" or "gregory" (null means persian).
@Composable
fun DateInput(label: String, value: String, onChange: (String) -> Unit, calendar: String?, optional: Boolean = false) {
    val kind = calendar ?: "persian"
    var open by remember { mutableStateOf(false) }
    // The field shows value converted into the chosen calendar, or blank.
    PickerField(label, if (value.isBlank()) "" else displayDate(value, kind), { open = true })
    // Returning while closed drops the remembered year, month and day, so each opening starts
    // again from value, or from today when value is blank.
    if (!open) return
    // now is the current year in the chosen calendar; the year wheel spans from 120 years before
    // it to 30 years after.
    val now = CalendarParts.from(today(), kind).first
    // CalendarParts.from gives a (year, month, day) triple in the chosen calendar. LocalDate.parse
    // throws on a value that is not yyyy-MM-dd.
    val start = CalendarParts.from(if (value.isBlank()) today() else LocalDate.parse(value), kind)
    var year by remember { mutableIntStateOf(start.first) }
    var month by remember { mutableIntStateOf(start.second) }
    var day by remember { mutableIntStateOf(start.third) }
    // Confirm converts the wheels back through CalendarParts.to and sends the result as text.
    // Clear, shown only when optional, sends blank. Cancel or tapping outside closes the dialog
    // without calling onChange.
    AlertDialog(
        { open = false },
        { TextButton({ open = false; onChange(CalendarParts.to(year, month, day, kind).toString()) }, content = ComposableSingletonsNativeUi.dateSelectLabel) },
        dismissButton = {
            if (optional) TextButton({ open = false; onChange("") }, content = ComposableSingletonsNativeUi.dateClearLabel)
            TextButton({ open = false }, content = ComposableSingletonsNativeUi.dateCancelLabel)
        },
        title = { Txt(label) },
        text = {
            Row {
                WheelInt(year, now - 120, now + 30, { year = it }, Modifier.weight(1f))
                WheelInt(month, 1, 12, { month = it }, Modifier.weight(1f))
                // The day wheel's maximum is recomputed from the current year and month on each
                // recomposition.
                WheelInt(day, 1, CalendarParts.days(year, month, kind), { day = it }, Modifier.weight(1f))
            }
        },
    )
}

// `value` is "HH:mm"; the wheels stay hour-then-minute in every language.
@Composable
fun TimeInput(label: String, value: String, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The field shows value as given, only with localized digits; it is not parsed here.
    PickerField(label, localDigits(value, LocalLanguage.current), { open = true })
    if (!open) return
    // A value that cannot be parsed starts the wheels at 08:00.
    val start = runCatching { parseClock(value) }.getOrDefault(LocalTime.of(8, 0))
    var hour by remember { mutableIntStateOf(start.hour) }
    var minute by remember { mutableIntStateOf(start.minute) }
    // Confirm formats the wheels with clockValue; cancel or tapping outside leaves value
    // unchanged.
    AlertDialog(
        { open = false },
        { TextButton({ open = false; onChange(clockValue(hour, minute)) }, content = ComposableSingletonsNativeUi.timeSelectLabel) },
        dismissButton = { TextButton({ open = false }, content = ComposableSingletonsNativeUi.timeCancelLabel) },
        title = { Txt(label) },
        text = {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // LocalLayoutDirection is forced to Ltr around the row, so in an RTL language the
                // hour wheel still sits on the left.
                Row {
                    WheelInt(hour, 0, 23, { hour = it }, Modifier.weight(1f))
                    WheelInt(minute, 0, 59, { minute = it }, Modifier.weight(1f))
                }
            }
        },
    )
}

@Composable
fun ProfileChoice(m: MedicineModel) {
    // Nothing is drawn until m.data has loaded.
    val data = m.data ?: return
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        // The chip whose id equals data.profileId() is selected; a tap runs setSettingsProfileId
        // inside m.launch.
        data.items("profiles").forEach { profile ->
            FilterChip(profile.s("id") == data.profileId(), { m.launch { setSettingsProfileId(m, profile) } }) { Txt(profile.s("name")) }
        }
    }
}

// Last good response of each server and path, kept for allowStale while the path reloads or fails.
private val remoteCache = mutableMapOf<String, JSONObject>()

// `member` sends the member token, `publicApi` no token, otherwise the customer token.
@Composable
fun remoteState(
    m: MedicineModel,
    path: String,
    retryKey: Int = 0,
    member: Boolean = false,
    publicApi: Boolean = false,
    allowStale: Boolean = false,
): RemoteResult {
    // The server and path are joined with no separator, so the same path on another server is
    // loaded and cached apart.
    val key = m.getServer() + path
    // produceState restarts when key or retryKey changes, so raising retryKey forces a reload. The
    // first value uses the cache only when allowStale is set.
    return produceState(RemoteResult(remoteCache[key]?.takeIf { allowStale }), key, retryKey) {
        // Each run first replaces what the previous run left, such as an error, with just the
        // cached data.
        value = RemoteResult(remoteCache[key]?.takeIf { allowStale })
        value = try {
            // Only successful responses are cached, and only when allowStale is set.
            RemoteResult(m.request(path, member = member, public = publicApi).also { if (allowStale) remoteCache[key] = it }, false)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown, so a key change or leaving the composition ends the run
            // instead of showing an error.
            throw failure
        } catch (failure: Exception) {
            // On failure the data already in value, the stale copy or null, is kept next to the
            // error text from m.errorText. A null message falls back to a default text.
            RemoteResult(value.data, false, m.errorText(failure.message ?: "انجام نشد؛ دوباره تلاش کنید."))
        }
    }.value
}

@Composable
fun RemoteStatus(state: RemoteResult, onRetry: () -> Unit) {
    // The loading bar and the error can show at the same time.
    if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.error.isNotBlank()) {
        // The error shows with the error colors, and retry only calls onRetry.
        Message(state.error, true)
        Secondary("تلاش دوباره", Icons.Rounded.Replay, onClick = onRetry)
    }
}

// A clock "HH:mm" in the UI language's digits, kept left to right.
@Composable
fun ClockText(time: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, digitSize: TextUnit = 17.sp) = Text(
    localDigits(time, LocalLanguage.current), modifier, color, digitSize,
    fontWeight = FontWeight.Bold, fontFamily = persianFont, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
)

// Persian or Arabic-Indic digits and separators for "fa" and "ar"; Latin otherwise.
private fun localDigits(text: String, language: String): String {
    // Only fa and ar get local digits; any other language returns digits(text) unchanged.
    val zero = when (language) { "fa" -> '۰'; "ar" -> '٠'; else -> return digits(text) }
    return digits(text).map {
        // Each ASCII digit maps by offset from the local zero, so '7' becomes zero + 7. ',' and
        // '.' become the Arabic thousands and decimal separators, so in fa "1,234.5" becomes
        // "۱٬۲۳۴٫۵".
        when (it) { in '0'..'9' -> zero + (it - '0'); ',' -> '٬'; '.' -> '٫'; else -> it }
    }.joinToString("")
}

/**
 * The pattern groups thousands and keeps at most two decimals, and US symbols ensure localDigits
 * sees ',' and '.'. For example, 1234.567 formats as 1,234.57 before localizing, and the default
 * language is fa.
 */
fun displayNumber(value: Number, language: String = "fa"): String =
    localDigits(DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value), language)

/**
 * JvmName is needed because this extension and the top-level function would both compile to a
 * static displayNumber taking a Number and a String.
 */
@JvmName("displayNumberOf")
fun Number.displayNumber(language: String = "fa") = displayNumber(this, language)

// `value` is an ISO date or date-time; a Persian date gets Persian digits.
fun displayDate(value: String, calendar: String? = "persian", withTime: Boolean = false): String {
    // A null or blank calendar means persian.
    val kind = calendar?.ifBlank { null } ?: "persian"
    // A 10-character value is read as a date at local midnight. Anything else must be an offset
    // date-time, moved to the device zone. Text that parses as neither is returned unchanged.
    val at = runCatching {
        if (value.length == 10) LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault())
        else OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
    }.getOrNull() ?: return value
    val (year, month, day) = CalendarParts.from(at.toLocalDate(), kind)
    // The output is year/MM/dd with zero-padded month and day, so month 3 and day 5 give "/03/05".
    // withTime appends " · " and the clock.
    val text = "$year/${month.toString().padStart(2, '0')}/${day.toString().padStart(2, '0')}" +
        if (withTime) " · " + clockValue(at.hour, at.minute) else ""
    // Only Persian-calendar dates get Persian digits; a Gregorian date keeps Latin digits even in
    // a Persian UI.
    return localDigits(text, if (kind == "persian") "fa" else "en")
}

/**
 * pending and created share one label, and an unknown state is returned as the raw state string.
 */
fun statusName(state: String): String = when (state) {
    "pending", "created" -> "در انتظار"
    "reserved" -> "رزرو شده"
    "awaiting_payment" -> "در انتظار پرداخت"
    "paying" -> "در حال پرداخت"
    "paid" -> "پرداخت شده"
    "confirmed" -> "تأیید شده"
    "shipped" -> "ارسال شده"
    "delivered" -> "تحویل شده"
    "sent" -> "ارسال شد"
    "cancelled" -> "لغو شده"
    "expired" -> "منقضی شده"
    "failed" -> "ناموفق"
    "unknown" -> "نامشخص"
    else -> state
}

@Composable
fun MedicineRow(m: MedicineModel, medicine: JSONObject, onClick: () -> Unit) {
    // Stock is the sum of the quantity of each HomeInventory.available entry for this medicine's
    // id, or 0 when m.data is null.
    val stock = m.data?.let { v -> HomeInventory.available(v, medicine.s("id")).sumOf { it.optDouble("quantity") } } ?: 0.0
    Surface(onClick, Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = cardSurface()) {
        Row(Modifier.padding(16.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            MedicineFormIcon(medicine)
            Column(Modifier.weight(1f)) {
                Txt(medicine.s("name"), style = MaterialTheme.typography.titleMedium)
                // A blank strength is filtered out, so no leading separator appears; the stock
                // part is never blank.
                Muted(listOf(medicine.s("strength"), "موجودی: ${displayNumber(stock)}").filter { it.isNotBlank() }.joinToString(" · "))
            }
            AppIcon(Icons.Rounded.ChevronLeft, null)
        }
    }
}

/**
 * Builds a one-row WellnessItem and runs its item lambda for index 0 in this LazyItemScope.
 */
@Composable
fun LazyItemScope.WellnessListItem(row: JSONObject, m: MedicineModel, kind: String) = WellnessItem(listOf(row), m, kind)(this, 0)

fun HomeBlockContent(
    block: HomeBlock,
    m: MedicineModel,
    blocks: List<HomeBlock>,
    bounds: SnapshotStateMap<String, Rect>,
    dragged: MutableState<String?>,
    pointerY: MutableFloatState,
    i: Int,
): @Composable () -> Unit = { HomeBlockEditorRow(block, m, blocks, bounds, dragged, pointerY, i) }

// Searches the catalog as the query or kind changes; selecting does not close the dialog by itself.
@Composable
fun CatalogPicker(
    m: MedicineModel,
    currentName: String = "",
    onClose: () -> Unit,
    onOther: ((String, Boolean) -> Unit)? = null,
    onSelect: (JSONObject) -> Unit,
) {
    // These states are remembered, so the query and filters reset whenever the dialog enters
    // composition again; the query starts from currentName.
    val query = remember { mutableStateOf(currentName) }
    val herbal = remember { mutableStateOf(false) }
    val evidenceOnly = remember { mutableStateOf(false) }
    // The search runs on the Default dispatcher and reruns when query, herbal or m.catalog change.
    // A newer key cancels the running search, and its result is dropped.
    val results by produceState(emptyList<JSONObject>(), query.value, herbal.value, m.catalog) {
        value = withContext(Dispatchers.Default) { catalogSearchResults(m, query, herbal, evidenceOnly) }
    }
    // usePlatformDefaultWidth = false together with fillMaxSize lets the dialog cover the whole
    // screen.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // safeDrawingPadding keeps the content clear of the system bars and cutouts.
            Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt("انتخاب از بانک دارو و گیاه", Modifier.weight(1f), MaterialTheme.typography.titleLarge)
                    IconButton(onClose, content = closeIcon)
                }
                Entry("جست‌وجو", query.value, { query.value = it }, icon = Icons.Rounded.Search)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips are exclusive: herbal false selects the medicinal chip.
                    FilterChip(!herbal.value, { herbal.value = false }, medicinalLabel)
                    FilterChip(herbal.value, { herbal.value = true }, herbalLabel)
                }
                // Manual entry hands over the typed query and the herbal flag; the dialog stays
                // open unless onOther closes it.
                if (onOther != null) TextButton({ onOther(query.value, herbal.value) }, content = manualEntryButtonContent)
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each row is built by CatalogListItem from the whole result list and its
                    // index.
                    items(results.size) { CatalogListItem(results, onSelect, herbal, m)(this, it) }
                    // The no-results item shows for any empty list, including while the first
                    // search is still running.
                    if (results.isEmpty()) item(content = noResultsItem)
                }
            }
        }
    }
}
