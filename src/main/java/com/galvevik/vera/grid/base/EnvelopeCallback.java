/*
 * PushCallback with empty methods; subclasses override only the variants they need, including
 * extra Envelope overloads.
 */
package com.galvevik.vera.grid.base;

import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;

public class EnvelopeCallback implements PushCallback {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(GridError error) {
    }

    public void onSuccess(Envelope envelope) {
    }

    public void onError(Envelope envelope) {
    }
}
