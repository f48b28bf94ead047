/*
 * Join parameters carrying only a version string, which setVersion can replace after construction
 * and subclasses can read as a protected field.
 */
package com.galvevik.vera.grid.base;

/**
 * Doesn't contain any custom values, only the version.
 */
public class EmptyJoinParams {

    public static final String VERSION = "version";
    protected String version;

    public EmptyJoinParams(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
