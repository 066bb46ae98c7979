/*
 * Starts the Compose desktop application with the shared window content, and loads the window icon
 * from the classpath resource.
 */
package store.stefano.lynkinstaller

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import org.jetbrains.skia.Image

fun main() = application(content = LynkInstallerApp.content)

/** The window icon from the resources. Not composable, so it is called inside remember. */
fun loadWindowIcon(): Painter {
    // use closes the resource stream once all of its bytes are read.
    val bytes = LynkInstallerApp::class.java.getResourceAsStream("/icon.png")!!.use { it.readBytes() }
    return BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}
