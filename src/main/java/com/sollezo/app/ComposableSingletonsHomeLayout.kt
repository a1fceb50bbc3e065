package com.sollezo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.runtime.Composable

/** Label of the "reset default layout" text button. */
internal val ResetLayoutButtonContent: @Composable RowScope.() -> Unit = {
    Txt("\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u062f\u0646 \u0686\u06cc\u062f\u0645\u0627\u0646 \u067e\u06cc\u0634\u200c\u0641\u0631\u0636")
}

/** "Move up" icon. */
internal val MoveUpIconContent: @Composable () -> Unit = {
    AppIcon(Icons.Rounded.KeyboardArrowUp, tr("\u0628\u0627\u0644\u0627\u062a\u0631"))
}

/** "Move down" icon. */
internal val MoveDownIconContent: @Composable () -> Unit = {
    AppIcon(Icons.Rounded.KeyboardArrowDown, tr("\u067e\u0627\u06cc\u06cc\u0646\u200c\u062a\u0631"))
}

/** "Smaller" icon. */
internal val ShrinkIconContent: @Composable () -> Unit = {
    AppIcon(Icons.Rounded.Remove, tr("\u06a9\u0648\u0686\u06a9\u200c\u062a\u0631"))
}

/** "Larger" icon. */
internal val EnlargeIconContent: @Composable () -> Unit = {
    AppIcon(Icons.Rounded.Add, tr("\u0628\u0632\u0631\u06af\u200c\u062a\u0631"))
}
