/*
 * Packs the texts and callbacks of a two-button alert into an immutable DialogProperties and hands
 * it, with a DialogScope, to AlertDialogController.show. postDialogProperties is the entry point
 * and returns whatever String show returns. DialogProperties also has neutral-button fields, which
 * this entry point leaves null.
 */
package com.ixlalio.umc.utils.ui.views;

import com.ixlalio.umc.grid.compose.utils.AlertDialogController;
import com.ixlalio.umc.grid.compose.utils.DialogScope;

public class AlertDialogUtils {
    /**
     * The private constructor blocks instantiation; the class only offers static members.
     */
    private AlertDialogUtils() {}
    public static String postDialogProperties(DialogScope dialogScope, String title, String message,
                                            String positiveButtonText,
                                            Runnable onPositiveCallback,
                                            String negativeButtonText,
                                            Runnable onNegativeCallback) {
        // Arguments are stored as given, with no null checks.
        return AlertDialogController.show(dialogScope, new DialogProperties(title, message, positiveButtonText, onPositiveCallback, negativeButtonText, onNegativeCallback));
    }
    /**
     * Fields are public and final, so a holder reads them directly and they cannot change after
     * construction.
     */
    public static class DialogProperties {
        public final String title;
        public final String message;
        public final String positiveButtonText;
        public final Runnable onPositiveCallback;
        public final String negativeButtonText;
        public final Runnable onNegativeCallback;
        public final String neutralButtonText;
        public final Runnable onNeutralCallback;
        /**
         * The constructors have no access modifier, so only code in this package can build
         * instances; this one delegates with a null neutral text and callback.
         */
        DialogProperties(String title, String message, String positiveButtonText,
                         Runnable onPositiveCallback,
                         String negativeButtonText,
                         Runnable onNegativeCallback) {
            this(title, message, positiveButtonText, onPositiveCallback, negativeButtonText, onNegativeCallback, null, null);
        }
        DialogProperties(String title, String message, String positiveButtonText,
                         Runnable onPositiveCallback,
                         String negativeButtonText,
                         Runnable onNegativeCallback,
                         String neutralButtonText,
                         Runnable onNeutralCallback) {
            this.title = title;
            this.message = message;
            this.positiveButtonText = positiveButtonText;
            this.onPositiveCallback = onPositiveCallback;
            this.negativeButtonText = negativeButtonText;
            this.onNegativeCallback = onNegativeCallback;
            this.neutralButtonText = neutralButtonText;
            this.onNeutralCallback = onNeutralCallback;
        }

    }
}
