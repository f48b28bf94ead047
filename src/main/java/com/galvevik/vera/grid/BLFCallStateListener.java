/*
 * Callback interface for call updates: string-keyed maps of calls and of call metadata, and a
 * notice when a call ends.
 */
package com.galvevik.vera.grid;

import com.galvevik.vera.grid.model.alerter.AlerterCall;
import com.galvevik.vera.grid.model.alerter.AlerterCallMeta;

import java.util.HashMap;

public interface BLFCallStateListener {
  void callStateChanged(HashMap<String, AlerterCall> calls);

  void callInfosChanged(HashMap<String, AlerterCallMeta> alerterCallInfoHashMap);

  void callEnded();
}
