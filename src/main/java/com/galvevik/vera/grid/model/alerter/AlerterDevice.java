package com.galvevik.vera.grid.model.alerter;

/**
 * A device of the user that calls can be sent to. The id is its key in device_list; the type is
 * "mobile", "fixed" or "softphone".
 */
public class AlerterDevice {

    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "AlerterDevice{id='" + id + "', type='" + type + "'}";
    }
}
