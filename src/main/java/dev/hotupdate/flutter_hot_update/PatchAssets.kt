/*
 * Holds what a patch run loads assets from: the prefix, and an AssetManager that is built and
 * filled once, when the object is made.
 */
package dev.hotupdate.flutter_hot_update

import android.content.Context
import android.content.res.AssetManager
import java.io.File

/**
 * The active patch's Flutter assets: an AssetManager over the package ZIP's `assets/` entries, and
 * the bundle path under which the patch's `flutter_assets` lie.
 */
class PatchAssets(context: Context, packageZip: File, val prefix: String) {
    // A fresh AssetManager reads the ZIP alone. Its constructor and addAssetPath are hidden, so they
    // are called through reflection.
    val assetManager: AssetManager = AssetManager::class.java.getDeclaredConstructor().newInstance().also {
        // The ZIP's file path is added as the only asset path. If the hidden method cannot be
        // found or called, construction fails with a reflection exception.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(it, packageZip.path)
    }
}
