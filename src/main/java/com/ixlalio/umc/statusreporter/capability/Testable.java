package com.ixlalio.umc.statusreporter.capability;

/**
 * Defines a capability for testable logs.
 */
public interface Testable {

    /**
     * Toggle the test mode between
     * active and inactive.
     */
    void toggleTestMode();

    /**
     * Determine if test mode is on.
     *
     * @return True if it is active, false otherwise.
     */
    boolean isInTestMode();
}
