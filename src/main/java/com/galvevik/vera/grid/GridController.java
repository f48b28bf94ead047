/*
 * Contract for components that are handed the Grid after construction.
 */
package com.galvevik.vera.grid;

import java.security.GeneralSecurityException;

public interface GridController {
    public void registerGridController(Grid gridController) throws GeneralSecurityException;
}
