/*
 * Turns photos and documents the user shoots or picks into attachment JSON objects, and draws such
 * objects back as images. PhotoButtons launches the system camera, gallery or document picker.
 * Camera and gallery results land in `source`, which opens ImageCropper. The chosen uri then goes
 * through `use`, which reads it with readAttachment on the IO dispatcher and, when a listener
 * wants it, runs NativeOcr on it. An attachment keeps its bytes as a base64 data URL under "data",
 * and AttachmentImage decodes that back into a bitmap.
 */
package com.sollezo.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Camera and gallery photos pass through ImageCropper; `pick` gets the photo as an attachment, and
 * `info` and `onCamera` get the name read from it. Files are images or PDFs, given to `onFile`.
 */
@Composable
fun PhotoButtons(
    m: MedicineModel,
    camera: Boolean = false,
    files: Boolean = false,
    pick: ((JSONObject) -> Unit)? = null,
    info: ((String) -> Unit)? = null,
    onCamera: ((String) -> Unit)? = null,
    onFile: ((JSONObject) -> Unit)? = null,
) {
    // context is captured by the launcher callbacks and by `use`, which read content after this
    // composition has finished.
    val context = LocalContext.current
    // Uris as text so a camera round trip survives the activity being recreated.
    var shot by rememberSaveable { mutableStateOf("") }
    // A non-blank source shows ImageCropper for that uri, and blanking it closes the cropper.
    var source by rememberSaveable { mutableStateOf("") }
    // TakePicture only reports success and writes into the uri it was launched with, so on true
    // the saved `shot` is promoted to `source`; a cancelled shot leaves source as it was.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) source = shot }
    // A cancelled gallery pick gives null, which becomes blank and so opens no cropper.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { source = it?.toString().orEmpty() }
    // Documents skip both cropping and OCR; the mime type is the resolver's, or blank when it
    // reports none.
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) m.launch {
            // The whole file is read on the IO dispatcher, and onFile runs only after withContext
            // returns.
            val file = withContext(Dispatchers.IO) { readAttachment(context, uri, context.contentResolver.getType(uri).orEmpty()) }
            onFile?.invoke(file)
        }
    }
    // use blanks source first, so the cropper closes whichever of its callbacks called use.
    fun use(uri: Uri) {
        source = ""
        m.launch {
            // A missing mime type defaults to image/jpeg. When pick is null the safe call skips
            // its argument as well, so no read happens.
            pick?.invoke(withContext(Dispatchers.IO) { readAttachment(context, uri, context.contentResolver.getType(uri) ?: "image/jpeg") })
            // OCR runs after pick, and only when some listener wants the name; a blank result
            // calls neither listener.
            if (info != null || onCamera != null) NativeOcr.read(context, uri).takeIf { it.isNotBlank() }?.let { name ->
                info?.invoke(name)
                onCamera?.invoke(name)
            }
        }
    }
    if (camera) {
        Secondary("عکس با دوربین", Icons.Rounded.PhotoCamera) {
            // Each shot gets a new uid-named file under cacheDir/medicine-camera, and mkdirs
            // creates that folder on first use. FileProvider resolves the uri through the
            // authority packageName + ".fileprovider".
            val file = File(File(context.cacheDir, "medicine-camera").apply { mkdirs() }, "photo-${uid()}.jpg")
            // shot is stored before launching, so the result callback knows where the photo was
            // written.
            shot = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).toString()
            takePicture.launch(Uri.parse(shot))
        }
        Secondary("انتخاب از گالری", Icons.Rounded.PhotoLibrary) { gallery.launch("image/*") }
    }
    if (files) Secondary("پیوست عکس یا PDF", Icons.Rounded.AttachFile) { document.launch(arrayOf("image/*", "application/pdf")) }
    // The original uri is kept in the lambda, so the cropper can use either it or the cropped uri;
    // the cropped callback's second value is ignored.
    if (source.isNotBlank()) Uri.parse(source).let { uri -> ImageCropper(uri, { source = "" }, { use(uri) }) { cropped, _ -> use(cropped) } }
}

// Tapping the image opens it full size.
@Composable
fun AttachmentImage(attachment: JSONObject, modifier: Modifier = Modifier) {
    // The decode runs on the Default dispatcher and restarts whenever attachment changes. Until it
    // finishes, or if it fails, image stays null.
    val image by produceState<ImageBitmap?>(null, attachment) {
        value = withContext(Dispatchers.Default) {
            // substringAfter(',') drops the data-URL header; a value with no comma is decoded
            // whole.
            val bytes = Base64Codec.decode(attachment.s("data").substringAfter(','))
            // decodeByteArray returns null for bytes that are not an image, such as a PDF, so
            // nothing is drawn for them.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }
    var open by remember { mutableStateOf(false) }
    val bitmap = image ?: return
    Image(bitmap, attachment.s("name"), modifier.clip(RoundedCornerShape(12.dp)).clickable { open = true }, contentScale = ContentScale.Crop)
    if (open) Dialog({ open = false }) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(12.dp)) {
                Image(bitmap, attachment.s("name"), Modifier.fillMaxWidth())
                TextButton({ open = false }, Modifier.align(Alignment.End), content = ComposableSingletonsNativeMedia.closeLabel)
            }
        }
    }
}

// Only media that NativeApi.safeMedia allows for this server is loaded.
@Composable
fun RemoteImage(url: String, server: String, modifier: Modifier = Modifier, description: String? = null) {
    // description is translated with tr before it is used as the content description. When the
    // check fails, nothing is composed, not even an empty box.
    if (NativeApi.safeMedia(url, server)) AsyncImage(url, description?.let { tr(it) }, modifier, contentScale = ContentScale.Crop)
}

// Decoded at most 2048 px on the longer side.
fun imageBitmap(context: Context, uri: Uri): Bitmap {
    // This first pass only measures the image: with inJustDecodeBounds the decode fills outWidth
    // and outHeight and returns no bitmap.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // sample doubles until the longer side divided by it is at most 2048. For example, 5000 px
    // gives 5000, then 2500, then 1250, so sample ends at 4.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    // The stream is opened a second time because the bounds pass consumed the first one.
    return context.contentResolver.openInputStream(uri)!!.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: error("تصویر باز نشد.")
}

fun readAttachment(context: Context, uri: Uri, mime: String): JSONObject {
    // The name is the provider's display name, then the uri's last path segment, then blank.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // id is a fresh uid, so reading the same file twice gives two distinct attachments. The object
    // goes through Domain::attachment before it is returned.
    return obj("id" to uid(), "name" to name, "type" to mime, "data" to "data:$mime;base64,${Base64Codec.encode(bytes)}")
        .also(Domain::attachment)
}

/**
 * openFile is exportAttachment with its arguments swapped.
 */
suspend fun openFile(context: Context, file: JSONObject) = exportAttachment(file, context)
