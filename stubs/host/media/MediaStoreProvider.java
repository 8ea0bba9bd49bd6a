/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have. It answers
 * MediaStore.Files queries from the real files under external storage: at each call an in-memory SQLite
 * table is rebuilt from the files, so projection, selection with its arguments and sort order work as
 * SQL. delete removes the files; update of _display_name renames them. Ids stay the same for a path.
 * The start (README) and the tests register it with Robolectric.setupContentProvider.
 */
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every query, delete and update first empties the files table and refills it by walking external
 * storage, taking ids from the path map, so a row exists only while its file does, unlike
 * Android's provider, which answers from its own stored database.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<String, Long> ids = new HashMap<>();
    private long lastId;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, relative_path TEXT)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        rebuild();
        try (Cursor rows = db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder)) {
            MatrixCursor result = new MatrixCursor(rows.getColumnNames(), rows.getCount());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
                }
                result.addRow(row);
            }
            result.setNotificationUri(getContext().getContentResolver(), uri);
            return result;
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<File> files = matching(uri, selection, selectionArgs);
        for (File file : files) {
            if (file.delete()) {
                ids.remove(file.getAbsolutePath());
            }
        }
        notifyChange(uri);
        return files.size();
    }

    /** Only a new _display_name changes anything: the file is renamed, keeping its extension; no file is overwritten. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<File> files = matching(uri, selection, selectionArgs);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // Any values other than _display_name are ignored in this stub, unlike Android's provider,
        // which stores each given column for the matching rows.
        if (name == null) {
            return files.size();
        }
        for (File file : files) {
            String extension = "." + extension(file);
            File renamed = new File(file.getParentFile(), name.toLowerCase().endsWith(extension) ? name : name + extension);
            if (!renamed.exists() && file.renameTo(renamed)) {
                ids.put(renamed.getAbsolutePath(), ids.remove(file.getAbsolutePath()));
            }
        }
        notifyChange(uri);
        return files.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert does nothing in this stub and gives null, while Android's media provider adds a
        // row and returns its content uri.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private List<File> matching(Uri uri, String selection, String[] selectionArgs) {
        rebuild();
        List<File> files = new ArrayList<>();
        try (Cursor rows = db.query("files", new String[]{"_data"}, where(uri, selection), args(uri, selectionArgs), null, null, null)) {
            while (rows.moveToNext()) {
                files.add(new File(rows.getString(0)));
            }
        }
        return files;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[extra + 1];
        all[0] = String.valueOf(ContentUris.parseId(uri));
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, all, 1, extra);
        }
        return all;
    }

    private void rebuild() {
        db.delete("files", null, null);
        File root = Environment.getExternalStorageDirectory();
        add(root, root);
    }

    private void add(File root, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                add(root, file);
                continue;
            }
            String path = file.getAbsolutePath();
            Long id = ids.get(path);
            if (id == null) {
                id = ++lastId;
                ids.put(path, id);
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            File parent = file.getParentFile();
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("_data", path);
            row.put("_display_name", name);
            row.put("title", dot < 0 ? name : name.substring(0, dot));
            row.put("_size", file.length());
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(file)));
            row.put("bucket_id", parent.getAbsolutePath().hashCode());
            row.put("bucket_display_name", parent.getName());
            row.put("relative_path", root.toURI().relativize(parent.toURI()).getPath());
            db.insert("files", null, row);
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }
}
