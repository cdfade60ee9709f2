/*
 * Runs the download of Play Store expansion files for a Unity activity and reports its progress to
 * a Unity game object through UnitySendMessage. startDownloadOrAttachIfExist starts the downloader
 * service if files are missing and binds a client stub. The service then calls back
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress, which turn states into view
 * messages. When nothing needs downloading, or once STATE_COMPLETED arrives, FireDownloadCompleted
 * releases the stub and notifies both the view and the Java listener. connect and disconnect
 * rebind or release the stub without restarting anything.
 */
package com.unity3d.supercity.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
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
import com.unity3d.supercity.activities.SupercityUnityActivity;
import com.unity3d.supercity.services.UnityDownloaderService;

public class UnityObbDownloadController implements IDownloaderClient{
    final private static String LOG_TAG = "unity:";
    /**
     * Proxy to the service, which stays null until onServiceConnected; both resume handlers
     * dereference it, so they must only run after that callback.
     */
    private IDownloaderService mRemoteService;
    /**
     * Client binding, created only when a download is required, and set back to null by
     * FireDownloadCompleted.
     */
    private IStub mDownloaderClientStub;
    /**
     * Last state processed; each start sets it to -1 so that the first reported state counts as a
     * change.
     */
    private int mState;
    private Listener listener;
    private String downloadViewGameObjectName;
    /**
     * These hold the last values sent for ShowProgressState, ShowProgress and ShowWaitingWiFi, so
     * each message is sent only when its value changes; each start resets them to false.
     */
    private boolean previousShowProgressState;
    private boolean previousInderterminate;
    private boolean previousWaitingWiFi;
    /**
     * Set by the Wi-Fi-only choice and never reset by a later start, so the cellular dialog stays
     * suppressed for the lifetime of this controller.
     */
    private boolean userSelectedDownloadOverWiFiOnly;
    private Activity activity;

    public interface Listener{
        void OnDownloadCompleted();
    }

    public UnityObbDownloadController(){
    }

    /**
     * Resets the per-view state, then either binds to a download that is required or reports
     * completion at once.
     */
    public void startDownloadOrAttachIfExist(Activity activity,String downloadViewGameObjectName,Listener listener){
        Log.d(LOG_TAG, "startDownloadOrAttachIfExist " + downloadViewGameObjectName);

        // The old stub is disconnected from the previous activity, because this.activity is
        // overwritten just below.
        if(mDownloaderClientStub!=null){
            mDownloaderClientStub.disconnect(this.activity);
        }
        previousShowProgressState=false;
        previousInderterminate=false;
        previousWaitingWiFi=false;
        this.downloadViewGameObjectName=downloadViewGameObjectName;
        mState=-1;
        this.listener=listener;
        this.activity=activity;
        try {
            // Intent the download notification uses to reopen SupercityUnityActivity as a launcher
            // start.
            Intent intentToLaunchMainActivityFromNotification = new Intent(activity, SupercityUnityActivity.class);
            intentToLaunchMainActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentToLaunchMainActivityFromNotification.setAction("android.intent.action.MAIN");
            intentToLaunchMainActivityFromNotification.addCategory("android.intent.category.LAUNCHER");
            // With request code 0 and FLAG_UPDATE_CURRENT, a repeated call updates the same
            // pending intent instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intentToLaunchMainActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

            // Start the download service for the expansion file(s) if needed
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, UnityDownloaderService.class);
            // If a download is required, attach to the service to show download progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.d(LOG_TAG, "CreateStub");
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
                mDownloaderClientStub.connect(activity);
                // Completion is reported later, when onDownloadStateChanged receives
                // STATE_COMPLETED.
                return;
            }
        }catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
        FireDownloadCompleted();
    }

    /**
     * Allows the service to use mobile data and asks it to resume.
     */
    public void onResumeDownloadOverCellularClick(){
        Log.d(LOG_TAG, "onResumeDownloadOverCellularClick");
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.requestContinueDownload();
    }

    /**
     * Leaves the download flags as they are and only asks the service to continue; the flag stops
     * the cellular dialog on later permission pauses.
     */
    public void onResumeDownloadOverWiFiClick(){
        Log.d(LOG_TAG, "onResumeDownloadOverWiFiClick");
        userSelectedDownloadOverWiFiOnly=true;
        mRemoteService.requestContinueDownload();
    }

    /**
     * Does nothing before a download was bound or after completion cleared the stub.
     */
    public void connect() {
        Log.d(LOG_TAG, "connect");
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(activity);
        }
    }

    public void disconnect() {
        Log.d(LOG_TAG, "disconnect");
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(LOG_TAG, "onServiceConnected");
        // Wraps the service messenger, then gives the service this client's messenger so that
        // state and progress callbacks reach this object.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(LOG_TAG, "onDownloadStateChanged "+newState);
        // A repeated report of the same state is ignored, so the messages below fire only on
        // transitions.
        if (mState != newState) {
            mState = newState;
            // Every state leaves showProgressState true, so ShowProgressState is sent once, on the
            // first state. STATE_DOWNLOADING and STATE_PAUSED_BY_REQUEST are the only states that
            // keep the bar determinate.
            boolean showProgressState=true;
            boolean inderterminate=false;
            boolean waitingWiFi=false;
            Log.d(LOG_TAG, "processing state "+newState);
            switch (newState) {
                case IDownloaderClient.STATE_IDLE:
                case IDownloaderClient.STATE_FETCHING_URL:
                case IDownloaderClient.STATE_CONNECTING:
                    inderterminate=true;
                    break;

                case IDownloaderClient.STATE_DOWNLOADING:
                    break;

                case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                    Log.e(LOG_TAG, "Should not happen 7");
                    waitingWiFi = true;
                    break;

                case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
                case IDownloaderClient.STATE_PAUSED_ROAMING:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnNetworkUnavailable", "");
                    inderterminate=true;
                    break;

                // Both cellular-permission pauses ask the user to choose unless Wi-Fi only was
                // already picked. The Wi-Fi wait notice shows in either case, and the answer comes
                // back through the two resume handlers.
                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                    if (!userSelectedDownloadOverWiFiOnly)
                        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowContinueOverCellularOrWiFiDialog", "");
                    inderterminate=true;
                    waitingWiFi=true;
                    break;

                case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnStorageNotMounted", "");
                    inderterminate=true;
                    break;

                // All four failure states map to one retry-later message; nothing is restarted
                // here.
                case IDownloaderClient.STATE_FAILED_UNLICENSED:
                case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                case IDownloaderClient.STATE_FAILED_CANCELED:
                case IDownloaderClient.STATE_FAILED:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnDownloadFailedTryAgainLater", "");
                    showProgressState=true;
                    inderterminate=true;
                    break;

                case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                    UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnNotEnoughStorage", "");
                    inderterminate=true;
                    break;

                default:
                    // Includes STATE_COMPLETED and the remaining paused states
                    inderterminate=true;
                    break;
            }
            // For example, going from CONNECTING to DOWNLOADING changes only inderterminate, so
            // only ShowProgress is sent, with "true".
            if (previousShowProgressState!=showProgressState){
                UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowProgressState", String.valueOf(showProgressState));
                previousShowProgressState=showProgressState;
            }

            if(previousInderterminate!=inderterminate){
                // The inverse is sent, so true means a determinate bar.
                UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowProgress", String.valueOf(!inderterminate));
                previousInderterminate=inderterminate;
            }

            if(previousWaitingWiFi!=waitingWiFi){
                UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "ShowWaitingWiFi", String.valueOf(waitingWiFi));
                previousWaitingWiFi=waitingWiFi;
            }

            // This runs after the flag messages, so the view receives them before
            // OnDownloadCompleted.
            if (newState == IDownloaderClient.STATE_COMPLETED) {
                FireDownloadCompleted();
            }
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Both values go as decimal strings, with the total first; for example "2048" then "512"
        // when a quarter is done.
        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "SetMaxProgress", String.valueOf(progress.mOverallTotal));
        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "SetCurrentProgress", String.valueOf(progress.mOverallProgress));
    }

    /**
     * Releasing the stub turns connect and disconnect into no-ops. The view is then told, and the
     * listener is called at most once per start because it is cleared after use; a second
     * completion only logs an error.
     */
    private void FireDownloadCompleted(){
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(activity);
            mDownloaderClientStub=null;
        }
        UnityPlayer.UnitySendMessage(downloadViewGameObjectName, "OnDownloadCompleted", "");
        if(listener!=null){
            listener.OnDownloadCompleted();
            listener=null;
        }else{
            Log.e(LOG_TAG, "FireDownloadCompleted: listener is null");
        }
    }
}
