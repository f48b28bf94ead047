/*
 * Starts a sticky background service, which in turn starts its child services and listens for
 * scheduled-disconnect broadcasts. run() returns early only when this service is already listed as
 * running and the connection manager reports it is connected. Otherwise it initializes the data
 * managers and settings on a shared executor. It then asks, on the main thread, for the last
 * logged username, and that callback starts the service. Starting the service starts each child
 * class added in init, and terminate() stops the service, whose onDestroy stops the same children
 * and unregisters the receiver.
 */
package com.ixlalio.umc.services

import android.app.ActivityManager
import android.app.BackgroundServiceStartNotAllowedException
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.galvevik.vera.grid.GetUsernameCallback
import com.galvevik.vera.grid.Grid
import com.galvevik.vera.grid.GridProvider
import com.galvevik.vera.grid.GridService
import com.galvevik.vera.grid.IConnectionManager
import com.galvevik.vera.grid.LifecycleStatusManager
import com.galvevik.vera.grid.application.GridApplicationSafetyCheckCallback
import com.galvevik.vera.grid.concurrency.TaskExecutor
import com.galvevik.vera.grid.database.DataManager
import com.galvevik.vera.grid.settings.SettingsStateProvider
import java.util.LinkedList

class InitializationService : Service() {
  companion object {
    val tag: String = InitializationService::class.java.simpleName
    /**
     * Shared pool created with getNewInstance(5), shared by every run() call; storage
     * initialization runs here so it stays off the main thread.
     */
    private val executor: TaskExecutor = TaskExecutor.getNewInstance(5)

    fun run(ctx: Context) {
      run(ctx, false)
    }

    /**
     * When background is true, the intent goes through startForegroundService instead of
     * startService.
     */
    fun run(ctx: Context, background: Boolean) {
      // Both conditions must hold to skip. A service that is running but disconnected is started
      // again, which sends a new onStartCommand and restarts the children.
      if (isRunning(ctx)) {
        val grid: Grid = GridProvider.INSTANCE.obtain(ctx)
        val connectionManager: IConnectionManager = grid.getConnectionManager()
        if (connectionManager.isConnected()) {
          Log.w(tag, "Service is already running")
          return
        }
      }
      // Starts the service only if the last logged username is non-empty, or a token sign-in (which
      // stores no username) left a model, and the grid also reports a logged-in user.
      val callback: GetUsernameCallback = GetUsernameCallback { username ->
        Log.v(tag, "User information obtained")
        if (!TextUtils.isEmpty(username) || GridProvider.INSTANCE.obtain(ctx).isUserLoggedIn) {
          val grid: Grid = GridProvider.INSTANCE.obtain(ctx)
          if (grid.isUserLoggedIn) {
            Log.d(tag, "Initializing service")
            val applicationContext: Context = ctx.getApplicationContext()
            val intent: Intent = Intent(applicationContext, InitializationService::class.java)
            if (background) ctx.startForegroundService(intent) else ctx.startService(intent)
          } else {
            Log.w(tag, "No user logged in into the system (1)")
          }
        } else {
          Log.w(tag, "No user logged in into the system (2)")
        }
      }
      val runnable: Runnable = Runnable {
        Log.v(tag, "We are about to obtain logged in user")
        try {
          initializeStorage(ctx)
          // The username lookup is posted only after initializeStorage returns. So the callback
          // and the service start happen on the main thread, with storage already set up.
          Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
              val grid: Grid = GridProvider.INSTANCE.obtain(ctx)
              val connectionManager: IConnectionManager = grid.getConnectionManager()
              connectionManager.getLastLoggedUsername(callback)
            }
          })
        } catch (e: IllegalStateException) {
          Log.e(tag, e.message, e)
          GridApplicationSafetyCheckCallback(ctx).onCheck(true)
        }
      }
      Log.v(tag, "We are about to try to initialize service")
      executor.execute(runnable)
    }


    /**
     * Scans every running service the ActivityManager returns (Int.MAX_VALUE as the limit) for
     * this class's fully qualified name.
     */
    private fun isRunning(ctx: Context): Boolean {
      val manager: ActivityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val info: MutableIterator<ActivityManager.RunningServiceInfo> =
        manager.getRunningServices(Int.MAX_VALUE).iterator()
      while (info.hasNext()) {
        val next: ActivityManager.RunningServiceInfo = info.next()
        if (InitializationService::class.java.name == next.service.className) {
          return true
        }
      }
      return false
    }

    /**
     * Sets up the in-memory data manager, then the filesystem one, then the settings provider, in
     * that order.
     */
    private fun initializeStorage(ctx: Context) {
      DataManager.MEMORY.onContextCreate(ctx)
      DataManager.FILESYSTEM.onContextCreate(ctx)

      SettingsStateProvider.INSTANCE.initialize(ctx)
    }

    /**
     * Stopping the service triggers onDestroy, which also stops the child services.
     */
    fun terminate(ctx: Context) {
      val applicationContext: Context = ctx.getApplicationContext()
      ctx.stopService(Intent(applicationContext, InitializationService::class.java))
    }
  }

  /**
   * Filled in init with GridService and AppService; onStartCommand starts exactly these and
   * onDestroy stops them.
   */
  private var children: LinkedList<Class<*>>? = null
  private val scheduledDisconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val action: String? = intent.getAction()
      if (LifecycleStatusManager.BROADCAST_ACTION_SCHEDULED_DISCONNECT == action) {
        Log.d(tag, LifecycleStatusManager.BROADCAST_ACTION_SCHEDULED_DISCONNECT + " received")
        val grid: Grid = GridProvider.INSTANCE.obtain(context)
        val connectionManager: IConnectionManager? = grid.getConnectionManager()
        if (connectionManager != null) {
          Log.v(tag, "Disconnect will be set")
          // The disconnect is applied only while the app is in the background, so a broadcast that
          // arrives in the foreground leaves the connection alone.
          if (grid.getLifecycleStatusManagerInternal().isAppInBackground()) {
            connectionManager.setDisconnected()
          } else {
            Log.d(tag, "Disconnect action ignored, foreground")
          }
        } else {
          Log.e(tag, "Grid connection manager is null")
        }
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    Log.d(tag, "onCreate()")
    val filter: IntentFilter = IntentFilter()
    filter.addAction(LifecycleStatusManager.BROADCAST_ACTION_SCHEDULED_DISCONNECT)
    // On API 33 and later, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
    // from other apps do not reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(
      scheduledDisconnectReceiver,
      filter,
      Context.RECEIVER_NOT_EXPORTED
    )
    else registerReceiver(scheduledDisconnectReceiver, filter)
  }

  override fun onDestroy() {
    unregisterReceiver(scheduledDisconnectReceiver)
    // true also removes any notification that belongs to a foreground start.
    stopForeground(true)
    children?.let {
      for (c: Class<*> in it) {
        Log.v(tag, "Stopping service: $c")
        stopService(Intent(getApplicationContext(), c))
      }
    }
    super.onDestroy()
    Log.d(tag, "onDestroy()")
  }

  /**
   * Runs on every start request, so every call to run() that gets this far starts the children
   * again. START_STICKY asks the system to recreate the service after it is killed, and it may
   * then pass a null intent, which this method never reads.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      children?.let {
        for (c: Class<*> in it) {
          Log.v(tag, "Starting service: $c")
          startService(Intent(getApplicationContext(), c))
        }
      }
    } catch (e: BackgroundServiceStartNotAllowedException) {
      Log.e(tag, "Background service start not allowed", e)
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  init {
    children = LinkedList<Class<*>>()
    children!!.add(GridService::class.java)
    children?.add(AppService::class.java)
  }
}
