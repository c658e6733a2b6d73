/*
 * Contract for a downloader chosen by class name at start-up: it queues files, reports task status
 * in its own status codes, cancels tasks and finds the downloaded file.
 */
package themeengine;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class Downloader {
    /**
     * The four status methods give the implementation's codes, which queryDownloadStatus returns
     * and isDownloading(int) interprets.
     */
    public abstract int statusStart();

    public abstract int statusFinish();

    public abstract int statusFailed();

    public abstract int statusPause();

    public abstract boolean isDownloading(int downloadStatus);

    public abstract long enqueue(Context context, String uri, String filename, String title,
                                 String mimeType, boolean wifiOnly, boolean allowRoaming);

    public abstract long enqueue(Context context, String uri, String filename, String title,
                                 boolean wifiOnly, boolean allowRoaming);

    public abstract void cancel(Context context, long taskId);

    public abstract boolean isDownloaded(Context context, long taskId);

    public abstract boolean isDownloading(Context context, long taskId);

    public abstract int queryDownloadStatus(Context context, long taskId);

    public abstract File queryDownloadLocalFile(Context context, long taskId);

    /** The folder downloads land in, under the app's external files folder. */
    public String getNeptuneDownloadDir(Context context) {
        // Example: with Environment.DIRECTORY_DOWNLOADS being "Download", the result is the app's
        // external files folder followed by /Download.
        return new File(context.getExternalFilesDir(null), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
}
