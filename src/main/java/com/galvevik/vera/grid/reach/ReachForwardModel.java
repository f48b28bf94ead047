/*
 * Pairs a forward type with its value; both fields are set only in the constructor and have
 * getters but no setters, so they cannot change after construction.
 */
package com.galvevik.vera.grid.reach;

public class ReachForwardModel {

    public enum FORWARD_TYPE
    {
        FORWARD_ON_BUSY_EXTERNAL,FORWARD_ON_NO_ANSWER_EXTERNAL,FORWARD_ON_UNCONDITIONAL,FORWARD_ON_TIMEOUT
    }

    private FORWARD_TYPE type;
    private String value;

    public ReachForwardModel(FORWARD_TYPE type, String value) {
        this.type = type;
        this.value = value;
    }

    public FORWARD_TYPE getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

}
