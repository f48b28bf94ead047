/*
 * Marker interface narrowing channel listeners to the phonebook; declares no methods.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.channel.ChannelListener;

public interface PhonebookListener extends ChannelListener {
}
