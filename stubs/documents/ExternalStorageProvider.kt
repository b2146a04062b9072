// Stand-in for the phone's external-storage documents provider (com.android.externalstorage.documents),
// a host part: it answers the documents contract's tree URIs for the documents "primary:<path>"
// from a real folder that stands for the phone's shared storage, with only what DocumentFile's
// calls need. (A DocumentsProvider subclass can't serve here: Robolectric's resolver calls the
// query form that DocumentsProvider refuses.)
package stubs.documents

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class ExternalStorageProvider : ContentProvider() {
    companion object {
        /** The folder that stands for the phone's shared storage. */
        lateinit var storage: File
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val documentId = DocumentsContract.getDocumentId(uri)
        val cursor = MatrixCursor(projection ?: COLUMNS)
        if (uri.lastPathSegment == "children") {
            file(documentId).listFiles()?.forEach { addRow(cursor, "$documentId/${it.name}") }
        } else if (file(documentId).exists()) {
            addRow(cursor, documentId)
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = mimeType(file(DocumentsContract.getDocumentId(uri)))

    /**
     * Insert gives null here, and delete and update give 0, while DocumentsProvider refuses all
     * three by throwing UnsupportedOperationException.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    private fun file(documentId: String) = File(storage, documentId.removePrefix("primary:"))

    /**
     * Every file that is not a folder is typed application/json, whereas the real provider derives
     * the type from the file's extension.
     */
    private fun mimeType(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR else "application/json"

    private fun addRow(cursor: MatrixCursor, documentId: String) {
        val file = file(documentId)
        cursor.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, documentId)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_MIME_TYPE, mimeType(file))
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_FLAGS, 0)
    }
}
