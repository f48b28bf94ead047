package androidx.compose.remote.creation.compose.widgets

import androidx.compose.remote.creation.compose.action.Action
import androidx.compose.remote.creation.compose.modifier.RemoteModifier
import androidx.compose.remote.creation.compose.modifier.clickable
import androidx.compose.runtime.Composable

/**
 * Overrides the click with a new action propagating the widget Id
 *
 * @param function The callback to be called when clicked
 * @return A [RemoteModifier] for chaining.
 */
@Composable
public fun RemoteModifier.onClick(function: () -> Unit): RemoteModifier {
    // Reads the widget provided by the enclosing composition, so this modifier only works inside
    // one that supplies localWidget.
    val widget = localWidget.current
    // The action carries the widget id so the callback is bound to this widget.
    val action: Action =
        WidgetLambdaAction(
            widget.widgetId,
            function,
        )
    return clickable(action)
}
