package com.Renrivo.android.slitte.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.renrivo.javaLogger.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Stores the app's own files (splash and background images, the user image, the green pass
 * images, share copies) below context.getFilesDir(), one folder per image type.
 */
public final class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Kinds of stored files. Each kind has its own folder below the files directory; ShareFile
     * lies in "share", which ShareExtensionManager reads as getAppPath() + "/files/share".
     */
    public enum eImageTypes {
        SplashscreenImage("splashscreen"),
        SplashscreenBranding("splashscreen"),
        BackgroundImage("background"),
        CameraPicture("camera"),
        ShareFile("share"),
        chaynsUserImage("user"),
        chaynsPseudoQR("pseudoqr"),
        greenPassQrImage("greenpass"),
        greenPassUserImage("greenpass");

        private final String folder;

        eImageTypes(String folder) {
            this.folder = folder;
        }

        public String getFolder() {
            return folder;
        }
    }

    private FileManager() {
    }

    /**
     * The app's data directory (the parent of getFilesDir()), or null without a context.
     */
    public static String getAppPath(Context context) {
        if (context == null) {
            return null;
        }
        return context.getFilesDir().getParent();
    }

    /**
     * Full path of a stored file of the given type. The folder is created when missing; the file
     * itself is not. Null without a context or name.
     */
    public static String getImagePath(Context context, eImageTypes type, String name) {
        if (context == null || type == null || name == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), type.getFolder());
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getImagePath: could not create " + dir.getAbsolutePath());
        }
        return new File(dir, name).getAbsolutePath();
    }

    public static boolean existsFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Deletes one file. True only when a file was there and is gone.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * Deletes a directory with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        deleteRecursive(dir);
        return !dir.exists();
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "deleteDirectory: could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Opens a stored file for reading; null when it does not exist. The caller closes the stream.
     */
    public static InputStream getInputStream(String path) {
        if (!existsFile(path)) {
            return null;
        }
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            Log.w(TAG, e, "getInputStream failed");
            return null;
        }
    }

    /**
     * Writes the stream to path, replacing an existing file. The input stream is closed.
     */
    public static boolean saveFile(String path, InputStream inputStream) {
        if (path == null || inputStream == null) {
            return false;
        }
        try (InputStream in = inputStream; OutputStream out = openForWriting(path)) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, e, "saveFile failed");
            return false;
        }
    }

    /**
     * Writes the bitmap to path; a ".png" path is stored as PNG, anything else as JPEG.
     */
    public static boolean saveImage(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return false;
        }
        Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = openForWriting(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.e(TAG, e, "saveImage failed");
            return false;
        }
    }

    private static OutputStream openForWriting(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("could not create " + parent.getAbsolutePath());
        }
        return new BufferedOutputStream(new FileOutputStream(file, false));
    }

    /**
     * The file system path behind a uri: file uris, external storage and media documents, and
     * content uris whose provider reports a data column. Null when there is no such path.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }

        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String[] split = documentId.split(":");

            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            }

            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // newer providers give "raw:<path>" ids
                if (split.length > 1 && "raw".equalsIgnoreCase(split[0])) {
                    return split[1];
                }
                try {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri;
                switch (split[0]) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }

        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e, "getDataColumn failed");
        }
        return null;
    }
}
