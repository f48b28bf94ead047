package com.galvevik.vera.grid;

import java.security.GeneralSecurityException;

/**
 * Parent class for managers requiring the {@link Grid} Controller.
 */
abstract class GridConnectedManager<T,E> extends BaseManager<T, E> implements GridController {

    /**
     * Null until registerGridController is called, so subclasses must not use it before then.
     */
    protected Grid grid;

    @Override
    public void registerGridController(Grid gridController) throws GeneralSecurityException {
        grid = gridController;
    }
}
