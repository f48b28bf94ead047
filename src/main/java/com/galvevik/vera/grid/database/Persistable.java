/*
 * Converts an object to and from a GridEntityDTO, exposing its uuid and entity identifier.
 */
package com.galvevik.vera.grid.database;

public interface Persistable<T> {

    GridEntityDTO serialize();

    GridEntityDTO instantiate();

    T populateWithData(GridEntityDTO dto);

    String getIdentifier();

    String getUuid();
}
