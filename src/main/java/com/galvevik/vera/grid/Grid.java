/*
 * Builds and owns the client's messaging layer, in which one manager object and one channel stack
 * exist per feature and all stacks share one Phoenix socket wrapper. Construction first creates
 * every manager. It then builds each stack from its channel classes, wiring in the owning
 * manager's message callbacks, a connection-state dependency and a stack listener. Each build then
 * makes one subscribeInternal call, mostly on the connection manager, and the auth stack's call
 * goes to the socket wrapper. Only after every stack exists does each manager get this object as
 * its controller, and the getters below hand out managers and the channels looked up in their
 * stacks.
 */
package com.galvevik.vera.grid;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.galvevik.vera.grid.auth.AuthModel;
import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.avatar.IAvatarManager;
import com.galvevik.vera.grid.base.ApiManager;
import com.galvevik.vera.grid.callhistory.ICallLogManager;
import com.galvevik.vera.grid.channel.ChannelStack;
import com.galvevik.vera.grid.channel.ChannelStackBuilder;
import com.galvevik.vera.grid.channel.GridChannel;
import com.galvevik.vera.grid.channel.GridChannelDependencyProvider;
import com.galvevik.vera.grid.channel.impl.AlerterChannel;
import com.galvevik.vera.grid.channel.impl.AuthChannel;
import com.galvevik.vera.grid.channel.impl.AvatarChannel;
import com.galvevik.vera.grid.channel.impl.CallHistoryChannel;
import com.galvevik.vera.grid.channel.impl.DialoxChannel;
import com.galvevik.vera.grid.channel.impl.DriveChannel;
import com.galvevik.vera.grid.channel.impl.EventBusChannel;
import com.galvevik.vera.grid.channel.impl.MappingChannel;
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
import com.galvevik.vera.grid.configuration.Configuration;
import com.galvevik.vera.grid.configuration.Endpoint;
import com.galvevik.vera.grid.helper.FileStorageHelper;
import com.galvevik.vera.grid.phoenix.IMessageCallback;
import com.galvevik.vera.grid.phoenix.Socket;
import com.galvevik.vera.grid.phonebook.IPhonebookManager;
import com.galvevik.vera.grid.queue.IQueueManager;
import com.galvevik.vera.grid.reach.IReachStatusManager;
import com.galvevik.vera.grid.roster.IRosterManager;
import com.galvevik.vera.grid.settings.ISettingsManager;
import com.galvevik.vera.utils.common.preferences.DataStoreManager;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Grid extends ApiManager implements ContextLifecycle {
    private ChannelStack alerterChannelStack;
    private ChannelStack avatarChannelStack;
    private ChannelStack callLogChannelStack;
    /**
     * Main stack, built in buildAuthStack with AuthChannel and SettingsChannel; the auth and
     * settings channel getters and getLastChannelInternal all read it.
     */
    private ChannelStack channelStack;
    private ChannelStack chatManagementChannelStack;
    private final Configuration configuration;
    private final Context context;
    /**
     * Shared by every stack that registers a ConnectionManager.ConnState dependency; it reads
     * mConnectionManager only when asked, so all those stacks see the same live state.
     */
    private final GridChannelDependencyProvider connStateProvider;
    /**
     * Passed to every stack builder and to ChatRoomManager; each obtain() call returns whatever
     * socket mPhoenixSocket holds at that moment, and heartBeat and getMetrics treat that socket
     * as possibly null.
     */
    private final SocketProvider socketProvider;
    private ChannelStack dialoxChannelStack;
    private ChannelStack driveChannelStack;
    private ChannelStack eventBusChannelStack;
    private LifecycleStatusManager lifecycleStatusManager;
    private AlerterManager mAlerterManager;
    private AvatarManager mAvatarManager;
    private CallLogManager mCallLogManager;
    private GridCallManager mCallManager;
    private ChatManager mChatManager;
    private ChatRoomManager mChatRoomManager;
    private ConnectionManager mConnectionManager;
    private DialoxManager mDialoxManager;
    private DriveManager mDriveManager;
    private ErrorManager mErrorManager;
    private EventBusManager mEventBusManager;
    private FileStorageHelper mFileHelper;
    private NotificationManager mNotificationManager;
    private PhoenixSocket mPhoenixSocket;
    private PhonebookManager mPhonebookManager;
    private ProfileManager mProfileManager;
    private QueueManager mQueueManager;
    private ReachManager mReachManager;
    private RosterManager mRosterManager;
    private SettingsManager mSettingsManager;
    private SipInstallationManager mSipInstallationManager;
    private TimePlansChannel mTimePlansChannel;
    private TimePlansManager mTimePlansManager;
    private ChannelStack notificationChannelStack;
    private ChannelStack phonebookChannelStack;
    private ChannelStack profileChannelStack;
    private ChannelStack queueChannelStack;
    private ChannelStack rosterChannelStack;
    private ChannelStack rosterPresenceChannelStack;
    private ChannelStack sipInstallationChannelStack;
    private ChannelStack statusChannelStack;
    private ChannelStack timePlanChannelStack;
    private final String tag;

    /**
     * Package-private. The context and configuration are assigned before instantiate() runs
     * because FileStorageHelper, GridCallManager and ErrorManager are created with the context,
     * and getMainEndpoint reads the configuration later.
     */
    Grid(Context context, Configuration configuration) {
        this.tag = "Grid";
        // Supplies the current connection state to channel stacks that depend on it
        this.connStateProvider = new GridChannelDependencyProvider() {
            @Override
            public Object getDependency() {
                // Resolved lazily: this provider exists before instantiate() assigns
                // mConnectionManager, so getDependency() may only be called once construction has
                // created the managers.
                return Grid.this.mConnectionManager.getConnectionState();
            }
        };
        this.socketProvider = new SocketProvider() {
            @Override
            public Socket obtain() {
                // Same lazy rule as the provider above; mPhoenixSocket is assigned in
                // instantiate(), and the stacks built later hold this provider rather than a
                // socket.
                return Grid.this.mPhoenixSocket.getSocket();
            }
        };
        this.configuration = configuration;
        this.context = context;
        // Both steps run as one unit. Any exception from either, checked or unchecked, is rethrown
        // as a RuntimeException, so a caller never receives a half-wired Grid.
        try {
            instantiate();
            registerControllers();
        } catch (Exception e) {
            // The stack trace is logged only in debug builds; the rethrow below happens in every
            // build.
            if (BuildConfigGridExtensions.isDebug()) {
                Log.e(this.tag, "Grid: ", e);
            }
            throw new RuntimeException("Couldn't instantiate channels", e);
        }
    }

    /**
     * Every manager is created before any stack because each build method either reads a manager's
     * listener map or registers a manager as stack listener, and would dereference a null field
     * otherwise.
     */
    private void instantiate() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        StringBuilder message = new StringBuilder();
        message.append("instantiate grid is on MAIN thread: ");
        // Looper.myLooper() returns null on a thread without a looper, so such a thread logs false
        // here just as a background looper thread does.
        message.append(Looper.myLooper() == Looper.getMainLooper());
        Log.w(this.tag, message.toString());
        this.mSipInstallationManager = new SipInstallationManager();
        this.mAvatarManager = new AvatarManager();
        this.mReachManager = new ReachManager();
        this.mConnectionManager = new ConnectionManager();
        this.mFileHelper = new FileStorageHelper(this.context);
        this.mAlerterManager = new AlerterManager();
        this.mCallManager = new GridCallManager(this.context);
        this.mSettingsManager = new SettingsManager();
        // Created before ChatRoomManager on the line below, which receives socketProvider; the
        // provider still resolves mPhoenixSocket only when obtain() is called.
        this.mPhoenixSocket = new PhoenixSocket();
        this.mTimePlansChannel = new TimePlansChannel();
        this.mProfileManager = new ProfileManager();
        this.mQueueManager = new QueueManager();
        this.mChatManager = new ChatManager();
        this.mChatRoomManager = new ChatRoomManager(this.socketProvider);
        this.mRosterManager = new RosterManager();
        this.mPhonebookManager = new PhonebookManager();
        this.mNotificationManager = new NotificationManager();
        this.mCallLogManager = new CallLogManager();
        this.mDriveManager = new DriveManager();
        this.lifecycleStatusManager = new LifecycleStatusManager();
        this.mErrorManager = new ErrorManager(this.context);
        this.mTimePlansManager = new TimePlansManager();
        this.mDialoxManager = new DialoxManager();
        this.mEventBusManager = new EventBusManager();
        // Each build method ends with exactly one subscribeInternal call, so this list fixes the
        // subscription order. The auth stack subscribes to mPhoenixSocket, and every other stack
        // subscribes to mConnectionManager.
        buildDialoxStack();
        buildAuthStack();
        buildUMCInstallationStack();
        buildProfileChannelStack();
        buildStatusChannelStack();
        buildAlerterStack();
        buildPhonebookStack();
        buildRosterStack();
        buildAvatarStack();
        buildQueueStack();
        buildRosterPresenceStack();
        buildCallHistoryChannelStack();
        buildNotificationChannelStack();
        buildChatManagementStack();
        buildDriveStackListener();
        buildTimePlansStack();
        buildEventBusStack();
    }

    /**
     * Runs only after instantiate() has assigned every manager and stack field, so any getter a
     * manager reaches through its controller finds a built stack. A GeneralSecurityException from
     * any registration aborts construction through the constructor's catch block.
     */
    private void registerControllers() throws GeneralSecurityException {
        this.mPhoenixSocket.registerGridController(this);
        this.mConnectionManager.registerGridController(this);
        this.mSipInstallationManager.registerGridController(this);
        this.mReachManager.registerGridController(this);
        this.mProfileManager.registerGridController(this);
        this.mQueueManager.registerGridController(this);
        this.mCallManager.registerGridController(this);
        this.mRosterManager.registerGridController(this);
        this.mPhonebookManager.registerGridController(this);
        this.mSettingsManager.registerGridController(this);
        this.mAvatarManager.registerGridController(this);
        this.mNotificationManager.registerGridController(this);
        this.mCallLogManager.registerGridController(this);
        this.mDriveManager.registerGridController(this);
        this.lifecycleStatusManager.registerGridController(this);
        this.mChatManager.registerGridController(this);
        this.mAlerterManager.registerGridController(this);
        this.mChatRoomManager.registerGridController(this);
        this.mTimePlansManager.registerGridController(this);
        this.mDialoxManager.registerGridController(this);
        this.mEventBusManager.registerGridController(this);
    }

    /**
     * Builds the main stack with AuthChannel then SettingsChannel. ConnectionManager is the stack
     * listener, and SettingsManager's callbacks are attached to SettingsChannel only, each under
     * its own map key.
     */
    private void buildAuthStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(AuthChannel.class).channel(SettingsChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mConnectionManager);
        // Each map entry becomes one Pair of key and callback. An empty map attaches nothing, and
        // keys cannot repeat because they come from a Map.
        for (Map.Entry<String, IMessageCallback> entry : this.mSettingsManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listener from SettingsManager, add: " + entry.getKey());
            builder.addMessageCallback(SettingsChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        // Must be assigned before the next line, because getAuthChannelInternal looks the channel
        // up in channelStack.
        this.channelStack = builder.build();
        // The only stack subscribed to the socket wrapper; onContextDestroy undoes exactly this
        // subscription.
        this.mPhoenixSocket.subscribeInternal(getAuthChannelInternal());
    }

    /**
     * Places MappingChannel and AlerterChannel in one stack. AlerterManager is both the stack
     * listener and the source of the callbacks, which go to AlerterChannel only.
     */
    private void buildAlerterStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(MappingChannel.class).channel(AlerterChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mAlerterManager);
        for (Map.Entry<String, IMessageCallback> entry : this.mAlerterManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from AlerterManager, add: " + entry.getKey());
            builder.addMessageCallback(AlerterChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        this.alerterChannelStack = builder.build();
        // Subscribes the call manager to the connection manager; the alerter channel itself is
        // reached through getAlerterChannel.
        this.mConnectionManager.subscribeInternal(getCallManagerInternal());
    }

    /**
     * Registers no connection-state dependency and no stack listener; PhonebookManager only
     * contributes message callbacks to PhonebookChannel.
     */
    private void buildPhonebookStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(PhonebookChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mPhonebookManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from CallManager, add: " + entry.getKey());
            builder.addMessageCallback(PhonebookChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        this.phonebookChannelStack = builder.build();
        // The channel getter reads phonebookChannelStack, so the assignment on the line above has
        // to come first; every build method keeps this assign-then-subscribe order.
        this.mConnectionManager.subscribeInternal(getPhonebookChannelInternal());
    }

    /**
     * The reverse of the phonebook pattern: AvatarManager becomes the stack listener with the
     * connection-state dependency, but adds no message callbacks.
     */
    private void buildAvatarStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(AvatarChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mAvatarManager);
        this.avatarChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getAvatarChannelInternal());
    }

    /**
     * Same shape as the phonebook stack: QueueManager supplies callbacks only, with no dependency
     * or listener.
     */
    private void buildQueueStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(QueueChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mQueueManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from Queue manager, add: " + entry.getKey());
            builder.addMessageCallback(QueueChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        this.queueChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getQueueChannelInternal());
    }

    /**
     * Runs first in instantiate(), so its subscription is the first one made on the connection
     * manager; callbacks are attached without per-entry logging.
     */
    private void buildDialoxStack() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(DialoxChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mDialoxManager.getListenerMap().entrySet()) {
            builder.addMessageCallback(DialoxChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        this.dialoxChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getDialoxChannelInternal());
    }

    /**
     * Holds only SipInstallationChannel, with SipInstallationManager as stack listener and the
     * shared connection-state dependency; no callbacks are added.
     */
    private void buildUMCInstallationStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(SipInstallationChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mSipInstallationManager);
        this.sipInstallationChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getSipInstallChannelInternal());
    }

    /**
     * RosterManager supplies callbacks for RosterChannel only; no dependency or stack listener is
     * registered.
     */
    private void buildRosterStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(RosterChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mRosterManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from RosterManager, add: " + entry.getKey());
            builder.addMessageCallback(RosterChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        this.rosterChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getRosterChannelInternal());
    }

    /**
     * The barest form: one channel with no callbacks, dependency or listener, built and stored in
     * one expression before it is subscribed.
     */
    private void buildRosterPresenceStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        this.rosterPresenceChannelStack = new ChannelStackBuilder().socketProvider(this.socketProvider).channel(RosterPresenceChannel.class).build();
        this.mConnectionManager.subscribeInternal(getRosterPresenceChannelInternal());
    }

    /**
     * ProfileManager is registered as stack listener with the connection-state dependency; no
     * message callbacks are added.
     */
    private void buildProfileChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(ProfileChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mProfileManager);
        this.profileChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getProfileChannelInternal());
    }

    /**
     * CallLogManager's callbacks are routed to CallHistoryChannel. The stack is stored in
     * callLogChannelStack, which getCallLogChannelInternal reads.
     */
    private void buildCallHistoryChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(CallHistoryChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mCallLogManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from CallLogManager, add: " + entry.getKey());
            builder.addMessageCallback(CallHistoryChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        this.callLogChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getCallLogChannelInternal());
    }

    /**
     * NotificationManager is the stack listener with the connection-state dependency; no callbacks
     * are added.
     */
    private void buildNotificationChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(NotificationChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mNotificationManager);
        this.notificationChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getNotificationChannelInternal());
    }

    /**
     * Stored as statusChannelStack but holds ReachChannel, which getReachChannelInternal looks up
     * there. ReachManager supplies both the callbacks and the stack listener.
     */
    private void buildStatusChannelStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(ReachChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mReachManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from RosterManager, add: " + entry.getKey());
            builder.addMessageCallback(ReachChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mReachManager);
        this.statusChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getReachChannelInternal());
    }

    /**
     * ChatManager both contributes callbacks to ChatManagementChannel and listens to the stack;
     * ChatRoomManager is not wired here.
     */
    private void buildChatManagementStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(ChatManagementChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mChatManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from ChatManager, add: " + entry.getKey());
            builder.addMessageCallback(ChatManagementChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mChatManager);
        this.chatManagementChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getChatManagementChannelInternal());
    }

    /**
     * DriveManager supplies callbacks for DriveChannel and is also the stack listener with the
     * connection-state dependency.
     */
    private void buildDriveStackListener() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(DriveChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mDriveManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from RosterManager, add: " + entry.getKey());
            builder.addMessageCallback(DriveChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mDriveManager);
        this.driveChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getDriveChannelInternal());
    }

    /**
     * TimePlansManager is the stack listener. getTimePlanChannelInternal returns the channel from
     * this stack, not the mTimePlansChannel object created in instantiate().
     */
    private void buildTimePlansStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(TimePlansChannel.class);
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mTimePlansManager);
        this.timePlanChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getTimePlanChannelInternal());
    }

    /**
     * EventBusManager supplies callbacks for EventBusChannel and is registered as stack listener
     * with the connection-state dependency; this is the last subscription made during
     * construction.
     */
    private void buildEventBusStack() throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        ChannelStackBuilder builder = new ChannelStackBuilder().socketProvider(this.socketProvider)
                .channel(EventBusChannel.class);
        for (Map.Entry<String, IMessageCallback> entry : this.mEventBusManager.getListenerMap().entrySet()) {
            Log.v(this.tag, "Listeners from EventBusManager, add: " + entry.getKey());
            builder.addMessageCallback(EventBusChannel.class, new Pair<>(entry.getKey(), entry.getValue()));
        }
        builder.registerDependencyProvider(ConnectionManager.ConnState.class, this.connStateProvider).addStackListener(this.mEventBusManager);
        this.eventBusChannelStack = builder.build();
        this.mConnectionManager.subscribeInternal(getEventBusChannelInternal());
    }

    /**
     * Delegates to the main stack from buildAuthStack; which channel counts as last is decided by
     * ChannelStack.
     */
    @Override
    protected GridChannel getLastChannelInternal() {
        return this.channelStack.getLast();
    }

    /**
     * Public getters return the manager objects, often typed as interfaces, while the protected
     * Internal variants further down return the concrete types of the same instances.
     */
    @Override
    public IConnectionManager getConnectionManager() {
        return this.mConnectionManager;
    }

    @Override
    public IAvatarManager getAvatarManager() {
        return this.mAvatarManager;
    }

    @Override
    public IRosterManager getRosterManager() {
        return this.mRosterManager;
    }

    @Override
    public IPhonebookManager getPhonebookManager() {
        return this.mPhonebookManager;
    }

    @Override
    public ISettingsManager getSettingsManager() {
        return this.mSettingsManager;
    }

    @Override
    public IChatManager getChatManager() {
        return this.mChatManager;
    }

    @Override
    public GridCallManager getCallManager() {
        return this.mCallManager;
    }

    @Override
    public TimePlansManager getTimePlansManager() {
        return this.mTimePlansManager;
    }

    @Override
    public EventBusManager getEventBusManager() {
        return this.mEventBusManager;
    }

    @Override
    public IChatRoomManager getChatRoomManager() {
        return this.mChatRoomManager;
    }

    @Override
    public ICallLogManager getCallLogManager() {
        return this.mCallLogManager;
    }

    /**
     * Read from the configuration on each call; getMetrics reports its URL.
     */
    Endpoint getMainEndpoint() {
        return this.configuration.getMainEndpoint();
    }

    @Override
    protected PhoenixSocket getPhoenixSocketInternal() {
        return this.mPhoenixSocket;
    }

    @Override
    protected ConnectionManager getConnectionManagerInternal() {
        return this.mConnectionManager;
    }

    @Override
    protected SettingsManager getSettingsManagerInternal() {
        return this.mSettingsManager;
    }

    /**
     * Each channel getter looks its class up in the one stack field filled by the matching build
     * method and casts the result, so moving a channel to another stack means updating its getter
     * too.
     */
    @Override
    protected SettingsChannel getSettingsChannelInternal() {
        return (SettingsChannel) this.channelStack.getChannel(SettingsChannel.class);
    }

    @Override
    protected RosterPresenceChannel getRosterPresenceChannelInternal() {
        return (RosterPresenceChannel) this.rosterPresenceChannelStack.getChannel(RosterPresenceChannel.class);
    }

    @Override
    protected AvatarChannel getAvatarChannelInternal() {
        return (AvatarChannel) this.avatarChannelStack.getChannel(AvatarChannel.class);
    }

    @Override
    protected SipInstallationChannel getSipInstallChannelInternal() {
        return (SipInstallationChannel) this.sipInstallationChannelStack.getChannel(SipInstallationChannel.class);
    }

    @Override
    public QueueManager getQueueManager() {
        return this.mQueueManager;
    }

    /**
     * The lookup uses rosterChannelStack; the verbose log line formats the main channelStack and
     * the found channel through their string forms before the channel is returned.
     */
    @Override
    protected RosterChannel getRosterChannelInternal() {
        RosterChannel rosterChannel = (RosterChannel) this.rosterChannelStack.getChannel(RosterChannel.class);
        String logTag = this.tag;
        Object[] args = new Object[2];
        args[0] = this.channelStack;
        args[1] = rosterChannel;
        Log.v(logTag, String.format("We are about to channel [ GET ]: [ stack: %s ][ channel: %s ]", args));
        return rosterChannel;
    }

    @Override
    protected TimePlansChannel getTimePlanChannelInternal() {
        return (TimePlansChannel) this.timePlanChannelStack.getChannel(TimePlansChannel.class);
    }

    @Override
    protected PhonebookChannel getPhonebookChannelInternal() {
        return (PhonebookChannel) this.phonebookChannelStack.getChannel(PhonebookChannel.class);
    }

    /**
     * Reads alerterChannelStack, which also holds MappingChannel; only the AlerterChannel is
     * looked up here.
     */
    @Override
    protected AlerterChannel getAlerterChannel() {
        return (AlerterChannel) this.alerterChannelStack.getChannel(AlerterChannel.class);
    }

    @Override
    protected RosterManager getRosterManagerInternal() {
        return this.mRosterManager;
    }

    @Override
    protected PhonebookManager getPhonebookManagerInternal() {
        return this.mPhonebookManager;
    }

    @Override
    public SipInstallationManager getInstallationManager() {
        return this.mSipInstallationManager;
    }

    @Override
    protected QueueChannel getQueueChannelInternal() {
        return (QueueChannel) this.queueChannelStack.getChannel(QueueChannel.class);
    }

    @Override
    protected IQueueManager getQueueManagerInternal() {
        return this.mQueueManager;
    }

    @Override
    public AlerterManager getAlerterManager() {
        return this.mAlerterManager;
    }

    @Override
    protected CallLogManager getCallLogManagerInternal() {
        return this.mCallLogManager;
    }

    /**
     * Returns the same ChatManager instance as getChatManager, typed concretely instead of through
     * IChatManager.
     */
    @Override
    protected ChatManager getChatManagerInternal() {
        return this.mChatManager;
    }

    @Override
    protected GridCallManager getCallManagerInternal() {
        return this.mCallManager;
    }

    @Override
    protected CallHistoryChannel getCallLogChannelInternal() {
        return (CallHistoryChannel) this.callLogChannelStack.getChannel(CallHistoryChannel.class);
    }

    @Override
    protected AuthChannel getAuthChannelInternal() {
        return (AuthChannel) this.channelStack.getChannel(AuthChannel.class);
    }

    @Override
    protected ChatManagementChannel getChatManagementChannelInternal() {
        return (ChatManagementChannel) this.chatManagementChannelStack.getChannel(ChatManagementChannel.class);
    }

    @Override
    protected ProfileChannel getProfileChannelInternal() {
        return (ProfileChannel) this.profileChannelStack.getChannel(ProfileChannel.class);
    }

    @Override
    protected DialoxChannel getDialoxChannelInternal() {
        return (DialoxChannel) this.dialoxChannelStack.getChannel(DialoxChannel.class);
    }

    @Override
    protected EventBusChannel getEventBusChannelInternal() {
        return (EventBusChannel) this.eventBusChannelStack.getChannel(EventBusChannel.class);
    }

    @Override
    public DialoxManager getDialoxManager() {
        return this.mDialoxManager;
    }

    @Override
    public ProfileManager getProfileManager() {
        return this.mProfileManager;
    }

    @Override
    protected NotificationChannel getNotificationChannelInternal() {
        return (NotificationChannel) this.notificationChannelStack.getChannel(NotificationChannel.class);
    }

    @Override
    public NotificationManager getNotificationManager() {
        return this.mNotificationManager;
    }

    /**
     * Public despite its Internal suffix; returns the instance created in instantiate() and
     * registered as a controller user in registerControllers.
     */
    @Override
    public LifecycleStatusManager getLifecycleStatusManagerInternal() {
        return this.lifecycleStatusManager;
    }

    /**
     * The ReachChannel is stored in statusChannelStack, not in a stack named after it.
     */
    @Override
    protected ReachChannel getReachChannelInternal() {
        return (ReachChannel) this.statusChannelStack.getChannel(ReachChannel.class);
    }

    @Override
    protected DriveChannel getDriveChannelInternal() {
        return (DriveChannel) this.driveChannelStack.getChannel(DriveChannel.class);
    }

    /**
     * Returns the helper created with the constructor's context; the same instance is returned on
     * every call.
     */
    @Override
    public FileStorageHelper getFileStorageHelperInternal() {
        return this.mFileHelper;
    }

    @Override
    public DriveManager getDriveManager() {
        return this.mDriveManager;
    }

    @Override
    public ErrorManager getErrorManager() {
        return this.mErrorManager;
    }

    @Override
    public IReachStatusManager getReachManager() {
        return this.mReachManager;
    }

    /**
     * Only logs; all wiring already happened in the constructor, so a new context does not rebuild
     * managers or stacks.
     */
    @Override
    public void onContextCreate(Context context) {
        Log.i(this.tag, "On context create.");
    }

    /**
     * Unsubscribes the auth channel from the socket wrapper, the one subscription made in
     * buildAuthStack, and then disconnects the wrapper; the other stacks' subscriptions on the
     * connection manager are left in place.
     */
    @Override
    public void onContextDestroy() {
        Log.i(this.tag, "On context destroy.");
        this.mPhoenixSocket.unsubscribeInternal(getAuthChannelInternal());
        PhoenixSocket phoenixSocket = this.mPhoenixSocket;
        if (phoenixSocket != null) {
            phoenixSocket.disconnect();
        }
    }

    /**
     * Reads the stored login flag through the synchronous DataStoreManager call; an absent key
     * yields the default false.
     */
    public boolean isUserLoggedIn() {
        return DataStoreManager.getBooleanSync("user_logged_in_key", false);
    }

    /**
     * Returns true only when a socket exists, its heartBeat() call returns a non-null socket, and
     * that socket reports connected. A null socket is logged and yields false without sending
     * anything.
     */
    boolean heartBeat() {
        Socket socket = this.mPhoenixSocket.getSocket();
        if (socket == null) {
            Log.w(this.tag, "Heartbeat: socket is null.");
            return false;
        }
        Socket heartBeat = socket.heartBeat();
        return heartBeat != null && heartBeat.isConnected();
    }

    /**
     * Builds a diagnostics snapshot as display text. LinkedHashMap keeps insertion order, so the
     * map always lists Username first and the channel list last, whatever order the values were
     * computed in.
     */
    public Map<String, String> getMetrics() {
        String username;
        Map<String, String> metrics = new LinkedHashMap<>();
        // Fetched once up front; a null model is handled in the try block below, not here.
        AuthModel activeModel = AuthModelProvider.INSTANCE.getActiveModel();
        String androidVersion = Build.VERSION.RELEASE;
        String apiVersion = String.valueOf(Build.VERSION.SDK_INT);
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        String url = getMainEndpoint().getUrl();
        // Network reachability and socket state are separate flags, so the map can report a
        // connected network together with a disconnected socket.
        String networkConnected = String.valueOf(ConnectivityInfo.INSTANCE.isNetworkConnected());
        String socketConnected = String.valueOf(this.mConnectionManager.isConnected());
        StringBuilder channelList = new StringBuilder();
        PhoenixSocket phoenixSocket = this.mPhoenixSocket;
        // A missing wrapper or missing socket yields the fixed text instead of a channel list.
        if (phoenixSocket == null || phoenixSocket.getSocket() == null) {
            channelList.append("Socket not instantiated.");
        } else {
            Map<String, Boolean> channels = this.mPhoenixSocket.getSocket().getChannels();
            int i = 0;
            // Example: channels {a=true, b=false} give i=1 then i=2, and the comma is appended
            // only after the first entry because i equals the size 2 on the last one, producing (a
            // : true),(b : false). An empty map appends nothing.
            for (Map.Entry<String, Boolean> entry : channels.entrySet()) {
                i++;
                channelList.append(String.format("(%s : %s)", entry.getKey(), entry.getValue()));
                if (i != channels.size()) {
                    channelList.append(",");
                }
            }
        }
        // getUsername can throw GeneralSecurityException. That case and a null model store the
        // same fallback text, so the Username key is present in every returned map.
        try {
            if (activeModel == null) {
                username = "No active authentication model.";
            } else {
                username = activeModel.getUsername();
            }
            metrics.put("Username", username);
        } catch (GeneralSecurityException e) {
            Log.e(this.tag, e.getMessage(), e);
            metrics.put("Username", "No active authentication model.");
        }
        metrics.put("Android version", androidVersion);
        metrics.put("API version", apiVersion);
        metrics.put("Device", device);
        metrics.put("Model", model);
        metrics.put("Manufacturer", manufacturer);
        metrics.put("Brand", brand);
        metrics.put("Product", product);
        // A fixed string, not read from the build configuration.
        metrics.put("Build type", "release");
        metrics.put("URL", url);
        metrics.put("Is network connected", networkConnected);
        metrics.put("Is socket connected", socketConnected);
        // Only an empty builder, from a socket with no channels, is replaced here; the
        // not-instantiated text from above passes through unchanged.
        metrics.put("List of channels", channelList.toString().isEmpty() ? "No active channels." : channelList.toString());
        return metrics;
    }

    /**
     * Returns the context passed to the constructor, the same one given to FileStorageHelper,
     * GridCallManager and ErrorManager.
     */
    public Context getContext() {
        return this.context;
    }
}
