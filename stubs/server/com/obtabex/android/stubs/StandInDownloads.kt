// Stand-in for the device's Downloads collection (MediaStore, authority "media"), which the host,
// Robolectric, lacks: without it the bytes that saveToDownloads writes are dropped. Each insert
// gets a row and a file in a temporary folder; the start and the tests read the saved files back.
package com.obtabex.android.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric

class StandInDownloads : ContentProvider() {
    private val folder: File = Files.createTempDirectory("downloads").toFile()
    private val rows = mutableListOf<File>()

    /** The saved files, by the display name the app gave each, in the order they were saved. */
    val files: List<File> get() = rows.toList()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download"
        rows += File(File(folder, rows.size.toString()).apply { mkdirs() }, name)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Registers a new, empty Downloads collection for the running app. */
        fun install(): StandInDownloads = Robolectric.setupContentProvider(StandInDownloads::class.java, MediaStore.AUTHORITY)
    }
}
