package com.ixlalio.umca.push

import android.content.Intent
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.ixlalio.umca.host.AppHost
import java.util.UUID

/** Firebase push messages as Google Play services hand them to the app: through the Firebase SDK's broadcast processor. */
object Push {
    /** A high-priority data message with [data], as its receiver hands it on (which starts the app's messaging service). */
    fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppHost.app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("google.message_id", UUID.randomUUID().toString())
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        FcmBroadcastProcessor(AppHost.app).process(intent)
    }

    /** Firebase's news that the device got a new push token. */
    fun newToken(token: String) {
        FcmBroadcastProcessor(AppHost.app).process(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
    }
}
