/*
 * Tests the configured downloader against Robolectric's shadow of the system download service,
 * which records each request without fetching. The tests cover request fields, status answers,
 * cancelling, file handling in the download folder, and callbacks kept on the wrapper.
 */
package org.welmero.ext.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvavik.core.app.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import themeengine.DownloadManagerWrapper;

@RunWith(RobolectricTestRunner.class)
public class ApolloDownloaderTest {
    private static final String URL = "https://themes.invalid/moonlight.apk";

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The instance that AppModules created when the test application started.
     */
    private final ApolloDownloader downloader = (ApolloDownloader) app.bootstrap.downloader;
    private final File dir = new File(downloader.getNeptuneDownloadDir(app));

    /**
     * Looks up the shadow of the request stored under a task id, used to read back request fields
     * and to set a status.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager system = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(shadowOf(system).getRequest(id));
    }

    @Test
    public void queuesWithAndWithoutAMimeType() {
        // wifiOnly true becomes NETWORK_WIFI and allowRoaming false forbids roaming; the
        // destination is the file name inside the download folder, and the notification is hidden.
        ShadowDownloadManager.ShadowRequest zip = request(
                downloader.enqueue(app, URL, "a.zip", "A", "application/zip", true, false));
        assertEquals("application/zip", zip.getMimeType());
        assertEquals(Uri.fromFile(new File(dir, "a.zip")), zip.getDestination());
        assertEquals("A", zip.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, zip.getNotificationVisibility());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, zip.getAllowedNetworkTypes());
        assertFalse(zip.getAllowedOverRoaming());

        // Without a MIME type the APK type is used, and enqueue has created the download folder.
        ShadowDownloadManager.ShadowRequest apk = request(downloader.enqueue(app, URL, "b.apk", "B", false, true));
        assertEquals("application/vnd.android.package-archive", apk.getMimeType());
        assertTrue(apk.getAllowedOverRoaming());
        assertTrue(dir.isDirectory());

        // A null file name leaves the request with no destination.
        assertNull(request(downloader.enqueue(app, URL, null, "C", false, true)).getDestination());
    }

    @Test
    public void answersWhatATaskIsDoing() {
        long id = downloader.enqueue(app, URL, "a.apk", "A", false, true);

        // Paused counts as downloading but not downloaded; successful flips both and maps to
        // statusFinish.
        request(id).setStatus(DownloadManager.STATUS_PAUSED);
        assertTrue(downloader.isDownloading(app, id));
        assertFalse(downloader.isDownloaded(app, id));

        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(downloader.isDownloaded(app, id));
        assertFalse(downloader.isDownloading(app, id));
        assertEquals(downloader.statusFinish(), downloader.queryDownloadStatus(app, id));
        assertEquals(new File(dir, "a.apk"), downloader.queryDownloadLocalFile(app, id));
    }

    @Test
    public void cancelledTaskIsGone() {
        long id = downloader.enqueue(app, URL, "a.apk", "A", false, true);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // Cancelling removes the task, so a finished task reads as failed with no local file; the
        // unknown id -1 is neither downloaded nor downloading.
        downloader.cancel(app, id);

        assertFalse(downloader.isDownloaded(app, id));
        assertEquals(downloader.statusFailed(), downloader.queryDownloadStatus(app, id));
        assertNull(downloader.queryDownloadLocalFile(app, id));
        assertFalse(downloader.isDownloaded(app, -1));
        assertFalse(downloader.isDownloading(app, -1));
    }

    @Test
    public void deletesAnOldFileOfTheSameName() throws Exception {
        // mkdirs succeeds only when the folder is new, proving that the old file was made by this
        // test.
        assertTrue(dir.mkdirs());
        File old = new File(dir, "a.apk");
        assertTrue(old.createNewFile());

        downloader.enqueue(app, URL, "a.apk", "A", false, true);

        assertFalse(old.exists());
    }

    @Test
    public void refusesAFolderBlockedByAFile() throws Exception {
        // A plain file at the folder's path makes enqueue throw IllegalStateException.
        assertTrue(dir.createNewFile());

        assertThrows(IllegalStateException.class,
                () -> downloader.enqueue(app, URL, "a.apk", "A", false, true));
    }

    @Test
    public void tellsKeptCallbacksOfACompletedDownload() {
        DownloadManagerWrapper wrapper = DownloadManagerWrapper.getInstance(app);
        // The downloader registered on the same wrapper that getInstance gives for this
        // application.
        assertTrue(wrapper.listeners.contains(downloader.mDownloadListener));
        long[] heard = {-1};
        wrapper.addListener(taskId -> heard[0] = taskId);

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // The receiver runs on the main looper, so the looper must be idled before the id 7
        // reaches the callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, heard[0]);
    }
}
