/*
 * Builds a Grid from a context and a configuration, and refuses to build without a configuration.
 */
package com.galvevik.vera.grid;

import android.content.Context;

import com.galvevik.vera.grid.common.Build;
import com.galvevik.vera.grid.configuration.Configuration;

class GridFactory implements Build<Grid> {



    private Context context;
    private Configuration configuration;

    GridFactory(Context context) {
        this.context = context;
    }

    GridFactory(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * The context-only constructor leaves configuration null, so build on such a factory always
     * throws IllegalArgumentException.
     */
    @Override
    public Grid build() throws IllegalArgumentException {
        if (configuration == null) {
            throw new IllegalArgumentException("No configuration provided to instantiate Grid");
        }
        return new Grid(context, configuration);
    }
}
