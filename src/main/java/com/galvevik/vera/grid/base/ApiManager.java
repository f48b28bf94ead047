/*
 * Declares, without implementing, the accessors through which the library reaches each manager,
 * channel, socket and helper object. Public methods expose most managers through interfaces such
 * as ISettingsManager or IPhonebookManager. Protected methods, most named with an Internal suffix,
 * return concrete classes and can be called only from subclasses and from classes in this package.
 * No state or call order is defined here; a subclass decides how each object is created and
 * whether repeated calls return the same one.
 */
package com.galvevik.vera.grid.base;

import com.galvevik.vera.grid.AlerterManager;
import com.galvevik.vera.grid.CallLogManager;
import com.galvevik.vera.grid.ChatManager;
import com.galvevik.vera.grid.ConnectionManager;
import com.galvevik.vera.grid.DialoxManager;
import com.galvevik.vera.grid.DriveManager;
import com.galvevik.vera.grid.ErrorManager;
import com.galvevik.vera.grid.EventBusManager;
import com.galvevik.vera.grid.GridCallManager;
import com.galvevik.vera.grid.IConnectionManager;
import com.galvevik.vera.grid.LifecycleStatusManager;
import com.galvevik.vera.grid.NotificationManager;
import com.galvevik.vera.grid.PhoenixSocket;
import com.galvevik.vera.grid.PhonebookManager;
import com.galvevik.vera.grid.ProfileManager;
import com.galvevik.vera.grid.QueueManager;
import com.galvevik.vera.grid.RosterManager;
import com.galvevik.vera.grid.SettingsManager;
import com.galvevik.vera.grid.SipInstallationManager;
import com.galvevik.vera.grid.TimePlansManager;
import com.galvevik.vera.grid.avatar.IAvatarManager;
import com.galvevik.vera.grid.callhistory.ICallLogManager;
import com.galvevik.vera.grid.channel.GridChannel;
import com.galvevik.vera.grid.channel.impl.AlerterChannel;
import com.galvevik.vera.grid.channel.impl.AuthChannel;
import com.galvevik.vera.grid.channel.impl.AvatarChannel;
import com.galvevik.vera.grid.channel.impl.CallHistoryChannel;
import com.galvevik.vera.grid.channel.impl.DialoxChannel;
import com.galvevik.vera.grid.channel.impl.DriveChannel;
import com.galvevik.vera.grid.channel.impl.EventBusChannel;
import com.galvevik.vera.grid.channel.impl.NotificationChannel;
import com.galvevik.vera.grid.channel.impl.PhonebookChannel;
import com.galvevik.vera.grid.channel.impl.ProfileChannel;
import com.galvevik.vera.grid.channel.impl.QueueChannel;
import com.galvevik.vera.grid.channel.impl.ReachChannel;
import com.galvevik.vera.grid.channel.impl.RosterChannel;
import com.galvevik.vera.grid.channel.impl.RosterPresenceChannel;
import com.galvevik.vera.grid.channel.impl.SettingsChannel;
import com.galvevik.vera.grid.channel.impl.SipInstallationChannel;
import com.galvevik.vera.grid.channel.impl.TimePlansChannel;
import com.galvevik.vera.grid.channel.impl.chat.ChatManagementChannel;
import com.galvevik.vera.grid.chatroom.IChatManager;
import com.galvevik.vera.grid.chatroom.IChatRoomManager;
import com.galvevik.vera.grid.helper.FileStorageHelper;
import com.galvevik.vera.grid.phonebook.IPhonebookManager;
import com.galvevik.vera.grid.queue.IQueueManager;
import com.galvevik.vera.grid.reach.IReachStatusManager;
import com.galvevik.vera.grid.roster.IRosterManager;
import com.galvevik.vera.grid.settings.ISettingsManager;

/**
 * Every method is abstract, so a concrete subclass must supply each object.
 */
public abstract class ApiManager {

    /**
     * The public side returns the ISettingsManager interface; the concrete SettingsManager comes
     * from getSettingsManagerInternal.
     */
    public abstract ISettingsManager getSettingsManager();

    public abstract IPhonebookManager getPhonebookManager();

    /**
     * Returns the concrete SipInstallationManager rather than an interface, and no Internal
     * manager counterpart is declared for it.
     */
    public abstract SipInstallationManager getInstallationManager();

    public abstract IConnectionManager getConnectionManager();

    public abstract ICallLogManager getCallLogManager();

    /**
     * IChatRoomManager and IChatManager are separate interfaces; the concrete ChatManager is
     * reached through getChatManagerInternal.
     */
    public abstract IChatRoomManager getChatRoomManager();

    public abstract IChatManager getChatManager();

    public abstract IRosterManager getRosterManager();

    /**
     * TimePlansManager and EventBusManager are also returned as concrete classes through public
     * accessors.
     */
    public abstract TimePlansManager getTimePlansManager();

    public abstract IReachStatusManager getReachManager();

    public abstract EventBusManager getEventBusManager();

    /**
     * The public getter returns the concrete QueueManager, while getQueueManagerInternal returns
     * the IQueueManager interface.
     */
    public abstract QueueManager getQueueManager();

    public abstract IAvatarManager getAvatarManager();

    /**
     * The Dialox manager has no public getter; the same holds for the alerter, error, drive,
     * notification, profile and lifecycle status managers below.
     */
    protected abstract DialoxManager getDialoxManager();

    /**
     * Both call-manager accessors return GridCallManager; they differ only in who may call them.
     */
    public abstract GridCallManager getCallManager();

    protected abstract GridCallManager getCallManagerInternal();

    protected abstract AlerterManager getAlerterManager();

    protected abstract ErrorManager getErrorManager();

    protected abstract DriveManager getDriveManager();

    protected abstract ChatManager getChatManagerInternal();

    protected abstract ConnectionManager getConnectionManagerInternal();

    protected abstract IQueueManager getQueueManagerInternal();

    protected abstract SettingsManager getSettingsManagerInternal();

    protected abstract CallLogManager getCallLogManagerInternal();

    protected abstract PhonebookManager getPhonebookManagerInternal();

    protected abstract RosterManager getRosterManagerInternal();

    protected abstract NotificationManager getNotificationManager();

    protected abstract ProfileManager getProfileManager();

    protected abstract LifecycleStatusManager getLifecycleStatusManagerInternal();

    protected abstract DialoxChannel getDialoxChannelInternal();

    protected abstract DriveChannel getDriveChannelInternal();

    /**
     * FileStorageHelper is the only helper-package object exposed here.
     */
    protected abstract FileStorageHelper getFileStorageHelperInternal();

    /**
     * The socket is protected, so code outside subclasses and this package reaches the server only
     * through the public managers.
     */
    protected abstract PhoenixSocket getPhoenixSocketInternal();

    // Channels

    protected abstract GridChannel getLastChannelInternal();

    /**
     * These and the remaining channel accessors are all protected and return classes from
     * channel.impl or its chat subpackage, so no channel is part of the public API.
     */
    protected abstract NotificationChannel getNotificationChannelInternal();

    protected abstract RosterChannel getRosterChannelInternal();

    protected abstract CallHistoryChannel getCallLogChannelInternal();

    protected abstract PhonebookChannel getPhonebookChannelInternal();

    protected abstract SettingsChannel getSettingsChannelInternal();

    protected abstract SipInstallationChannel getSipInstallChannelInternal();

    protected abstract RosterPresenceChannel getRosterPresenceChannelInternal();

    protected abstract ChatManagementChannel getChatManagementChannelInternal();

    protected abstract AuthChannel getAuthChannelInternal();

    /**
     * "abstract protected" and "protected abstract" are the same modifiers; their order has no
     * effect.
     */
    abstract protected EventBusChannel getEventBusChannelInternal();

    abstract protected ProfileChannel getProfileChannelInternal();

    abstract protected QueueChannel getQueueChannelInternal();

    abstract protected TimePlansChannel getTimePlanChannelInternal();

    abstract protected ReachChannel getReachChannelInternal();

    /**
     * Named without the Internal suffix, but protected like the other channel accessors.
     */
    abstract protected AlerterChannel getAlerterChannel();

    /**
     * The avatar manager is public through IAvatarManager, while its AvatarChannel stays
     * protected.
     */
    abstract protected AvatarChannel getAvatarChannelInternal();
}
