/*
 * Prepares the Robolectric device before the example app starts: a 64-bit ABI goes first in the
 * supported list, the shadow process gets this JVM's real id, and -Ddevice links the app's files
 * directory to a lasting folder.
 */
package dev.hotupdate.example

import android.os.Build
import java.io.File
import java.nio.file.Files
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess

/**
 * The device's part around the example app: a 64-bit ABI, this JVM's process id, and, with
 * -Ddevice=<folder>, app files that outlast the run, as a device keeps them from one start to the next.
 */
open class DeviceApp : ExampleApp() {
    override fun onCreate() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a") + Build.SUPPORTED_ABIS)
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        System.getProperty("device")?.let { folder ->
            val files = File(dataDir, "files")
            files.deleteRecursively()
            // The existing files directory is deleted first, because a symbolic link cannot be
            // created where a directory already exists.
            Files.createSymbolicLink(files.toPath(), File(folder).absoluteFile.apply { mkdirs() }.toPath())
        }
        // Runs last, so hot update's initialize already sees the ABI, the pid and the linked
        // files.
        super.onCreate()
    }
}
