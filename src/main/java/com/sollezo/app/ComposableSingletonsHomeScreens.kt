/*
 * Holds a fixed set of composable lambdas for home screens, each built once as a property of a
 * singleton object: bodies for buttons, an icon, a title and an empty-list item. Callers pass them
 * into Compose slot parameters. The RowScope ones fit button content slots, the LazyItemScope one
 * fits a lazy list item, and the plain ones fit icon or title slots. None captures outer state, so
 * the same instance is reused across recompositions. CompositionLocal and MaterialTheme values
 * inside them resolve where each lambda is invoked.
 */
package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.DashboardCustomize
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHomeScreens {
    /**
     * Shows an 18 dp icon and a label separated by a 6 dp spacer, with no content description, so
     * the text alone describes the button to accessibility services.
     */
    val homeLayoutButtonContent: @Composable RowScope.() -> Unit = @Composable {
        AppIcon(
            imageVector = Icons.Rounded.DashboardCustomize,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Txt("چیدمان خانه")
    }

    /**
     * Reads LocalHomeBlockSize at the call site. A value of 0 gives 8 dp of padding on every side,
     * and any other value gives 14 dp. The icon is tinted with the theme primary color.
     */
    val medicineBlockIcon: @Composable () -> Unit = @Composable {
        AppIcon(
            imageVector = Icons.Rounded.Medication,
            contentDescription = null,
            // Compact home blocks get less padding around the icon
            modifier = Modifier.padding(if (LocalHomeBlockSize.current == 0) 8.dp else 14.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Unlike the home layout button content, there is no spacer and no size modifier here, so the
     * icon keeps its default size.
     */
    val undoTakenButtonContent: @Composable RowScope.() -> Unit = @Composable {
        AppIcon(
            imageVector = Icons.AutoMirrored.Rounded.Undo,
            contentDescription = null,
        )
        Txt("برگرداندن")
    }

    val takenButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // The label uses onPrimary instead of the inherited content color, so it only contrasts
        // when drawn over a primary-colored surface.
        Txt("مصرف کردم", color = MaterialTheme.colorScheme.onPrimary)
    }

    val skipButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("رد کردن")
    }

    /**
     * Typed with a LazyItemScope receiver so it can be passed directly as the body of a lazy list
     * item.
     */
    val noMedicineFoundItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyState("دارویی پیدا نشد")
    }

    val relatedPrescriptionButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("مشاهدهٔ نسخهٔ مرتبط")
    }

    val editBatchButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // Positional arguments are the image vector and a null content description.
        AppIcon(Icons.Rounded.Edit, null)
        Txt("ویرایش")
    }

    val adjustStockButtonContent: @Composable RowScope.() -> Unit = @Composable {
        AppIcon(Icons.Rounded.Inventory2, null)
        Txt("اصلاح موجودی")
    }

    val stopScheduleButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("توقف")
    }

    val editScheduleButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("ویرایش")
    }

    val recordDoseButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("ثبت مصرف")
    }

    /**
     * Both the icon and the label use the error color, overriding whatever content color the
     * enclosing button supplies.
     */
    val deleteMedicineButtonContent: @Composable RowScope.() -> Unit = @Composable {
        AppIcon(
            imageVector = Icons.Rounded.DeleteOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
        Txt("حذف دارو", color = MaterialTheme.colorScheme.error)
    }

    val saveStockButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("ذخیره")
    }

    val cancelStockButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("انصراف")
    }

    /**
     * Has no receiver, so it fits a plain title slot rather than a button row.
     */
    val adjustStockTitle: @Composable () -> Unit = @Composable {
        Txt("اصلاح موجودی")
    }

    /**
     * Uses the same text as the undo-taken content but has no icon.
     */
    val undoSkippedButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Txt("برگرداندن")
    }
}
