/*
 * Told the task id of each download the system reports complete.
 */
package themeengine;

public interface DownloadCallback {
    void onDownloadComplete(long taskId);
}
