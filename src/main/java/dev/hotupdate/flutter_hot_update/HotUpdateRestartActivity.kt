/*
 * Relaunches the app after a hot update. Everything happens in onCreate: it kills the old main
 * process, waits for it to go, starts the launcher in a fresh task, then finishes and kills its
 * own process.
 */
package dev.hotupdate.flutter_hot_update

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import java.io.File

/**
 * Runs in a process of its own with no UI: ends the main process named by `hot_update_main_pid`,
 * then starts the app's launcher activity again, so that the next start applies the staged patch.
 */
class HotUpdateRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pid = intent.getIntExtra("hot_update_main_pid", -1)
        // A missing or non-positive pid skips the kill and the wait, but the app is still
        // relaunched.
        if (pid > 0) {
            Process.killProcess(pid)
            // Waits at most 5 s for the main process to be gone before the app starts again.
            val deadline = SystemClock.uptimeMillis() + 5_000
            // /proc/<pid> exists while that process lives. Polling every 50 ms gives at most about
            // 100 checks.
            while (File("/proc/$pid").exists() && SystemClock.uptimeMillis() < deadline) SystemClock.sleep(50)
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // NEW_TASK is needed to start from this activity's context, and CLEAR_TASK drops the
            // old task's activities.
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
        Process.killProcess(Process.myPid())
    }
}
