/*
 * Supplies an object on demand, looked up by class in GridChannel.getDependency.
 */
package com.galvevik.vera.grid.channel;

public interface GridChannelDependencyProvider {
    Object getDependency();
}
