/*
 * Loads images through a cache in the app's private images directory: getImage decodes the file
 * named after the path's last segment and, only when that file is absent, downloads it there and
 * decodes again. DownloadFromUrl and getBitmapFromLocalFolder derive that file name the same way,
 * so both look at the same file. Other helpers add a URL scheme, open an HTTP GET stream and
 * delete a directory's files. Failures are logged and become null or false rather than thrown.
 */
package com.bririnex.quicksat.utils;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bririnex.quicksat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImagesUtils {
    public static String getCorrectURL(String URL) {
        StringBuilder stringBuilder = new StringBuilder();
        if (URL.toLowerCase().startsWith("http://") || URL.toLowerCase().startsWith("https://")) {
            stringBuilder.append(URL);
        } else {
            stringBuilder.append("http://");
            stringBuilder.append(URL);
        }
        return stringBuilder.toString();
    }

    /**
     * I/O errors are only logged, so the caller can detect a failed download only by the cache
     * file still being absent.
     */
    private static void DownloadFromUrl(String imageURL, Application application) {
        try {
            DebugLog.LOGD("Stating Downloading Image an write to file.");
            ContextWrapper cw = new ContextWrapper(application.getApplicationContext());
            File directory = cw.getDir(application.getString(R.string.images_folder), Context.MODE_PRIVATE);
            String[] partsURL = imageURL.split("/");
            String fileName = partsURL[partsURL.length - 1];

            File file = new File(directory, fileName);
            // Paths not starting with "http" are treated as server-relative: a leading "~/" is
            // dropped and SERVER_URL is prepended. The file name was taken before this step, so
            // "~/img/sat one.png" is cached as "sat one.png".
            if (!imageURL.startsWith("http")) {
                imageURL = application.getString(R.string.SERVER_URL) + imageURL.replaceFirst("^~/", "");
            }
            // Only the last segment has its spaces encoded, so the example above is requested as
            // SERVER_URL + "img/sat%20one.png"; spaces in earlier segments are left as they are.
            String imageUrlCorrect = imageURL.substring(0, imageURL.lastIndexOf("/") + 1)
                    + imageURL.substring(imageURL.lastIndexOf("/") + 1).replace(" ", "%20");
            DebugLog.LOGD("Downloading Image URL: " + imageUrlCorrect);
            URL url = new URL(imageUrlCorrect);
            InputStream instr = url.openConnection().getInputStream();
            OutputStream outstr = null;
            try {
                outstr = new FileOutputStream(file);

                byte buffer[] = new byte[1024];
                int size = -1;

                while ((size = instr.read(buffer)) > 0)
                    outstr.write(buffer, 0, size);
                outstr.flush();
            } finally {
                if (outstr != null)
                    outstr.close();
                instr.close();
            }

            DebugLog.LOGD("Finish Downloading Image an write to file.");
        } catch (IOException e) {
            DebugLog.LOGE(e.getMessage());
        }
    }

    /**
     * Returns null when the cached file does not exist; decodeStream can also give null for a file
     * that is not a decodable image.
     */
    private static Bitmap getBitmapFromLocalFolder(String path, Application application) throws Exception {
        ContextWrapper cw = new ContextWrapper(application.getApplicationContext());
        File directory = cw.getDir(application.getString(R.string.images_folder), Context.MODE_PRIVATE);

        String[] partsURL = path.split("/");
        String fileName = partsURL[partsURL.length - 1];

        String imagePath = directory.getAbsolutePath() + "/" + fileName;
        File file = new File(imagePath);

        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            Bitmap b = BitmapFactory.decodeStream(fis);
            fis.close();
            return b;
        } else {
            return null;
        }
    }

    /**
     * Returns the cached bitmap if present, otherwise downloads once and returns the second read,
     * which is null if the download failed; any exception is logged and yields null.
     */
    public static Bitmap getImage(String path, Application application){
        Bitmap b = null;
        try {
            b = getBitmapFromLocalFolder(path, application);
            if (b != null) {
                DebugLog.LOGD("Return Bitmap from file.");
                return b;
            } else {
                DownloadFromUrl(path, application);
                b = getBitmapFromLocalFolder(path, application);
                DebugLog.LOGD("Return Bitmap from file.");
                return b;
            }
        } catch (Exception e) {
            DebugLog.LOGE(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the body stream only for a 200 response; other status codes, non-HTTP URLs (which
     * throw the IOException below) and connection errors yield null. Connect and read each time
     * out after 5000 ms, redirects are followed, and the caller must close the returned stream.
     */
    public static InputStream retrieveStream(String url) {

        InputStream inputStream = null;

        try {

            URLConnection connection = new URL(url).openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("URL is not an Http URL");
            }

            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestMethod("GET");
            httpConnection.setConnectTimeout(5000);
            httpConnection.setReadTimeout(5000);
            httpConnection.connect();

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpConnection.getInputStream();
            }

        } catch (MalformedURLException e) {
            DebugLog.LOGE(e.getMessage());
        } catch (IOException e) {
            DebugLog.LOGE(e.getMessage());
        }

        return inputStream;

    }

    /**
     * Deletes only the direct children and ignores each delete's result, so non-empty
     * subdirectories remain. Returns true for an existing directory and false when it is absent;
     * if listFiles returns null (for a regular file or an unreadable directory), the loop throws
     * and the catch returns false.
     */
    public static boolean emptyDirectory(File dir) {
        try {
            if (dir.exists()) {
                for (File file: dir.listFiles()) {
                    file.delete();
                    DebugLog.LOGD("Delete file : " + file.getName());
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            DebugLog.LOGE("Error deleting directory. " + e.getMessage());
            return false;
        }
    }
}
