/*
 * Starts the example application with hot update initialized right after Application.onCreate, and
 * declares the launcher activity that a restart starts again.
 */
package dev.hotupdate.example

import android.app.Activity
import android.app.Application
import dev.hotupdate.flutter_hot_update.HotUpdateBootstrap

/** The example app: it sets up hot update before the Flutter engine starts. */
open class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        HotUpdateBootstrap.initialize(this)
    }
}

/** The app's launcher activity, where a Flutter app has its FlutterActivity. */
class MainActivity : Activity()
