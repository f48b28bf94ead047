/*
 * Gives an empty body for every CallListener method, so a listener can extend it and override only
 * the events it cares about while ignoring the rest.
 */
package com.galvevik.vera.grid.call;

import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.model.GridCall;
import com.galvevik.vera.grid.model.Reason;

public class CallListenerAdapter implements CallListener {

  @Override
  public void onCallInitiated(GridCall call) {
  }

  @Override
  public void onProgress(GridCall call) {
  }

  @Override
  public void onRinging(GridCall call) {
  }

  @Override
  public void onAnswered(GridCall call) {
  }

  @Override
  public void onHold(GridCall call) {
  }

  @Override
  public void onHoldRemote(GridCall call) {
  }

  @Override
  public void onUnhold(GridCall call) {
  }

  @Override
  public void onUnholdRemote(GridCall call) {

  }

  /**
   * Does nothing, like the rest; a subclass that must react when a call ends has to override this,
   * since the Reason is otherwise dropped.
   */
  @Override
  public void onEndCall(GridCall call, Reason reason) {
  }

  @Override
  public void onTick(GridCall call) {
  }

  @Override
  public void onError(GridError gridError) {
  }

  @Override
  public void onCallIncoming(GridCall call) {
  }

  @Override
  public void onActiveCallToggle() {}
}
