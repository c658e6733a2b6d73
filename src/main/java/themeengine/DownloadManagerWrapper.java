/*
 * Wraps the system DownloadManager behind one instance per application context: requests are
 * translated into system requests, and a receiver registered in the constructor forwards every
 * download-complete broadcast to the listeners in registration order.
 */
package themeengine;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's wrapper over the system download service. Its callbacks hear of each download that the
 * service reports complete.
 */
public class DownloadManagerWrapper {
    /**
     * Replaced when getInstance sees another application context; the new instance starts with an
     * empty listener list and registers its own receiver.
     */
    private static DownloadManagerWrapper instance;

    public final Context context;
    public final DownloadManager downloadManager;
    /**
     * Copy-on-write, so onReceive iterates a snapshot, and a listener added during a broadcast
     * neither breaks the loop nor hears that broadcast.
     */
    public final List<DownloadCallback> listeners = new CopyOnWriteArrayList<>();

    public static class DownloadRequest {
        public final Uri uri;
        public Uri destinationUri;
        public String destinationPath;
        public boolean showRunningNotification;
        public int priority;
        public int roamingPolicy;
        public String title;
        public String mimeType;

        public DownloadRequest(Uri uri) {
            this.uri = uri;
        }
    }

    public static class DownloadQuery {
        public long[] ids;
    }

    /** One wrapper, over the download service of the application the context belongs to. */
    public static synchronized DownloadManagerWrapper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DownloadManagerWrapper(app);
        }
        return instance;
    }

    private DownloadManagerWrapper(Context context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without the id extra reaches listeners as -1.
                long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                for (DownloadCallback listener : listeners) {
                    listener.onDownloadComplete(taskId);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The overload taking receiver flags exists from API 33; exported lets the broadcast from
        // the system download service through.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void addListener(DownloadCallback listener) {
        listeners.add(listener);
    }

    /**
     * Priority 2 means Wi-Fi only, else any network; roaming policy -1 means not over roaming.
     */
    public long enqueue(DownloadRequest r) {
        // Example: priority 2 gives NETWORK_WIFI, while any other value gives ~0, all bits set, so
        // every network type; roamingPolicy 0 allows roaming, and -1 forbids it.
        DownloadManager.Request request = new DownloadManager.Request(r.uri)
                .setDestinationUri(r.destinationUri)
                .setTitle(r.title)
                .setMimeType(r.mimeType)
                .setNotificationVisibility(r.showRunningNotification
                        ? DownloadManager.Request.VISIBILITY_VISIBLE
                        : DownloadManager.Request.VISIBILITY_HIDDEN)
                .setAllowedNetworkTypes(r.priority == 2 ? DownloadManager.Request.NETWORK_WIFI : ~0)
                .setAllowedOverRoaming(r.roamingPolicy != -1);
        // Returns the id the service assigns; the same id arrives later in onReceive and is what
        // remove and query take.
        return downloadManager.enqueue(request);
    }

    public void remove(long[] ids) {
        downloadManager.remove(ids);
    }

    public Cursor query(DownloadQuery q) {
        return downloadManager.query(new DownloadManager.Query().setFilterById(q.ids));
    }
}
