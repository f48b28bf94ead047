package com.ixlalio.umca.host

import java.io.FileOutputStream
import java.io.PrintStream
import org.robolectric.shadows.ShadowLog
import android.app.Application
import android.app.Instrumentation
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers (Firebase's
 * init provider, androidx.startup's initializers) before it calls Application.onCreate, and it runs the app's
 * services when they are started or bound (create, onStartCommand, onBind). Registered in
 * robolectric.properties; everything else stays Robolectric's own Instrumentation shadow.
 */
@Implements(Instrumentation::class)
class HostInstrumentation : ShadowInstrumentation() {
    @RealObject
    private lateinit var instrumentation: Instrumentation

    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        // As Android's runtime does: an uncaught exception logs FATAL EXCEPTION and ends the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("FATAL EXCEPTION: ${thread.name}")
            e.printStackTrace()
            Runtime.getRuntime().halt(10)
        }
        // The device's log, which the app reads through logcat (stubs/bin/logcat stands in for it).
        System.getenv("STUBS_LOGCAT")?.let { ShadowLog.stream = PrintStream(FileOutputStream(it, true), true) }
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (info in providers.sortedByDescending { it.initOrder }) {
            (Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(app, info)
        }
        reflector(Calls::class.java, instrumentation).callApplicationOnCreate(app)
    }

    /** The app's services that are running, by class name. */
    private val running = HashMap<String, Service>()
    private var startId = 0

    private fun serviceFor(intent: Intent): Service? {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return null
        if (info.packageName != app.packageName) return null
        @Suppress("UNCHECKED_CAST")
        return running.getOrPut(info.name) {
            Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create().get()
        }
    }

    override fun startService(intent: Intent): ComponentName? {
        val name = super.startService(intent)
        Handler(Looper.getMainLooper()).post { serviceFor(intent)?.onStartCommand(intent, 0, ++startId) }
        return name
    }

    private fun prepareBinding(intent: Intent) {
        val service = serviceFor(intent) ?: return
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(service, service.javaClass), service.onBind(intent))
    }

    /** Services are created on the main thread, as Android does, whichever thread binds them. */
    private fun onMain(bind: () -> Boolean): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return bind()
        Handler(Looper.getMainLooper()).post { bind() }
        return true
    }

    override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int): Boolean =
        onMain { prepareBinding(intent); super.bindService(intent, conn, flags) }

    override fun bindService(intent: Intent, flags: Int, executor: Executor, conn: ServiceConnection): Boolean =
        onMain { prepareBinding(intent); super.bindService(intent, flags, executor, conn) }

    @ForType(Instrumentation::class)
    private interface Calls {
        @Direct
        fun callApplicationOnCreate(app: Application)
    }
}
