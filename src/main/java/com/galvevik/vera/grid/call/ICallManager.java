/*
 * Contract for a call manager: CallListener objects are added and removed through subscribe and
 * unsubscribe, calls are looked up by id or listed as active or inactive, and a call can be moved
 * to an AlerterDevice or to a device given by Bluetooth flag and name, with the outcome reported
 * to a Callback.
 */
package com.galvevik.vera.grid.call;

import com.galvevik.vera.grid.base.Callback;
import com.galvevik.vera.grid.model.GridCall;
import com.galvevik.vera.grid.model.alerter.AlerterDevice;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICallManager {
  void subscribe(CallListener listener);

  void unsubscribe(CallListener listener);

  Set<CallListener> getSubscribers();

  /**
   * Devices come back keyed by String; the key's meaning is set by the implementation.
   */
  Map<String, AlerterDevice> getDevicesList();

  void switchCallToDevice(AlerterDevice device, Callback callback);

  void switchCallToDevice(final boolean isBluetooth, final String deviceName, Callback callback);

  boolean isBluetoothHeadsetAvailable();

  GridCall getCall(String callId);

  List<GridCall> getActiveCalls();

  List<GridCall> getInactiveCalls();
}
