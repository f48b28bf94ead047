/*
 * Holds one shared composable lambda that draws a placeholder avatar. The lambda is built once
 * when the class loads, keyed by a fixed integer, with avatarPlaceholder as its body. Callers
 * fetch the same instance through the getter rather than making a new lambda each time. The body
 * records source information and wraps the avatar call in trace start and end events when tracing
 * is on. It skips the whole group when the change flags allow.
 */
package com.ixlalio.umc.swyx.picker;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.ixlalio.umc.grid.compose.ui.components.GeneralComponentsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$SwyxContactNumberPickerKt {
    public static final ComposableSingletons$SwyxContactNumberPickerKt INSTANCE = new ComposableSingletons$SwyxContactNumberPickerKt();
    private static Function2<Composer, Integer, Unit> lambda$_121079184 = (Function2) ComposableLambdaKt.composableLambdaInstance(-121079184,
            false,
            (Function2<Composer, Integer, Unit>) ComposableSingletons$SwyxContactNumberPickerKt::avatarPlaceholder);

    ComposableSingletons$SwyxContactNumberPickerKt() {
        super();
    }

    /** Renders an avatar with an empty identifier and default presence settings. */
    static final Unit avatarPlaceholder(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C587@23303L108:SwyxContactNumberPicker.kt#dwty9x");
        // When the low two bits of changed equal 2, the first argument is false, so the composer
        // may skip to the group end instead of redrawing; bit 0 is passed on separately.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-121079184, changed, -1,
                        "com.ixlalio.umc.swyx.picker.ComposableSingletons$SwyxContactNumberPickerKt.lambda$-121079184.<anonymous> (SwyxContactNumberPicker.kt:587)");
            }
            GeneralComponentsKt.AvatarWithPresence_RN99R9E("", 0.0F, 0.0F, false, 0L, null, null, composer, 3078, 118);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_121079184$app_swyxRelease() {
        return lambda$_121079184;
    }
}
