/*
 * Contract for obtaining the shared Grid and for setting or reading the configuration it is built
 * from.
 */
package com.galvevik.vera.grid;

import android.content.Context;

import com.galvevik.vera.grid.configuration.Configuration;

public interface GridProvide {
    Grid obtain(Context context);
    void setConfiguration(Configuration configuration);
    Configuration getConfiguration();
}
