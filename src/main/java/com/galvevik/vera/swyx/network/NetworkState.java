/*
 * Network transition states, each paired with a fixed integer code so that a state can be passed
 * as an int and mapped back by getByValue.
 */
package com.galvevik.vera.swyx.network;

public enum NetworkState {

    UNDEFINED(0),
    TURNON(1),
    TURNOFF(2),
    SWITCHED(3),
    KEEPON(4),
    KEEPOFF(5);

    private final int value;

    /**
     * Linear scan over all constants; a code with no match, such as 6, gives null.
     */
    public static NetworkState getByValue(final int value) {

        for (NetworkState state : values()) {

            if (state.value == value) {

                return state;
            }
        }

        return null;
    }

    NetworkState(final int value) {

        this.value = value;
    }

    public int getValue() {

        return value;
    }
}
