/*
 * Unlike the platform's MediaStore, the query here ignores the URI, selection, selection arguments
 * and sort order and returns every added file in order, with ids counting from 1 and video/mp4 for
 * an unknown extension; getType gives null rather than a MIME type, and insert, update and delete
 * change nothing, returning null or 0.
 */
package com.pelvonor.apm.kr.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's media library (MediaStore, authority "media"), which Robolectric
 * leaves empty: it lists the files it is given, each row's columns taken from the file. The
 * example and the tests register it under Robolectric.
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<File> files = new CopyOnWriteArrayList<>();

    public void add(File file) {
        files.add(file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection.clone() : new String[]{"_id", "_data", "mime_type",
                "width", "height", "duration", "_size", "bucket_display_name", "_display_name", "bucket_id",
                "date_added", "orientation"};
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columns[i].replaceAll("(?i).*\\sAS\\s+", "").trim();
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0; i < files.size(); i++) {
            Map<String, Object> row = describe(i + 1, files.get(i));
            Object[] values = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                values[c] = row.get(columns[c]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Map<String, Object> describe(long id, File file) {
        Map<String, Object> row = new HashMap<>();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        row.put("_id", id);
        row.put("_data", file.getAbsolutePath());
        row.put("mime_type", mimeType != null ? mimeType : "video/mp4");
        row.put("_size", file.length());
        row.put("_display_name", file.getName());
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("bucket_id", (long) file.getParent().hashCode());
        row.put("date_added", file.lastModified() / 1000);
        row.put("count", 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            row.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            row.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            row.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            row.put("orientation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            retriever.release();
        } catch (Exception ignored) {
        }
        return row;
    }

    /** Opens a listed file by its content URI (…/ID). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
        if (index < 0 || index >= files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
