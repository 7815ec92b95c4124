package gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

/** The image shown while none has been chosen (compared by value, never loaded). */
val emptyImageUri: Uri = Uri.parse("file://dev/null")

/**
 * Opens the phone's gallery once, as the dashboard's zone photo does (ACTION_PICK on the media
 * store's images), and hands back the picked image. A cancelled pick hands back nothing.
 */
@Composable
fun GalleryPicker(modifier: Modifier = Modifier, onPick: (Uri) -> Unit) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // A cancelled pick comes back without RESULT_OK, and a pick may carry no data; both hand
        // back nothing.
        if (result.resultCode == Activity.RESULT_OK && uri != null) onPick(uri)
    }
    // Keyed on Unit, so the gallery opens once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        launcher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }
    // An empty box: the composable only launches the picker and takes the caller's modifier.
    Box(modifier)
}
