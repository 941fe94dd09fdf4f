/*
 * Resolves a picked Uri to a readable local path, trying the cheapest route first. A file Uri
 * gives its own path, then the provider's _data column is tried, and last the stream is copied
 * into the cache folder. queryColumn does the provider lookups and returns null on any failure, so
 * getPathFromURI can fall through to the next route.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked file's Uri into a file path the app can read.
 */
public class PDAMGetrealpath {

    /**
     * file: Uris give their path. content: Uris give their _data column when that names a readable
     * file; otherwise the content is copied, under its display name, into the cache folder and the
     * copy's path is returned. Returns "" when nothing can be read.
     */
    public static String getPathFromURI(Context context, Uri uri) {
        if (uri == null) return "";
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Other schemes, such as http, fall back to the Uri's raw path, which need not name a
            // local file.
            return uri.getPath() != null ? uri.getPath() : "";
        }

        String data = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
        // The _data path is used only when this process can read that file; otherwise the content
        // is copied.
        if (data != null && new File(data).canRead()) return data;

        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) name = "file";
        // Only the last segment is kept, so the copy always lands directly in the picked folder;
        // for example, "docs/a.pdf" becomes "a.pdf".
        name = name.substring(name.lastIndexOf('/') + 1);

        File dir = new File(context.getCacheDir(), "picked");
        dir.mkdirs();
        // A later pick with the same name overwrites this copy, and nothing here deletes the
        // copies.
        File copy = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return "";
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // A failed copy can leave a partial file behind, but the caller only ever gets "",
            // never that path.
            return "";
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getString gives null for a null cell, which the caller treats like a missing
                // column.
                if (index >= 0) return cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // Providers that lack the column throw; the caller falls back.
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
}
