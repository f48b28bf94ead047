/*
 * Gets a channel's join result as an Envelope, or its failure as a GridError.
 */
package com.galvevik.vera.grid.channel;

import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.phoenix.Envelope;

public interface ChannelListener {

  void onJoin(Envelope envelope);

  void onError(GridError error);
}
