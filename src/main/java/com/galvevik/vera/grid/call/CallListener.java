/*
 * Callback interface for call events: every method except onError and onActiveCallToggle receives
 * the GridCall concerned, onEndCall also gets a Reason, onError gets only a GridError, and
 * onActiveCallToggle takes no arguments.
 */
package com.galvevik.vera.grid.call;

import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.model.GridCall;
import com.galvevik.vera.grid.model.Reason;

public interface CallListener {

  void onCallInitiated(GridCall call);

  void onProgress(GridCall call);

  void onRinging(GridCall call);

  void onAnswered(GridCall call);

  void onHold(GridCall call);

  void onHoldRemote(GridCall call);

  void onUnhold(GridCall call);

  void onUnholdRemote(GridCall call);

  void onEndCall(GridCall call, Reason reason);

  void onTick(GridCall call);

  void onError(GridError error);

  void onCallIncoming(GridCall call);

  void onActiveCallToggle();
}
