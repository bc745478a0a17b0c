/*
 * Test helpers that capture an activity's window to a Bitmap through PixelCopy and write it as a
 * PNG under target/screenshots. The capture waits for the copy result by running the main looper,
 * and that callback is only posted there.
 */
package com.privavio.app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Captures the window with PixelCopy (needs @GraphicsMode(NATIVE)); Compose's captureToImage()
 * waits for a frame callback that Robolectric never fires.
 */
fun Activity.captureWindow(): Bitmap {
    val decor = window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    // Stays -1 if the callback never runs, so the check below fails instead of returning an empty
    // bitmap.
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The result callback is posted to the main looper, so idling it here delivers the result
    // before it is checked.
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}

fun Bitmap.savePng(name: String): File {
    // The path is relative to the working directory, and mkdirs creates target/screenshots on
    // first use.
    val out = File("target/screenshots/$name")
    out.parentFile.mkdirs()
    out.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
