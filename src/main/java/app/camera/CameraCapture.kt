package app.camera

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream

/**
 * Camera screen with the capture button: a tap takes a picture with the phone's camera and hands
 * back the file it was saved to (PNG in the app's cache).
 */
@Composable
fun CameraCapture(modifier: Modifier = Modifier, onCapture: (File) -> Unit) {
    val context = LocalContext.current
    // TakePicturePreview returns a small preview bitmap, or null when the user backs out without a
    // picture.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            val file = File.createTempFile("image", ".png", context.cacheDir)
            // PNG is lossless, so the quality of 100 is ignored; use closes the stream even if
            // compress throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // onCapture runs only after the file is fully written and closed.
            onCapture(file)
        }
    }
    Box(modifier) {
        CapturePictureButton(
            modifier = Modifier
                .size(100.dp)
                .padding(16.dp)
                .align(Alignment.BottomCenter),
            onClick = { launcher.launch(null) }
        )
    }
}
