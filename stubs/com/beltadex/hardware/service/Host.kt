/*
 * Stand-in for the Android host's part (Robolectric): it registers HardwareService for the SDK's
 * bind, as the installed service app would be found, and runs the main thread's looper, on which
 * the SDK's bind runs, while a caller waits.
 */
package com.beltadex.hardware.service

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object Host {
    val component = ComponentName("com.beltadex.hardware", "com.beltadex.hardware.service.HardwareService")

    fun installHardwareService(app: Application): HardwareService {
        val service = Robolectric.setupService(HardwareService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent()))
        return service
    }

    /** Runs the main looper until [done] holds; false when [timeoutMs] passes first. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return true
    }
}
