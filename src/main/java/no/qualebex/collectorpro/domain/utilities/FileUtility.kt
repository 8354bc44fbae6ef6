/*
 * Stateless file helpers used across the app: a free-space check that can warn or block the user
 * with a dialog, zip extraction confined to a target directory, copying from a file descriptor,
 * recursive deletion, saving bitmaps as JPEG and resolving a display name for a Uri. All methods
 * except isMemoryEnough and getFileName catch their own exceptions and only log them, so callers
 * get no signal that work failed or stopped partway.
 */
package no.qualebex.collectorpro.domain.utilities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.zip.ZipInputStream
import no.qualebex.collectorpro.R
import no.qualebex.collectorpro.domain.logging.LogUtility

object FileUtility {
    private const val TAG: String = "FileUtility"

    /**
     * Free space is counted in whole megabytes by integer division, so 52,428,800 free bytes gives
     * 50 MB and takes the blocking branch. Between 51 and 100 MB a dismissible warning is shown,
     * unless the caller is re-checking at login, and true is still returned. At 50 MB or less a
     * non-cancelable dialog finishes the Activity on Exit, and false is returned. The context must
     * be an Activity for that cast.
     */
    fun isMemoryEnough(context: Context, checkingFromLoginWhileLoggedIn: Boolean = false): Boolean {
        val file = context.getExternalFilesDir(null)
        val freeSpace = file!!.freeSpace
        if (freeSpace >= 0) {
            val freeSpaceInMB = (freeSpace / 1024 / 1024)
            LogUtility.i(TAG, "freeSpaceInMB: " + freeSpaceInMB + "mb")
            val builder = AlertDialog.Builder(context).setTitle(R.string.app_name)

            //check if low memory
            if (!checkingFromLoginWhileLoggedIn && freeSpaceInMB in 51..100) {
                builder.setMessage(R.string.low_memory_msg)
                    .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
                builder.create().show()
            } else if (freeSpaceInMB <= 50) {
                builder.setMessage(R.string.out_of_memory_msg)
                    .setPositiveButton(R.string.exit) { dialog, which ->
                        dialog.dismiss()
                        (context as Activity).finish()
                    }
                builder.setCancelable(false).create().show()
                return false
            }
        }
        return true
    }

    fun unzipAll(zipFile: String?, targetLocation: String) {
        try {
            val unzipLocation = File(targetLocation)
            unzipLocation.mkdirs()
            // The trailing separator makes the prefix check below reject sibling directories whose
            // names merely start with the target's name.
            val basePath = unzipLocation.canonicalPath + File.separator

            val fin = FileInputStream(zipFile)
            val zin = ZipInputStream(fin)
            try {
                var ze = zin.nextEntry
                while (ze != null) {
                    val filename = ze.name
                    val targetFile = File(targetLocation + filename)
                    // Entries whose resolved path leaves the target directory, such as names
                    // containing '../', are skipped rather than written.
                    if (!targetFile.canonicalPath.startsWith(basePath)) {
                        LogUtility.e(TAG, "Skipping zip entry outside target location: $filename")
                        zin.closeEntry()
                        ze = zin.nextEntry
                        continue
                    }
                    if (ze.isDirectory) {
                        targetFile.mkdirs()
                        zin.closeEntry()
                        ze = zin.nextEntry
                        continue
                    }
                    // A file entry can come before its directory entry, so parent directories are
                    // created on demand.
                    targetFile.parentFile?.mkdirs()
                    val unzippedFile = FileOutputStream(targetFile)
                    val outputStream = BufferedOutputStream(unzippedFile)
                    try {
                        val buffer = ByteArray(1024)
                        var len: Int = 0
                        while ((zin.read(buffer).also { len = it }) != -1) {
                            outputStream.write(buffer, 0, len)
                        }
                        zin.closeEntry()
                    } finally {
                        outputStream.close()
                        unzippedFile.close()
                    }
                    ze = zin.nextEntry
                }
            } finally {
                zin.close()
            }
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }
    }

    @JvmStatic
    fun fileCopy(src: FileDescriptor?, dst: File?) {
        try {
            val ins = FileInputStream(src)
            ins.use {
                val out = FileOutputStream(dst)
                out.use {
                    val inChannel: FileChannel = ins.channel
                    val outChannel: FileChannel = out.channel
                    // The whole source is copied from position 0 in one channel transfer, and both
                    // use blocks close their streams even if the transfer throws.
                    inChannel.transferTo(0, inChannel.size(), outChannel)
                }
            }
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * Deletion is depth-first because File.delete fails on a non-empty directory. A null listing
     * throws inside the try and is only logged, which leaves that directory in place.
     */
    fun deleteAllFiles(location: File) {
        try {
            if (location.isDirectory()) {
                for (f in location.listFiles()!!) {
                    deleteAllFiles(f)
                }
            }
            location.delete()
        } catch (e: Exception) {
            LogUtility.e(TAG, e)
        }
    }

    @JvmStatic
    fun compressPicture(pictureFile: File?, bitmap: Bitmap) {
        try {
            // Compress and save it to destination path
            FileOutputStream(pictureFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                // The bitmap is recycled here, so the caller must not draw or reuse it after this
                // call.
                bitmap.recycle()
                fos.flush()
            }
        } catch (e: IOException) {
            LogUtility.e(TAG, e)
        }
    }

    /**
     * For content Uris the provider's DISPLAY_NAME is used. Otherwise, or if the query returns no
     * row, the last path segment is taken, so '/storage/scans/photo.jpg' gives 'photo.jpg'.
     */
    fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor.use {
                if (it != null && it.moveToFirst()) {
                    result = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                }
            }
        }

        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result!!
    }
}
