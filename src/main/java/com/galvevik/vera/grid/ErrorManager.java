/*
 * Builds GridError objects using the Android Context given at construction. One path converts a
 * channel Envelope through ErrorBuilder.transform; the other rebuilds an existing error.
 */
package com.galvevik.vera.grid;

import android.content.Context;

import com.galvevik.vera.grid.error.ErrorBuilder;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;

public class ErrorManager {
    public final String TAG = this.getClass().getSimpleName();
    private Context context;

    ErrorManager(Context context) {
        this.context = context;
    }

    public GridError prepareGridError(Envelope envelope) {
        return ErrorBuilder.transform(envelope, context);
    }

    @SuppressWarnings("WeakerAccess")
    public GridError prepareGridError(GridError currentError) {
        // The new error keeps the type and code, and replaces the message with one ErrorBuilder
        // derives from the old message, the code and the context.
        GridError error = new GridError(
                currentError.getErrorType(),
                currentError.getErrorCode(),
                ErrorBuilder.extractErrorCodeMessage(
                        currentError.getErrorMessage(),
                        currentError.getErrorCode(),
                        context)
        );
        return error;
    }


}
