/*
 * Adapts the theme engine's Downloader contract to DownloadManagerWrapper. Construction registers
 * a DownloadListenerAdapter with the wrapper singleton. enqueue prepares the download folder,
 * builds a DownloadRequest and returns the wrapper's task id. cancel and the query methods take
 * that id; each query looks up that one id and reads the "status" or "local_uri" column of the
 * first row. The numbers returned by the four status methods and tested by isDownloading(int) are
 * read against that status column.
 */
package org.welmero.ext.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.File;

import themeengine.AppConfig;
import themeengine.DownloadCallback;
import themeengine.DownloadListenerAdapter;
import themeengine.Downloader;
import themeengine.DownloadManagerWrapper;

/**
 * Downloader backed by DownloadManagerWrapper. The status codes below must match the values the
 * wrapper reports in its "status" column; isDownloaded compares against statusFinish.
 */
@Keep
public class ApolloDownloader extends Downloader {

    public static final boolean DEBUG = false;
    public static final String TAG = "DefaultDownloader";

    /**
     * Guards initListener so one instance adds its listener at most once; the flag is per
     * instance, so each new ApolloDownloader registers its own listener.
     */
    public boolean mIsListenerAdded = false;
    public DownloadCallback mDownloadListener = new DownloadListenerAdapter(this);

    @Override
    public int statusStart() {
        return 2;
    }

    @Override
    public int statusFinish() {
        return 8;
    }

    @Override
    public int statusFailed() {
        return 16;
    }

    @Override
    public int statusPause() {
        return 4;
    }

    public ApolloDownloader() {
        // Uses the engine-wide AppConfig.context, since the constructor receives no context of its
        // own.
        synchronized (ApolloDownloader.class) {
            initListener(AppConfig.context);
        }
    }

    @Override
    public boolean isDownloading(int downloadStatus) {
        // True for the listed codes, which include statusStart (2) and statusPause (4);
        // statusFinish (8), statusFailed (16) and any code not listed give false.
        switch (downloadStatus) {
            case 1:
            case 4:
            case 2:
            case 32:
            case 64:
                return true;
            default:
                return false;
        }
    }

    private void initListener(Context context) {
        synchronized (this) {
            if (!mIsListenerAdded) {
                mIsListenerAdded = true;

                final DownloadManagerWrapper downloadManager = DownloadManagerWrapper.getInstance(context);
                downloadManager.addListener(mDownloadListener);
            }
        }
    }

    /**
     * 往下载管理器添加一个下载任务
     *
     * @param uri      添加的资源的地址
     * @param filename 下载结束之后本地生成的文件名
     * @return taskId
     */
    @Override
    public long enqueue(Context context, String uri,
                        String filename, String title, String mimeType,
                        boolean wifiOnly, boolean allowRoaming) {
        final DownloadManagerWrapper downloadManager = DownloadManagerWrapper.getInstance(context);
        final Uri webUri = Uri.parse(uri);
        final DownloadManagerWrapper.DownloadRequest request = new DownloadManagerWrapper.DownloadRequest(webUri);

        // A leftover file with the same name in the download folder is removed before the new task
        // is queued.
        if (filename != null) {
            File download = new File(getNeptuneDownloadDir(context), filename);
            if (download.exists()) {
                download.delete();
            }
        }

        // Makes sure the download folder exists; a plain file at that path, or a failed mkdirs,
        // throws IllegalStateException before anything is queued.
        final File dir = new File(getNeptuneDownloadDir(context));
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IllegalStateException(dir.getAbsolutePath()
                        + " already exists and is not a directory");
            }
        } else {
            if (!dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: "
                        + dir.getAbsolutePath());
            }
        }

        if (filename == null) {
            request.destinationUri = null;
        } else {
            request.destinationUri = Uri.withAppendedPath(Uri.fromFile(dir), filename);
            request.destinationPath = dir.getAbsolutePath() + "/" + filename;
        }
        request.showRunningNotification = false;

        // The two flags map onto the wrapper's request fields: wifiOnly selects priority 2 instead
        // of 1, and disallowed roaming gives roamingPolicy -1 instead of 2.
        request.priority = wifiOnly ? 2 : 1;

        request.roamingPolicy = !allowRoaming ? -1 : 2;

        request.title = title;
        request.mimeType = mimeType;

        // The returned id is the handle that cancel and every query method take.
        return downloadManager.enqueue(request);
    }

    @Override
    public long enqueue(Context context, String uri, String filename, String title,
                        boolean wifiOnly, boolean allowRoaming) {
        // Same as the full overload with the mime type fixed to the APK package type.
        return enqueue(context, uri, filename, title, "application/vnd.android.package-archive", wifiOnly, allowRoaming);
    }

    @Override
    public void cancel(Context context, long taskId) {
        // The single id is wrapped in an array because remove takes a list of ids.
        DownloadManagerWrapper.getInstance(context).remove(new long[]{taskId});
    }

    @Override
    public boolean isDownloaded(Context context, long taskId) {
        // Negative ids are answered false without querying the wrapper.
        if (taskId < 0) {
            return false;
        }
        final DownloadManagerWrapper dm = DownloadManagerWrapper.getInstance(context);

        final DownloadManagerWrapper.DownloadQuery query = new DownloadManagerWrapper.DownloadQuery();
        query.ids = new long[]{taskId};

        final Cursor cursor = dm.query(query);
        boolean res = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only statusFinish counts as downloaded. A null cursor or a missing row also gives
                // false.
                res = cursor.getInt(cursor.getColumnIndex("status")) == statusFinish();
            }
            cursor.close();
        }
        return res;
    }

    @Override
    public boolean isDownloading(Context context, long tid) {
        if (tid < 0) {
            return false;
        }
        final DownloadManagerWrapper dm = DownloadManagerWrapper.getInstance(context);

        final DownloadManagerWrapper.DownloadQuery query = new DownloadManagerWrapper.DownloadQuery();
        query.ids = new long[]{tid};

        final Cursor cursor = dm.query(query);
        boolean res = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Routes the status through isDownloading(int), so a paused task (4) also counts
                // as downloading.
                res = isDownloading(cursor.getInt(cursor.getColumnIndex("status")));
            }
            cursor.close();
        }
        return res;
    }

    @Override
    public int queryDownloadStatus(Context context, long tid) {
        final DownloadManagerWrapper dm = DownloadManagerWrapper.getInstance(context);

        final DownloadManagerWrapper.DownloadQuery query = new DownloadManagerWrapper.DownloadQuery();
        query.ids = new long[]{tid};

        final Cursor cursor = dm.query(query);
        // Defaults to statusFailed when there is no cursor or no row. Unlike the checks above, a
        // negative id is still queried.
        int res = statusFailed();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                res = cursor.getInt(cursor.getColumnIndex("status"));
            }
            cursor.close();
        }
        return res;
    }

    @Override
    public File queryDownloadLocalFile(Context context, long tid) {
        final DownloadManagerWrapper dm = DownloadManagerWrapper.getInstance(context);

        final DownloadManagerWrapper.DownloadQuery query = new DownloadManagerWrapper.DownloadQuery();
        query.ids = new long[]{tid};

        final Cursor cursor = dm.query(query);
        String localPath = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                localPath = Uri.parse(cursor.getString(
                        cursor.getColumnIndex("local_uri"))).getPath();
            }
            cursor.close();
        }

        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        return new File(localPath);
    }
}
