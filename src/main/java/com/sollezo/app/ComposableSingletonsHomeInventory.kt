package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.runtime.Composable

/** Add icon and label of the "add at home" button. */
internal val AddAtHomeButtonContent: @Composable RowScope.() -> Unit = {
    AppIcon(Icons.Rounded.Add, null)
    Txt("\u062b\u0628\u062a \u062f\u0631 \u062e\u0627\u0646\u0647")
}

/** Label of the "show to doctor" outlined button. */
internal val ShowToDoctorButtonContent: @Composable RowScope.() -> Unit = {
    Txt("\u0646\u0645\u0627\u06cc\u0634 \u0628\u0647 \u067e\u0632\u0634\u06a9")
}

/** List item shown when the inventory has no medications. */
internal val EmptyInventoryItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "\u062f\u0627\u0631\u0648\u06cc\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
        "\u062f\u0627\u0631\u0648\u0647\u0627\u06cc \u062f\u0627\u062e\u0644 \u062e\u0627\u0646\u0647 \u0631\u0627 \u0627\u0632 \u00ab\u062b\u0628\u062a \u062f\u0631 \u062e\u0627\u0646\u0647\u00bb \u0627\u0636\u0627\u0641\u0647 \u06a9\u0646\u06cc\u062f.",
    )
}

/** Close icon. */
internal val CloseIconContent: @Composable () -> Unit = {
    AppIcon(Icons.Rounded.Close, null)
}

/** Label of the "add custom time" text button. */
internal val AddCustomTimeButtonContent: @Composable RowScope.() -> Unit = {
    Txt("\u0627\u0641\u0632\u0648\u062f\u0646 \u0633\u0627\u0639\u062a \u062f\u0644\u062e\u0648\u0627\u0647")
}
