/*
 * Groups plain text labels as composable lambdas on one object; each is built once at
 * initialization and reused wherever it is passed.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsQuickAccess {
    val editLabel: @Composable RowScope.() -> Unit = { Txt("ویرایش") }
    val confirmLabel: @Composable RowScope.() -> Unit = { Txt("تأیید") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Txt("انصراف") }
    /**
     * Unlike the row-scoped labels above, this one and the next take no receiver, so they fit any
     * composable slot.
     */
    val shrinkSlotsTitle: @Composable () -> Unit = { Txt("کاهش تعداد میان‌برها؟") }
    val shrinkSlotsText: @Composable () -> Unit = { Txt("میان‌برهای انتهای فهرست حذف می‌شوند؛ اطلاعات داروها باقی می‌ماند.") }
    val closeLabel: @Composable RowScope.() -> Unit = { Txt("بستن") }
    val pickerTitle: @Composable () -> Unit = { Txt("انتخاب دسترسی سریع") }
}
