/*
 * Holds the process-wide Grid in a single enum constant, creating it lazily from an application
 * context and tearing it down on context destroy. Creation uses the configuration set through
 * setConfiguration, or else reads server endpoints from the app's BuildConfig by reflection. It
 * then builds the Grid through GridFactory and passes the context create on to it. A configuration
 * set after the grid exists only takes effect once the grid is destroyed and built again.
 */
package com.galvevik.vera.grid;

import android.content.Context;
import android.util.Log;

import com.galvevik.vera.grid.configuration.Configuration;
import com.galvevik.vera.grid.configuration.ConfigurationBuilder;
import com.galvevik.vera.grid.configuration.Endpoint;

import java.lang.reflect.Field;

public enum GridProvider implements GridProvide, ContextLifecycle {

    INSTANCE {
        private Grid grid;
        private final String tag = "GridProvider";
        private Configuration configuration;

        // Builds the grid on first use; if the build fails, null is returned and each later call
        // tries again.
        @Override
        public synchronized Grid obtain(Context context) {
            if (grid == null) {
                onContextCreate(context);
            }
            return grid;
        }

        @Override
        public void setConfiguration(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public Configuration getConfiguration() {
            return configuration;
        }

        // An existing grid is left untouched with a warning. Otherwise the application context,
        // not the caller's, is used both to build the grid and for its own context create. A
        // failed build is only logged, which leaves grid null.
        @Override
        public synchronized void onContextCreate(Context context) {
            if (grid != null) {
                Log.w(tag, "Grid is already initialized.");
                return;
            }
            Context applicationContext = context.getApplicationContext();
            if (grid == null) {
                synchronized (Grid.class) {
                    if (grid == null) {
                        initFromBuildConfiguration(applicationContext);
                        try {
                            grid = new GridFactory(applicationContext, configuration).build();
                            Log.i(tag, "Grid instance " + "CREATED: " + grid);
                        } catch (IllegalArgumentException exception) {
                            Log.e(tag, exception.getMessage(), exception);
                        }
                    }
                }
            }
            // The grid receives its context create only here, right after a build in this call.
            if (grid != null) {
                grid.onContextCreate(applicationContext);
            } else {
                Log.e(tag, "No Grid instantiated.");
            }
        }

        // Destroys and clears the grid so that the next obtain builds a new one; the
        // configuration, including one read from BuildConfig, is kept.
        @Override
        public synchronized void onContextDestroy() {
            if (grid != null) {
                grid.onContextDestroy();
                Log.i(tag, "Grid instance " + "DESTROYED: " + grid);
                grid = null;
            } else {
                Log.w(tag, "Grid is already un initialized.");
            }
        }

        // Leaves an externally set configuration alone and only logs its endpoints. Otherwise it
        // looks up <package>.BuildConfig and needs all five fields: SSL, SSL_HASH, SERVER_URL,
        // MEETINGS_URL and MEETINGS_SSL_HASH. The meetings endpoint reuses the main endpoint's SSL
        // flag. A missing class or field is only logged, which leaves configuration null, so the
        // factory then rejects the build.
        private void initFromBuildConfiguration(Context context) {
            if (this.configuration != null) {
                // Configuration provided externally by end-user
                String message = String.format("Grid configuration provided by end-user: %s, %s, %b",
                        configuration.getMainEndpoint().getUrl(), configuration.getMeetingsEndpoint().getUrl(), configuration.isSsl());
                Log.i(tag, message);
            } else {
                // Using reflection since the library does not have a reference to the app's BuildConfig to get the build variables
                try {
                    String buildConfigClassName = context.getPackageName() + ".BuildConfig";
                    Class<?> clazz;
                    try {
                        clazz = Class.forName(buildConfigClassName);
                        Field fieldSSL = clazz.getField("SSL");
                        Field fieldSSLHASH = clazz.getField("SSL_HASH");
                        Field fieldSERVERURL = clazz.getField("SERVER_URL");
                        Field fieldMEETINGSURL = clazz.getField("MEETINGS_URL");
                        Field fieldMEETINGSSSLHASH = clazz.getField("MEETINGS_SSL_HASH");

                        // BuildConfig fields are static, so the object passed to get is ignored.
                        boolean isSsl = (Boolean) fieldSSL.get(new Object());
                        String sslHash = (String) fieldSSLHASH.get(new Object());
                        String serverUrl = (String) fieldSERVERURL.get(new Object());
                        String meetingsUrl = (String) fieldMEETINGSURL.get(new Object());
                        String meetingsSSLHash = (String) fieldMEETINGSSSLHASH.get(new Object());

                        // Configuration with variables defined in the build configuration
                        String message = String.format("Grid configuration provided by Gradle plugin: %s, %s, %b, %s, %s",
                                serverUrl, meetingsUrl, isSsl, sslHash, meetingsSSLHash);
                        Log.i(tag, message);

                        Endpoint primaryServer = new Endpoint(serverUrl, "Main server", isSsl, sslHash);
                        Endpoint meetingsServer = new Endpoint(meetingsUrl, "Meetings", primaryServer.isSsl(), meetingsSSLHash);
                        configuration = new ConfigurationBuilder()
                                .setMainEndpoint(primaryServer)
                                .setMeetingsEndpoint(meetingsServer)
                                .build();
                    } catch (ClassNotFoundException exception) {
                        // No BuildConfig class found for the app package
                        Log.e(tag, exception.getMessage(), exception);
                    }

                } catch (NoSuchFieldException | IllegalAccessException exception) {
                    Log.w(tag, "No Grid configuration provided by Gradle plugin");
                }
            }
        }

    }
}
