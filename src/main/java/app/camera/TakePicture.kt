/*
 * Wraps CameraX callback APIs as suspend functions. getCameraProvider waits for the provider
 * future, with its listener running on the main executor. takePicture first creates a temporary
 * file on the IO dispatcher. It then suspends until the capture callback reports a save or an
 * error, and either returns that file or throws the ImageCaptureException.
 */
package app.camera

import android.content.Context
import android.util.Log

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getCameraProvider(context: Context): ProcessCameraProvider = suspendCoroutine { continuation ->
    ProcessCameraProvider.getInstance(context).also { providerFuture ->
        providerFuture.addListener({
            continuation.resume(providerFuture.get())
        }, context.executor)
    }
}

/**
 * Main-thread executor of the context; the provider listener runs on it.
 */
val Context.executor: Executor
    get() = ContextCompat.getMainExecutor(this)

suspend fun ImageCapture.takePicture(executor: Executor): File {
    // Creating the file is blocking I/O, so it runs off the caller's thread.
    val photoFile = withContext(Dispatchers.IO) {
        kotlin.runCatching {
            File.createTempFile("image", "jpg")
        }.onFailure {
            Log.e("TakePicture", "Failed to create temporary file", it)
        }.getOrElse {
            File("/dev/null")
        }
    }

    val outputOptions = ImageCapture.OutputFileOptions.Builder(
        photoFile
    ).build()

    // Suspends until one of the callbacks resumes it; the file holds the image only once
    // onImageSaved has run.
    return suspendCoroutine { continuation ->
        takePicture(
            outputOptions,
            executor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(
                    output: ImageCapture.OutputFileResults
                ) {
                    continuation.resume(photoFile)
                }

                override fun onError(
                    ex: ImageCaptureException
                ) {
                    Log.e("TakePicture", "Image capture failed", ex)
                    // Throws the capture error from the suspended takePicture call back to its
                    // caller.
                    continuation.resumeWithException(ex)
                }
            }
        )
    }
}
