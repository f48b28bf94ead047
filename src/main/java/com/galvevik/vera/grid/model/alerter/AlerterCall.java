/*
 * Pairs a call's rcId with its list of AlerterCallMeta entries; both start null and change only
 * through the setters.
 */
package com.galvevik.vera.grid.model.alerter;

import java.util.List;

public class AlerterCall {
    private String rcId;
    private List<AlerterCallMeta> metas;

    public String getRcId() {
        return rcId;
    }

    public void setRcId(String rcId) {
        this.rcId = rcId;
    }

    public List<AlerterCallMeta> getMetas() {
        return metas;
    }

    public void setMetas(List<AlerterCallMeta> metas) {
        this.metas = metas;
    }

    @Override
    public String toString() {
        // The list's own formatting calls each meta's toString, so the full metadata appears
        // inline.
        return "AlerterCall{" +
                "rcId='" + rcId + '\'' +
                ", metas=" + metas +
                '}';
    }
}
