/*
 * Keeps a per-site map of time plans in step with the time plan channel and passes override
 * changes on to listeners. When the channel is joined, onJoin replaces the map from the envelope
 * payload and hands it to internal listeners. setTimeMap and unsetTimeMap push override requests
 * on the same channel, and their callbacks report success or a GridError to internal listeners.
 * forceTimePlanRefresh only asks the channel to rejoin. The map is one shared instance that
 * getSites returns.
 */
package com.galvevik.vera.grid;

import android.util.Log;

import com.galvevik.vera.grid.base.PushCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.TimePlansMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.timeplans.ITimePlansManager;
import com.galvevik.vera.grid.timeplans.TimePlansFullPayload;
import com.galvevik.vera.grid.timeplans.TimePlansListener;
import com.galvevik.vera.grid.timeplans.TimePlansPayloadMapper;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TimePlansManager extends GridConnectedManager<TimePlansListener, TimePlansManager.TimePlansEvent> implements ITimePlansManager, ChannelStackListener {

    private final String tag = TimePlansManager.class.getSimpleName();
    /**
     * Keyed by site UUID and written only by onJoin; getSites and ON_JOIN listeners receive this
     * same instance rather than a copy, so they see each later join clear and refill it.
     */
    private final Map<UUID, TimePlansFullPayload.Site> sites = new HashMap<>();

    enum TimePlansEvent {
        ON_JOIN, SET_TIME_PLANS, UNSET_TIME_PLANS, ON_ERROR
    }

    @Override
    public void registerGridController(Grid controller) throws GeneralSecurityException {
        super.registerGridController(controller);
    }

    @Override
    public Map<UUID, TimePlansFullPayload.Site> getSites() {
        return sites;
    }

    @Override
    protected void notifyObservers(TimePlansEvent event, Object... args) {
        // Public subscribers get only the set and unset events; ON_JOIN and ON_ERROR fall to the
        // default branch and are just logged, so full payloads and errors reach internal
        // subscribers alone.
        for (Object listener : mSubscriberList) {
            switch (event) {
                case SET_TIME_PLANS:
                    ((TimePlansListener) listener).onSetTimePlans();
                    break;
                case UNSET_TIME_PLANS:
                    ((TimePlansListener) listener).onUnsetTimePlans();
                    break;
                default:
                    Log.e(tag, "Event not supported: " + event);
            }
        }
    }

    @Override
    protected void notifyInternalObservers(TimePlansEvent event, Object... args) {
        for (Object listener : mSubscriberInternalList) {
            switch (event) {
                case SET_TIME_PLANS:
                    ((TimePlansListener) listener).onSetTimePlans();
                    break;
                case UNSET_TIME_PLANS:
                    ((TimePlansListener) listener).onUnsetTimePlans();
                    break;
                case ON_JOIN: {
                    ((TimePlansListener) listener).onTimePlansFull((Map<UUID, TimePlansFullPayload.Site>) args[0]);
                    break;
                }
                case ON_ERROR: {
                    ((TimePlansListener) listener).onTimePlansError((GridError) args[0]);
                    break;
                }
                default:
                    Log.e(tag, "Event not supported: " + event);
            }

        }
    }

    @Override
    public void onJoin(final Envelope envelope) {
        // Clearing first drops sites that are missing from the new payload instead of merging them
        // with the previous join.
        sites.clear();
        Map<UUID, TimePlansFullPayload.Site> sitesResult = TimePlansPayloadMapper.MAP.fromJson(envelope.getPayload()).getSites();
        sites.putAll(sitesResult);
        notifyInternalObservers(TimePlansEvent.ON_JOIN, sites);
    }

    @Override
    public void onError(GridError error) {
        // No-op
    }

    @Override
    public void setTimeMap(final String siteId, final String timePlanOverride) {

        final PushCallback callback = new PushCallback() {

            @Override
            public void onSuccess() {
                notifyInternalObservers(TimePlansEvent.SET_TIME_PLANS);
            }

            @Override
            public void onError(GridError gridError) {
                notifyInternalObservers(TimePlansEvent.ON_ERROR, gridError);
            }
        };

        // Listeners hear nothing when this call returns; SET_TIME_PLANS or ON_ERROR is sent only
        // once the channel invokes the callback.
        grid.getTimePlanChannelInternal().push("set_timeplan_override",
                TimePlansMapper.mapSetTimeMap(siteId, timePlanOverride), callback);
    }

    @Override
    public void unsetTimeMap(final String siteId) {

        final PushCallback callback = new PushCallback() {

            @Override
            public void onSuccess() {
                notifyInternalObservers(TimePlansEvent.UNSET_TIME_PLANS);
            }

            @Override
            public void onError(GridError gridError) {
                notifyInternalObservers(TimePlansEvent.ON_ERROR, gridError);
            }
        };

        // With no grid registered the push is skipped and neither callback runs, so listeners get
        // no event at all for this call.
        if (grid != null) {
            grid.getTimePlanChannelInternal().push("unset_timeplan_override",
                    TimePlansMapper.mapUnsetTimeMap(siteId), callback);
        }
    }

    @Override
    public void forceTimePlanRefresh() {
        // Only rejoins the channel; the site map changes only if a join then reaches onJoin.
        grid.getTimePlanChannelInternal().forceJoin();
    }
}
