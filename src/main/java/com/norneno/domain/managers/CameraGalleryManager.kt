/*
 * Lets the user attach an image either by taking a photo or by picking one from the gallery, and
 * handles the runtime permissions each path needs. openDialog offers the choices. The camera path
 * goes through checkCameraPermissions and the PermissionRequester, and the gallery path goes
 * through checkExternalPermissions and a launcher registered on the fragment. Neither path starts
 * an activity itself: both hand an Intent and a request code to forResultListener, and the host
 * passes the activity result back into getImage, which returns the chosen File. The camera photo's
 * file is kept in tempCameraImageFile between sending the intent and getImage.
 */
package com.norneno.domain.managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import app.bottomdialog.ResourceUtils
import app.bottomdialog.showSingleTimeDialog
import app.options.ImageUtils
import com.norneno.domain.utility.DomainUtils
import ru.NorneNo.EssentukiShawerma.R
import ui.dialog.addButton
import ui.dialog.addCancelButton
import ui.dialog.addConfirmButton

import java.io.File

import permissions.PermissionRequester
import permissionstatus.isAllGranted
import permissionstatus.isDeniedWithoutRationale
import permissionstatus.isPermanentlyDenied
import permissionstatus.shouldShowRationale

class CameraGalleryManager(
    val context: Context,
    private val cameraPermissionRequester: PermissionRequester,
    private val fragment: Fragment
) {

    /**
     * Set just before the camera intent is sent and read back in getImage. It is never cleared, so
     * each camera launch overwrites it and a successful camera result returns the latest one.
     */
    private var tempCameraImageFile: File? = null

    /**
     * Only invoked here with null, from the delete button in openDialog.
     */
    var changeImageListener: ((File?) -> Unit)? = null
    /**
     * Receives every camera and gallery Intent with its request code; if it is unset, the request
     * is dropped without any message to the user.
     */
    var forResultListener: ((Intent, Int) -> Unit)? = null
    /**
     * registerForActivityResult runs during construction, so the AndroidX result API requires this
     * manager to be created before the fragment is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = fragment.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The callback ignores the result map and re-checks each permission directly, so any one
        // granted image permission opens the chooser; when none is granted, the settings dialog
        // appears instead.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_MEDIA_IMAGES
                    ) == PackageManager.PERMISSION_GRANTED -> {
                showFileChooser()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    ) == PackageManager.PERMISSION_GRANTED -> {
                showFileChooser()
            }
            // Fallback for older releases, also reached on newer ones when neither media
            // permission was granted.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED -> {
                showFileChooser()
            }
            // A refusal offers the system settings instead of asking again.
            else -> filePermissionDenied()
        }
    }

    /**
     * Sends the user to the app's settings page instead of asking again; cancel only closes the
     * dialog.
     */
    fun cameraPermissionDenied() {
        context.showSingleTimeDialog(
            R.string.permission_camera_settings
        ) {
            addConfirmButton {
                // Opens the app's system settings page
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            addCancelButton {}
        }
    }

    /**
     * Opens the camera at once if every permission is already granted; otherwise the result
     * handler is registered first and only then the request is sent.
     */
    fun checkCameraPermissions() {
        if (cameraPermissionRequester.permissions.isAllGranted()) {
            loadImageFromCamera()
        } else {
            cameraPermissionRequester.onResultListener { permissions ->
                when {
                    permissions.isAllGranted() -> {
                        loadImageFromCamera()
                    }
                    permissions.isPermanentlyDenied() || permissions.isDeniedWithoutRationale() -> {
                        cameraPermissionDenied()
                    }
                    permissions.shouldShowRationale() -> {
                        // This dialog has only a confirm button, which sends the permission
                        // request again.
                        context.showSingleTimeDialog(
                            R.string.permission_camera
                        ) {
                            addConfirmButton {
                                cameraPermissionRequester.requestPermissions()
                            }
                        }
                    }
                }
            }
            cameraPermissionRequester.requestPermissions()
        }
    }

    /**
     * Chooses the permissions by OS level: API 34 and newer asks for both media permissions so
     * that partial photo access also counts, API 33 asks for READ_MEDIA_IMAGES, and older releases
     * ask for READ_EXTERNAL_STORAGE. Whatever the user answers, the launcher callback decides what
     * happens next.
     */
    fun checkExternalPermissions() {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                permissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                )
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                permissionLauncher.launch(
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                )
            else -> permissionLauncher.launch(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            )
        }
    }

    private fun filePermissionDenied() {
        context.showSingleTimeDialog(
            R.string.permission_read_external_storage_gallery_settings
        ) {
            addConfirmButton {
                // Opens the app's system settings page
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            addCancelButton {}
        }
    }

    /**
     * The camera feature is checked before the temp file is created, so no file is made on a
     * device without a camera.
     */
    private fun loadImageFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            context.showSingleTimeDialog(R.string.error_no_camera) {
                addConfirmButton {}
            }
        } else {
            // The file is exposed through the app's FileProvider authority so the camera app can
            // write into it via EXTRA_OUTPUT. The result Intent then carries no image, which is
            // why getImage returns the stored file.
            val file = ImageUtils.createTempPhotoFile(context)
            tempCameraImageFile = file
            intent.putExtra(
              MediaStore.EXTRA_OUTPUT,
              FileProvider.getUriForFile(context, "ru.NorneNo.EssentukiShawerma.fileprovider", file)
            )
            forResultListener?.invoke(intent, ATTACH_IMAGE_CAMERA_REQUEST_CODE)
        }
    }

    private fun showFileChooser() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TYPE_IMAGE)
        forResultListener?.invoke(intent, ATTACH_IMAGE_GALLERY_REQUEST_CODE)
    }


    /**
     * Maps an activity result to a file. A gallery result is converted through
     * ImageUtils.uriToFile and must be a regular file, otherwise an error dialog is shown. A
     * camera result returns the stored temp file. Any other request code, a result that is not OK,
     * or a gallery result without data returns null with no message.
     */
    fun getImage(requestCode: Int, resultCode: Int, data: Intent?): File? {
        if (requestCode == ATTACH_IMAGE_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val file = ImageUtils.uriToFile(context, data.data!!)
            return if (file != null && file.isFile) {
                file
            } else {
                context.showSingleTimeDialog(R.string.error_adding_image) {
                    addConfirmButton {}
                }
                null
            }
        } else if (requestCode == ATTACH_IMAGE_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (tempCameraImageFile != null) {
                return tempCameraImageFile
            }
        }
        return null
    }

    /**
     * hasFile defaults to null, which hides the delete option just as false does; only true shows
     * it. The camera option depends on DomainUtils.isHaveCamera, while loadImageFromCamera checks
     * the device feature again.
     */
    fun openDialog(hasFile: Boolean? = null) {
        context.showSingleTimeDialog {
            if (DomainUtils.isHaveCamera()) {
                addButton(
                    ResourceUtils.getString(R.string.feedback_load_image_camera)
                ) {
                    checkCameraPermissions()
                }
            }
            addButton(
                ResourceUtils.getString(R.string.open_galery)
            ) {
                checkExternalPermissions()
            }
            if (hasFile == true) {
                addButton(
                    ResourceUtils.getString(R.string.feedback_delete_image)
                ) {
                    changeImageListener?.invoke(null)
                }
            }
            addCancelButton {}
        }
    }

    /**
     * getImage tells the two sources apart only by these codes, so they must stay distinct.
     */
    companion object {
        const val ATTACH_IMAGE_GALLERY_REQUEST_CODE = 146
        const val ATTACH_IMAGE_CAMERA_REQUEST_CODE = 147
        const val TYPE_IMAGE = "image/*"
    }
}
