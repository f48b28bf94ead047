/*
 * Runs the car app service: it binds to GridService when created, opens a UmcaCarSession for each
 * host session and unbinds when destroyed. The GridService reference is set and cleared only by
 * the connection callbacks. How hosts are validated depends on whether the app is built
 * debuggable.
 */
package com.ixlalio.umc.android_auto

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.os.IBinder
import android.util.Log
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import com.galvevik.vera.grid.GridService

class UmcaCarAppService : CarAppService() {
    private var gridService: GridService? = null
    private var isBound = false

    override fun onCreate() {
        super.onCreate()
        Log.d("ANDROID AUTO", "CarAppService onCreate() - Starting GridService")
        val intent = Intent(this, GridService::class.java)
        // BIND_AUTO_CREATE starts GridService if it is not running, and isBound records whether
        // the bind request was accepted.
        isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host, while other builds accept only the hosts in the
        // library's sample allowlist.
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        Log.d("ANDROID AUTO", "onCreateSession() triggered")
        return UmcaCarSession()
    }

    /**
     * This is initialised during construction, so it exists before onCreate passes it to
     * bindService even though it is declared below.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast throws if the bound binder is not a GridService.GridBinder.
            val binder = service as GridService.GridBinder
            gridService = binder.getService()
            isBound = true
            Log.d("ANDROID AUTO", "GridService successfully bound to CarAppService")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            gridService = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service is unbound only if bindService succeeded, and isBound is reset so
        // this runs once.
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
    }
}
