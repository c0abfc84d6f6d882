// Stand-in for Android's media provider (MediaStore), which Robolectric does not have: a small
// ContentProvider on SQLite under the authority "media". It keeps audio, image, video and
// download rows with the columns that the app reads and writes, and album art by album id.
package com.zenratia.roth.start

import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ClipData
import android.content.ContentProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap

import java.io.File

/**
 * Serves MediaStore-style URIs from one SQLite table per kind. target maps a URI to a table and an
 * optional row id, and where turns that id into a selection that query, update, delete, getType
 * and openFile all share. insert fills the columns a real scan would set (path, name, MIME type,
 * date, bucket, owner) before writing. delete refuses rows owned by another package with a
 * RecoverableSecurityException, and call answers the delete-request method; both hand out the same
 * confirm PendingIntent. onCreate must run before any other method, since db is set there.
 */
class MediaProvider : ContentProvider() {
    /**
     * A helper with a null name opens an in-memory database, so all rows are lost when the process
     * ends.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) {
                // The four kinds share one column set. Flags left out on insert default to music
                // and not ringtone, notification, alarm or pending.
                for (t in listOf("audio", "images", "video", "downloads")) d.execSQL(
                    "CREATE TABLE $t (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT," +
                        " title TEXT, mime_type TEXT, relative_path TEXT, date_added INTEGER," +
                        " duration INTEGER, width INTEGER, height INTEGER," +
                        " bucket_id INTEGER, bucket_display_name TEXT, album_id INTEGER, is_music INTEGER DEFAULT 1," +
                        " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0," +
                        " is_pending INTEGER DEFAULT 0, owner_package_name TEXT)"
                )
                // Album art has one row per album id; a second insert for the same album fails the
                // key and insertOrThrow throws.
                d.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)")
            }
            // Only version 1 exists, so there is nothing to upgrade.
            override fun onUpgrade(d: SQLiteDatabase, o: Int, n: Int) {}
        }.writableDatabase
        return true
    }

    /** The table and row id that a media URI names: /<volume>/<kind>/media[/<id>]. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val s = uri.pathSegments
        return when {
            s.getOrNull(2) == "albumart" -> "albumart" to s.getOrNull(3)?.toLong()
            s.getOrNull(1) == "downloads" -> "downloads" to s.getOrNull(2)?.toLong()
            s.getOrNull(2) == "media" && s[1] in listOf("audio", "images", "video") -> s[1] to s.getOrNull(3)?.toLong()
            else -> throw IllegalArgumentException("unknown media uri $uri")
        }
    }

    /**
     * A URI with an id narrows the caller's selection to that row, with the id appended as the
     * last argument so the caller's arguments keep their places: "title = ?" with ["a"] on
     * .../audio/media/5 gives "(title = ?) AND _id = ?" with ["a", "5"].
     */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val (table, id) = target(uri)
        if (id == null) return selection to args
        // Album art rows are keyed by album_id, all others by _id.
        val key = if (table == "albumart") "album_id" else "_id"
        val sel = if (selection.isNullOrEmpty()) "$key = ?" else "($selection) AND $key = ?"
        return sel to ((args ?: emptyArray()) + id.toString())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (sel, a) = where(uri, selection, args)
        return db.query(target(uri).first, projection, sel, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _) = target(uri)
        // A copy, so the caller's values are left unchanged by the defaults filled in below.
        val v = ContentValues(values ?: ContentValues())
        if (table != "albumart") {
            // Like the real provider: a row with no path gets one from its relative path and name.
            if (v.getAsString("_data") == null) {
                // With neither path nor relative path nor name, the file is Download/item under
                // external storage.
                val rel = v.getAsString("relative_path") ?: "${Environment.DIRECTORY_DOWNLOADS}/"
                val name = v.getAsString("_display_name") ?: "item"
                v.put("_data", File(File(Environment.getExternalStorageDirectory(), rel), name).absolutePath)
            }
            val file = File(v.getAsString("_data"))
            if (v.getAsString("_display_name") == null) v.put("_display_name", file.name)
            // Looked up by lowercased extension; an extension the map doesn't know leaves the type
            // null.
            if (v.getAsString("mime_type") == null) {
                v.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()))
            }
            // Seconds since the epoch, as MediaStore keeps date_added.
            if (v.getAsLong("date_added") == null) v.put("date_added", System.currentTimeMillis() / 1000)
            val dir = file.parentFile
            if (dir != null) {
                v.put("bucket_display_name", dir.name)
                // The bucket id hashes the lowercased folder path, so two paths differing only in
                // case share a bucket.
                v.put("bucket_id", dir.absolutePath.lowercase().hashCode())
            }
            // Rows that the media scanner found (the start's !media) are owned by no app.
            if (!v.containsKey("owner_package_name")) v.put("owner_package_name", callingPackage ?: context!!.packageName)
        }
        // Throws on a constraint failure instead of returning -1.
        val id = db.insertOrThrow(table, null, v)
        val out = Uri.parse("content://media/external/" + uri.pathSegments.drop(1).joinToString("/"))
        return if (table == "albumart") Uri.withAppendedPath(out, v.getAsString("album_id"))
        else ContentUris.withAppendedId(out, id)
    }

    /**
     * Unlike delete, no owner is checked here.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (sel, a) = where(uri, selection, args)
        return db.update(target(uri).first, values, sel, a)
    }

    /**
     * The owners of all matched rows are read first; if any differs from this package, including
     * the null owner of scanner rows, nothing is deleted and the exception carries a confirm
     * action for this URI.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sel, a) = where(uri, selection, args)
        // Items of other apps need the user's leave first.
        val owners = db.query(target(uri).first, arrayOf("owner_package_name"), sel, a, null, null, null)
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        if (owners.any { it != context!!.packageName }) throw RecoverableSecurityException(SecurityException("not the owner of $uri"),
            "Удалить файлы другого приложения?", RemoteAction(Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)),
                "Удалить", "Удалить", confirm(listOf(uri))))
        // Returns the number of rows removed.
        return db.delete(target(uri).first, sel, a)
    }

    /** MediaStore.createDeleteRequest: the system's page that asks the user. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method answers null.
        if (method != "create_delete_request") return null
        @Suppress("DEPRECATION") val clip = extras?.getParcelable<ClipData>("clip_data")
        // Each clip item's URI; with no clip the list is empty.
        val uris = List(clip?.itemCount ?: 0) { clip!!.getItemAt(it).uri }
        return Bundle().apply { putParcelable("result", confirm(uris)) }
    }

    /**
     * An immutable activity PendingIntent with request code 0, carrying the REQUEST_DELETE action
     * and the URIs under "uris".
     */
    private fun confirm(uris: List<Uri>) = PendingIntent.getActivity(context, 0,
        Intent("android.provider.action.REQUEST_DELETE").putParcelableArrayListExtra("uris", ArrayList(uris)),
        PendingIntent.FLAG_IMMUTABLE)

    /**
     * The MIME type of the first matching row, or null when none matches; an unknown URI throws
     * from target.
     */
    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Opens the row's file (created with its folders when written). */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A URI matching no row throws FileNotFoundException.
        val path = query(uri, arrayOf("_data"), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw java.io.FileNotFoundException(uri.toString())
        val file = File(path)
        // Folders are made only for modes with 'w'; reading a file that is missing fails in open.
        if (mode.contains('w')) file.parentFile?.mkdirs()
        // parseMode turns strings such as "r", "w", "rw" or "wt" into open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
