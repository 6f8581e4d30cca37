/*
 * Swaps the patch's AssetManager into the one call that loads the Dart bundle. Its Factory lets
 * FlutterInjector create such JNI instances, and all other FlutterJNI behavior is inherited.
 */
package dev.hotupdate.flutter_hot_update

import android.content.res.AssetManager
import io.flutter.embedding.engine.FlutterJNI

/** Runs the Dart bundle with the patch's AssetManager, when there is one, in place of the app's. */
class PatchFlutterJNI(private val patchAssets: AssetManager?) : FlutterJNI() {
    override fun runBundleAndSnapshotFromLibrary(
        bundlePath: String,
        entrypointFunctionName: String?,
        pathToEntrypointFunction: String?,
        assetManager: AssetManager,
        entrypointArgs: List<String>?
    ) = super.runBundleAndSnapshotFromLibrary(
        bundlePath,
        entrypointFunctionName,
        pathToEntrypointFunction,
        patchAssets ?: assetManager,
        entrypointArgs
    )

    /**
     * Each JNI it provides shares the same manager. A null manager makes every run fall back to
     * the AssetManager the caller passes.
     */
    class Factory(private val assetManager: AssetManager?) : FlutterJNI.Factory() {
        override fun provideFlutterJNI(): FlutterJNI = PatchFlutterJNI(assetManager)
    }
}
