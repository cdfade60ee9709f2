/*
 * Runs an expansion-file download for a Unity screen and reports its status to a named Unity game
 * object through UnitySendMessage. startDownloadOrAttachIfExist resets the per-session state and
 * asks the downloader library whether the service must run. If it must, it binds a client stub; if
 * not, it reports completion at once. After onServiceConnected builds a proxy to the remote
 * service, that service pushes state changes and progress back through the stub. State changes
 * become three UI flags, each sent only when its value changes, and completion detaches the stub
 * and notifies the listener once.
 */
package com.unity3d.supercity.nativeapi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.services.UnityDownloaderService;
import com.unity3d.supercity.utils.Utils;

public class UnityObbDownloadController implements IDownloaderClient {
    /**
     * Called at most once per session, because FireDownloadCompleted clears it after use.
     */
    private Listener listener;

    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    private static final String LOG_TAG = "unity:";
    /**
     * Target of every UnitySendMessage call made by this controller.
     */
    private String downloadViewGameObjectName;

    /**
     * Only ever set to true and never reset, not even by startDownloadOrAttachIfExist, so once set
     * it suppresses the cellular dialog for the life of this instance.
     */
    private boolean userSelectedDownloadOverWiFiOnly;

    /**
     * Last flag values sent to Unity. Each session starts them at false, so a flag that computes
     * to true is sent on the first state that sets it.
     */
    private boolean previousShowProgressState;
    private boolean previousInderterminate;
    private boolean previousWaitingWiFi;
    /**
     * Starts at -1 so the first state reported after a restart always passes the change check.
     */
    private int mState;

    private Activity activity;

    public void startDownloadOrAttachIfExist(Activity activity, String downloadViewGameObjectName, Listener listener) {
        Log.d(LOG_TAG, "startDownloadOrAttachIfExist " + downloadViewGameObjectName);
        // Detaches a stub left by an earlier call, using the earlier activity, before
        // this.activity is replaced.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this.activity);
        }
        previousShowProgressState = false;
        previousInderterminate = false;
        previousWaitingWiFi = false;
        this.downloadViewGameObjectName = downloadViewGameObjectName;
        mState = -1;
        this.listener = listener;
        this.activity = activity;

        try {
            PendingIntent pendingIntent = Utils.CreateLaunchActivityPendingIntent(activity);
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, UnityDownloaderService.class);
            // 0 means no download is required
            if (startResult != 0) {
                Log.d(LOG_TAG, "CreateStub");
                // The stub routes the service's callbacks to this object; onServiceConnected runs
                // once it connects.
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
                mDownloaderClientStub.connect(activity);
            } else {
                FireDownloadCompleted();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
            FireDownloadCompleted();
        }
    }

    public void onResumeDownloadOverCellularClick() {
        Log.d(LOG_TAG, "onResumeDownloadOverCellularClick");
        // 1 allows the download over cellular
        mRemoteService.setDownloadFlags(1);
        mRemoteService.requestContinueDownload();
    }

    public void onResumeDownloadOverWiFiClick() {
        Log.d(LOG_TAG, "onResumeDownloadOverWiFiClick");
        // Keeps the cellular dialog from reappearing on later waiting states.
        userSelectedDownloadOverWiFiOnly = true;
        mRemoteService.requestContinueDownload();
    }

    public void connect(){
        Log.d(LOG_TAG, "connect");
        // The stub is null when no download was needed or after completion, so connect and
        // disconnect do nothing then.
        if (mDownloaderClientStub != null){
            mDownloaderClientStub.connect(activity);
        }
    }

    public void disconnect()
    {
        Log.d(LOG_TAG, "disconnect");
        if (mDownloaderClientStub != null){
            mDownloaderClientStub.disconnect(activity);
        }
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        Log.d(LOG_TAG, "onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers the stub's messenger so the service sends its callbacks to this client.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        Log.d(LOG_TAG, "onDownloadStateChanged " + newState);
        // A repeated state is ignored, so messages such as the cellular dialog go out once per
        // change rather than on every report.
        if (mState != newState) {
            mState = newState;
            Log.d(LOG_TAG, "processing state " + newState);
            boolean showProgressState = false;
            boolean inderterminate = false;
            boolean waitingWiFi = false;
            // newState is a download state code of the expansion downloader
            switch (newState) {
                case 1: {
                    inderterminate = true;
                    showProgressState = true;
                    break;
                }
                case 2:
                case 3: {
                    showProgressState = true;
                    inderterminate = true;
                    break;
                }
                case 4: {
                    showProgressState = true;
                    break;
                }
                case 8:
                case 9: {
                    // For example, with no Wi-Fi-only choice made, state 8 shows the dialog and
                    // sets all three flags to true.
                    if (!userSelectedDownloadOverWiFiOnly) {
                        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowContinueOverCellularOrWiFiDialog", "");
                    }

                    showProgressState = true;
                    waitingWiFi = true;
                    inderterminate = true;
                    break;
                }
                case 7: {
                    Log.e(LOG_TAG, "Should not happen 7");
                    waitingWiFi = true;
                    showProgressState = true;
                    break;
                }
                case 6:
                case 13: {
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnNetworkUnavailable", "");
                    showProgressState = true;
                    inderterminate = true;
                    break;
                }
                case 15:
                case 16:
                case 18:
                case 19: {
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnDownloadFailedTryAgainLater", "");
                    showProgressState = true;
                    inderterminate = true;
                    break;
                }
                case 12:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnNetworkUnavailable", "");
                    inderterminate = true;
                    showProgressState = true;
                    break;
                case 14:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnStorageNotMounted", "");
                    inderterminate = true;
                    showProgressState = true;
                    break;
                case 17:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnNotEnoughStorage", "");
                    inderterminate = true;
                    showProgressState = true;
                    break;

                default:
                    inderterminate = true;
                    showProgressState = true;
                    break;
            }
            // For example, with all flags false, state 4 sends ShowProgressState "true". It sends
            // no ShowProgress message, because the indeterminate flag stays false. A later state 2
            // then sends ShowProgress "false".
            if (previousShowProgressState != showProgressState) {
                UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowProgressState", String.valueOf(showProgressState));
                previousShowProgressState = showProgressState;
            }

            if (previousInderterminate != inderterminate) {
                // The value sent is the inverse, so Unity gets true when progress is determinate.
                UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowProgress", String.valueOf(!inderterminate));
                previousInderterminate = inderterminate;
            }

            if (previousWaitingWiFi != waitingWiFi) {
                UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowWaitingWiFi", String.valueOf(waitingWiFi));
                previousWaitingWiFi = waitingWiFi;
            }

            // 5 is the completed state
            if (newState == 5) {
                FireDownloadCompleted();
            }
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // Sends the overall totals, not per-file figures, and on every report with no change
        // check.
        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "SetMaxProgress", String.valueOf(progress.mOverallTotal));
        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "SetCurrentProgress", String.valueOf(progress.mOverallProgress));
    }

    private void FireDownloadCompleted() {
        // Clearing the stub makes later connect and disconnect calls do nothing, and stops a
        // second completion from disconnecting again.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
            mDownloaderClientStub = null;
        }
        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnDownloadCompleted", "");
        // A second completion still sends the Unity message but only logs an error here, because
        // the listener was cleared the first time.
        if (listener != null) {
            listener.OnDownloadCompleted();
            listener = null;
        } else {
            Log.e(LOG_TAG, "FireDownloadCompleted: listener is null");
        }
    }

    public interface Listener {
        void OnDownloadCompleted();
    }
}
