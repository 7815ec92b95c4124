/*
 * Lets the user rename one station of a controller and change its image; the controller and
 * station come from intent extras or saved state. Compose state fields that live on the activity
 * decide which overlay is shown: the image-choice bottom sheet, the gallery picker or the camera
 * capture. Camera images (after a permission request and the capture intent) and gallery images go
 * through saveCapturedBitmap, which scales them and stores a PNG under a random name in internal
 * storage. The check button copies the name and any newly saved file name onto the station, pushes
 * the change through ControllerManager and returns the station number and name as the activity
 * result.
 */
package com.zaltatro.ui.twowire

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.camera.CameraCapture
import coil.compose.rememberAsyncImagePainter
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import gallery.GalleryPicker
import gallery.emptyImageUri
import theme.AppTheme
import theme.headerColor
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Edits the name and image of a zone (station).
 */
class Esp2WireZonesEditActivity : ComponentActivity() {

    /**
     * Stays null when controllerId is not positive or the manager has no such controller; then no
     * station is loaded and the check button does nothing.
     */
    private var controller: RBController? = null
    /**
     * Read in onCreate under the same keys that onSaveInstanceState writes.
     */
    private var controllerId: Long = 0L
    private var stationNumber: Int = 0

    /**
     * These three flags are read during composition, so setting one from a callback shows or hides
     * its overlay on the next recomposition.
     */
    private var showImageSelector = mutableStateOf(false)
    private var showGallery = mutableStateOf(false)
    private var showCamera = mutableStateOf(false)

    /**
     * Holds the text field's value and is written to the station only by saveStationChanges.
     */
    private var stationName = mutableStateOf("")
    /**
     * Holds the image on screen; while it equals emptyImageUri, the default drawable is drawn
     * instead.
     */
    private var imageUri = mutableStateOf(emptyImageUri)
    /**
     * Set only by saveCapturedBitmap. While it is empty, saving leaves the station's imageName
     * untouched.
     */
    private var imageFileName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated activity takes its ids from the bundle, not the intent; a missing key gives
        // 0, which then skips the controller lookup.
        if (savedInstanceState != null) {
            controllerId = savedInstanceState.getLong("ControllerID_Extra", 0L)
            stationNumber = savedInstanceState.getInt("StationExtra", 0)
        } else {
            val data: Intent = intent
            controllerId = data.getLongExtra("ControllerID_Extra", 0)
            stationNumber = data.getIntExtra("StationExtra", 0)
        }

        // A value of 0 means no controller was passed, so the lookup is skipped.
        if (controllerId > 0) {
            controller =
                ControllerManager.getInstance().getController(controllerId)
        }

        controller?.let { ctrl ->
            val station = ctrl.getStationWithNumber(stationNumber)
            if (station != null) {
                stationName.value = station.name

                // Resolves the name against filesDir without checking that the file exists;
                // loadStationImage below resolves the same directory and sets the Uri only for a
                // file that exists.
                if (station.imageName != null && station.imageName.isNotEmpty()) {
                    val file = File(filesDir, station.imageName)
                    imageUri.value = Uri.fromFile(file)
                }
            } else {
                // No station has this number yet, so the manager is asked to create one; a null
                // result leaves the name empty.
                val newStation = ControllerManager.getInstance().createStationForController(ctrl, stationNumber)
                stationName.value = newStation?.name.orEmpty()
            }

            loadStationImage(ctrl)
        }

        setContent {
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    DisplayEditZoneScreen()
                }
            }
        }
    }

    /**
     * Only the two ids are kept. After recreation, onCreate reloads the name and image from the
     * station, so text that was typed but not saved is replaced.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("ControllerID_Extra", controllerId)
        outState.putInt("StationExtra", stationNumber)
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun DisplayEditZoneScreen() {

        Column(modifier = Modifier.fillMaxSize()) {
            // Back closes without saving; the check saves and then closes.
            CenterAlignedTopAppBar(
                title = {
                    val title = ZaltaTroApplication.getContext().getString(R.string.editZone)
                    Text(
                        text = title,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .background(headerColor, RectangleShape),
                        color = Color.White
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                navigationIcon = {
                    IconButton(onClick = { finish() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        if (controller != null) {
                            // Runs before finish so that setResult is already in place when the
                            // activity closes.
                            saveStationChanges()
                            finish()
                        }
                    }) {
                        Icon(Icons.Filled.Check, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = headerColor)
            )
            DisplayZoneInfo()
        }

        // Emitted after the Column inside the Surface's content, so each overlay draws on top of
        // the form while its flag is true.
        ShowGallery(showGallery.value)
        ShowCameraCapture(showCamera.value)
        BottomSheetImageSelector(
            sheetVisible = showImageSelector.value,
            onTapCamera = { onCameraTapped() },
            onTapGallery = { onGalleryTapped() }
        )
    }

    @Composable
    fun DisplayZoneInfo() {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
        ) {

            // Both this row and the Box inside ImageWithCameraIcon open the selector, so a tap on
            // the image reaches it either way.
            Row(modifier = Modifier
                .clickable { onShowImageSelector() }
                .testTag("rowShowImageSelector")
            ) {
                ImageWithCameraIcon()
            }

            Spacer(modifier = Modifier.height(20.dp))
            TextField(
                value = stationName.value,
                onValueChange = { onStationNameChanged(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                trailingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) }
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun BottomSheetImageSelector(
        sheetVisible: Boolean,
        onTapCamera: () -> Unit,
        onTapGallery: () -> Unit
    ) {
        // Allowing the partially expanded state lets the sheet open at part height for tall
        // content.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
        val showSheet = remember { mutableStateOf(false) }

        // The sheet's local state is overwritten from sheetVisible on every recomposition, so
        // dismissing the sheet also clears showImageSelector.
        showSheet.value = sheetVisible

        if (showSheet.value) {
            // Dismissing must also clear the activity flag; otherwise the next recomposition would
            // copy true back into showSheet and reopen the sheet.
            ModalBottomSheet(
                onDismissRequest = { showSheet.value = false; showImageSelector.value = false },
                sheetState = sheetState,
                contentWindowInsets = {
                    WindowInsets(0, 0, 0, 0) // Remove insets
                }
            ) {
                // Camera option
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(start = 20.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                        .testTag("rowTapCamera")
                        .clickable(onClick = onTapCamera),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = com.zaltatro.R.drawable.camera_green),
                        contentDescription = "Take Photo",
                        modifier = Modifier.height(44.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "Take Photo")
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Gallery option
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(start = 20.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                        .testTag("rowTapGallery")
                        .clickable(onClick = onTapGallery),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = com.zaltatro.R.drawable.baseline_photo_library_24),
                        contentDescription = "Take Photo",
                        modifier = Modifier.height(44.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "Select Photo")
                }
                // An empty tappable row at the bottom of the sheet; tapping it closes the sheet
                // the same way a dismissal does.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .padding(start = 20.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                        .testTag("bottomSheetExit")
                        .clickable() {showSheet.value = false; showImageSelector.value = false},
                    verticalAlignment = Alignment.CenterVertically
                ) {
                }
            }
        }
    }

    // UI Callbacks
    private fun onStationNameChanged(name: String) {
        stationName.value = name
    }

    private fun onShowImageSelector() {
        showImageSelector.value = true
    }

    private fun onCameraTapped() {
        // The permission result arrives later in cameraPermissionLauncher; the sheet is hidden at
        // once without waiting for it.
        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA) // Request permission before open camera
        showImageSelector.value = false
    }

    private fun onGalleryTapped() {
        // Clears the camera flag so that only the gallery overlay is composed.
        showCamera.value = false
        showGallery.value = true
        showImageSelector.value = false
    }

    @Composable
    fun ShowGallery(sheetVisible: Boolean) {
        if (sheetVisible) {
            // Writes state during composition, so showing the gallery also hides the camera
            // overlay.
            showCamera.value = false

            Box(modifier = Modifier.fillMaxSize()) {
                // Call your gallery picker
                GalleryPicker(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("selectGallery"),
                    onPick = { selectedUri ->
                        onGalleryImageSelected(selectedUri)
                    }
                )
            }
        }

    }

    private fun onGalleryImageSelected(uri: Uri) {
        // The picked image is shown, then saved to internal storage like a camera image.
        imageUri.value = uri
        // Decodes the picked content and stores a scaled copy, which replaces imageUri with the
        // internal file. If the stream cannot be opened or decoding returns null, nothing is
        // stored, imageFileName keeps its old value and the picked Uri stays on screen.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { saveCapturedBitmap(it) }
        // Removes the picker overlay after a pick, whether or not a copy was stored.
        showGallery.value = false
    }

    @Composable
    fun ShowCameraCapture(sheetVisible: Boolean) {
        if (sheetVisible) {
            // Mirrors ShowGallery: while the camera overlay is composed, the gallery flag is kept
            // false.
            showGallery.value = false

            Box(modifier = Modifier.fillMaxSize()) {
                CameraCapture(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("selectCamera"),
                    onCapture = { file -> onCameraFileCaptured(file) }
                )
            }
        }
    }


    private fun onCameraFileCaptured(file: File) {
        // Only shows the file. imageFileName is not set here, so saving leaves the station's
        // imageName as it was.
        imageUri.value = Uri.fromFile(file)
        showCamera.value = false
    }

    /**
     * Saves changes before navigate out of page
     */
    private fun saveStationChanges() {
        // Both callers reach this only after checking that controller is not null.
        controller!!.let { ctrl ->
            val station = ctrl.getStationWithNumber(stationNumber) ?: return

            // An empty imageFileName means no image was saved in this session, and the
            // station keeps its existing imageName.
            if (imageFileName.isNotEmpty())
                station.imageName = imageFileName

            station.name = stationName.value

            // Reuses the launching intent, so the result carries the incoming extras plus these
            // two.
            val resultIntent = intent
            resultIntent.putExtra("StationExtra", stationNumber)
            resultIntent.putExtra("StationNameExtra", stationName.value)
            // The stations are pushed to the manager before the result is set and before the
            // caller's finish.
            ControllerManager.getInstance().updateStationsAndPrograms(ctrl)
            setResult(RESULT_OK, resultIntent)
        }
    }

    /**
     * Loads the image file used for the specified station/zone, if it
     * exists, into the displayed image.
     *
     * @param c The RBController
     */
    private fun loadStationImage(c: RBController) {
        c.getStationWithNumber(stationNumber)?.let { station ->
            if (!station.imageName.isNullOrEmpty()) {
                try {
                    // Show image if it exists
                    val file = getFileStreamPath(station.imageName)
                    if (file.exists()) {
                        imageUri.value = Uri.fromFile(file)
                    } else {
                        Log.d("esp2wirezoneseditactivity", "program image file $file does not exist")
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    // Private properties and methods

    private var cameraLauncher =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult()) { activityResult: ActivityResult ->

            if (activityResult.resultCode == RESULT_OK) {
                val resultData: Intent? = activityResult.data
                if (resultData != null) {
                    val photo = resultData.extras?.get("data") as Bitmap

                    saveCapturedBitmap(photo)
                    showImageSelector.value = false
                }
            }
        }

    /**
     * Created as a property initializer, so it is registered while the activity is constructed,
     * before it starts, as the Activity Result API requires.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            onCameraPermissionGranted()
        } else {
            onCameraPermissionDenied()
        }
    }

    private fun onCameraPermissionGranted() {
        // Launch the camera intent here
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The result is handled by cameraLauncher above.
        cameraLauncher.launch(takePictureIntent)
    }

    private fun onCameraPermissionDenied() {
        Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show()
    }

    @Composable
    fun ImageWithCameraIcon() {
        // Remembers the same state object as imageUri, so reads here still follow every later
        // assignment to imageUri.
        val selectedImage = remember { imageUri }
        Card {
            Box(
                modifier = Modifier
                    .height(200.dp)
                    .fillMaxWidth()
                    .testTag("showImageSelector")
                    .clickable { showImageSelector.value = true },
                contentAlignment = Alignment.Center
            ) {
                // Any other Uri, a content Uri or a file in internal storage, is loaded
                // asynchronously by Coil.
                if (selectedImage.value != emptyImageUri) {
                    Image(
                        painter = rememberAsyncImagePainter(selectedImage.value),
                        contentDescription = "image name",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Image(
                        painter = painterResource(id = R.drawable.default_program_image),
                        contentDescription = "image name",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }

    /**
     * Saves the contents of the passed Bitmap to an internal file.
     *
     * @param photo The Bitmap to save
     */
    private fun saveCapturedBitmap(photo: Bitmap) {
        // Each save creates a new random name, so an earlier file is never overwritten; its name
        // is kept only if the station is saved.
        val tempFilename = UUID.randomUUID().toString()
        try {
            // The smaller ratio makes the result fit a 1000 by 500 box while keeping its aspect
            // ratio. For example, a 4000x3000 photo gives heightRatio 0.1667 and widthRatio 0.25,
            // so it becomes about 667x500. A 200x100 photo gives 5 for both ratios and is scaled
            // up to 1000x500.
            val heightRatio = 500f / photo.height
            val widthRatio = 1000f / photo.width
            // Scale using the smaller ratio
            val scale: Float = heightRatio.coerceAtMost(widthRatio)

            val matrix = Matrix()
            matrix.postScale(scale, scale)

            val resizedBitmap = Bitmap.createBitmap(
                photo,
                0,
                0,
                photo.width,
                photo.height,
                matrix,
                true
            )

            val outputStream: FileOutputStream =
                openFileOutput(tempFilename, MODE_PRIVATE)

            // PNG is lossless, so the quality argument of 100 has no effect.
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.flush()
            outputStream.close()

            // The caller's bitmap is recycled here and must not be used after this call.
            photo.recycle()
            resizedBitmap.recycle()

            System.gc()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Runs even when the try block failed, so the Uri and name are recorded whether or not the
        // file was written.
        val file = getFileStreamPath(tempFilename)
        imageUri.value = Uri.fromFile(file)
        // saveStationChanges gives the station this name.
        imageFileName = tempFilename
    }

}
