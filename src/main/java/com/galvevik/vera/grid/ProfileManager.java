/*
 * Connects the profile channel to ProfileUpdateListener subscribers, turning channel lifecycle
 * callbacks and get/set request replies into listener events. When the channel is joined,
 * subscribers are told they are connected and an own-profile fetch is pushed at once; any channel
 * error is reported only as a disconnection. getProfile and setProfile push named requests on the
 * profile channel, and their reply callbacks feed notifyObservers. That method casts and converts
 * each event's payload. Error envelopes are turned into GridError objects through the grid's error
 * manager only when the event is dispatched.
 */
package com.galvevik.vera.grid;

import com.galvevik.vera.grid.base.EnvelopeCallback;
import com.galvevik.vera.grid.channel.ChannelStackListener;
import com.galvevik.vera.grid.error.GridError;
import com.galvevik.vera.grid.mapper.ProfileMapper;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.galvevik.vera.grid.profile.IProfileManager;
import com.galvevik.vera.grid.profile.Profile;
import com.galvevik.vera.grid.profile.ProfileUpdateListener;

public class ProfileManager extends GridConnectedManager<ProfileUpdateListener, ProfileManager.ProfileEvent> implements IProfileManager, ChannelStackListener {

    private String TAG = "ProfileManager";

    /**
     * The GridError detail is dropped here; subscribers learn only that the profile connection is
     * gone.
     */
    @Override
    public void onError(GridError gridError) {
        this.notifyObservers(ProfileEvent.PROFILE_DISCONNECTED);
    }

    /**
     * Connected is announced before the fetch is pushed, so a subscriber always sees
     * PROFILE_CONNECTED before the PROFILE_RECEIVED or PROFILE_RECEIVE_ERROR that this join
     * triggers.
     */
    @Override
    public void onJoin(Envelope envelope) {
        this.notifyObservers(ProfileEvent.PROFILE_CONNECTED);
        getProfile();
    }

    /**
     * Callers must pass values[0] as a Profile for PROFILE_RECEIVED and as an Envelope for both
     * error events, or the cast or index fails; the other events ignore values. prepareGridError
     * runs inside the loop, so each subscriber gets its own GridError built from the same
     * envelope.
     */
    @Override
    protected void notifyObservers(ProfileEvent event, Object... values) {
        for (ProfileUpdateListener listener : mSubscriberList) {
            switch (event) {
                case PROFILE_RECEIVED:
                    listener.onProfileReceived((Profile) values[0]);
                    break;
                case PROFILE_SET:
                    listener.onProfileSet();
                    break;
                case PROFILE_RECEIVE_ERROR:
                    listener.onProfileReceiveError(grid.getErrorManager().prepareGridError((Envelope) values[0]));
                    break;
                case PROFILE_SET_ERROR:
                    listener.onProfileSetError(grid.getErrorManager().prepareGridError((Envelope) values[0]));
                    break;
                case PROFILE_CONNECTED:
                    listener.onProfileConnected();
                    break;
                case PROFILE_DISCONNECTED:
                    listener.onProfileDisconnected();
                    break;
            }
        }
    }

    /**
     * Same dispatch and payload contract as notifyObservers, but walks the internal subscriber
     * list; nothing in this class calls it.
     */
    @Override
    protected void notifyInternalObservers(ProfileEvent event, Object... values) {
        for (ProfileUpdateListener listener : mSubscriberInternalList) {
            switch (event) {
                case PROFILE_RECEIVED:
                    listener.onProfileReceived((Profile) values[0]);
                    break;
                case PROFILE_SET:
                    listener.onProfileSet();
                    break;
                case PROFILE_RECEIVE_ERROR:
                    listener.onProfileReceiveError(grid.getErrorManager().prepareGridError((Envelope) values[0]));
                    break;
                case PROFILE_SET_ERROR:
                    listener.onProfileSetError(grid.getErrorManager().prepareGridError((Envelope) values[0]));
                    break;
                case PROFILE_CONNECTED:
                    listener.onProfileConnected();
                    break;
                case PROFILE_DISCONNECTED:
                    listener.onProfileDisconnected();
                    break;
            }
        }
    }


    /**
     * A null id makes the request payload the empty node rather than a UID-carrying node.
     */
    @Override
    public void getProfile() {
        this.getProfile(null);
    }


    @Override
    public void getProfile(String profileID) {
        grid.getProfileChannelInternal().push("get_profile",
                (profileID == null ? ProfileMapper.mapEmptyNode() : ProfileMapper.mapProfileWithUID(profileID)), new EnvelopeCallback() {
                    @Override
                    public void onSuccess(Envelope envelope) {
                        super.onSuccess(envelope);
                        // The reply payload is mapped to a Profile here, so listeners never see
                        // the raw envelope on success.
                        notifyObservers(ProfileEvent.PROFILE_RECEIVED, ProfileMapper.mapProfile(envelope.getPayload()));
                    }

                    @Override
                    public void onError(Envelope envelope) {
                        super.onError(envelope);
                        // The raw envelope is passed on and turned into a GridError inside
                        // notifyObservers.
                        notifyObservers(ProfileEvent.PROFILE_RECEIVE_ERROR, envelope);
                    }
                });
    }


    @Override
    public void setProfile(Profile profile) {
        // The payload is built by ProfileMapper from the whole Profile; success carries no data
        // back, so PROFILE_SET has no values.
        grid.getProfileChannelInternal().push("set_profile", ProfileMapper.mapProfileUpdateNode(profile), new EnvelopeCallback() {
            @Override
            public void onSuccess(Envelope envelope) {
                super.onSuccess(envelope);
                notifyObservers(ProfileEvent.PROFILE_SET);
            }

            @Override
            public void onError(Envelope envelope) {
                super.onError(envelope);
                notifyObservers(ProfileEvent.PROFILE_SET_ERROR, envelope);
            }
        });
    }

    enum ProfileEvent {
        PROFILE_RECEIVED,
        PROFILE_SET,
        PROFILE_RECEIVE_ERROR,
        PROFILE_SET_ERROR,
        PROFILE_CONNECTED,
        PROFILE_DISCONNECTED,
    }
}
