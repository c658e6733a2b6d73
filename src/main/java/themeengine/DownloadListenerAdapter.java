package themeengine;

/**
 * A downloader's DownloadCallback with an empty default, for a subclass to fill.
 */
public class DownloadListenerAdapter implements DownloadCallback {
    public final Downloader downloader;

    public DownloadListenerAdapter(Downloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Ignores completions; the downloader is kept for subclasses to query.
     */
    @Override
    public void onDownloadComplete(long taskId) {
    }
}
