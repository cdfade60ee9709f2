/*
 * Shows the expansion (obb) file download screen inside an activity and reports to Unity when the
 * file is ready. loadObb or loadObbFromUrl picks a download controller, then loadObbInternal
 * inflates the layout, checks storage and write access, and starts the download. The controller
 * calls back through the IDownloaderClient methods to update the progress and error panels. Every
 * readiness check goes through forceUnityCheckObbFile: a round trip through an invisible activity
 * leads to an IsObbLoaded message to Unity, whose answer arrives in onObbLoadedResult and either
 * removes the layout or restarts loadObbInternal.
 */
package com.unity3d.supercity.activities.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.ObbDownloadState;
import com.garrolia.supercity.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.supercity.activities.JustReturnInvisibleActivity;
import com.unity3d.supercity.logic.obb.DevObbController;
import com.unity3d.supercity.logic.obb.ILoadObbController;
import com.unity3d.supercity.logic.obb.UnityObbDownloadController;
import com.unity3d.supercity.utils.LogConsole;
import com.unity3d.supercity.utils.YesNoDialogHolder;
import com.unity3d.supercity.utils.activities.ActivityComponentAdapter;

import java.util.Locale;

/**
 * Activity callbacks must be forwarded to this component, because the permission and activity
 * results carry the request codes below and the download depends on connect/disconnect in onResume
 * and onPause.
 */
@SuppressWarnings("ALL")
public class LoadObbComponent
        extends ActivityComponentAdapter implements IDownloaderClient {

    /**
     * Request codes tell onActivityResult and onRequestPermissionsResult which flow a result
     * belongs to; they must differ from each other and from any other codes the activity uses.
     */
    private static final int GOING_FROM_SETTINGS_REQUEST_CODE = 2035;
    private static final int GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE = 1350;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 3927;
    /**
     * The progress bar runs from 0 to 1000, so it advances in steps of 0.1% of the total size.
     */
    private static final int MAX_PROGRESS = 1000;

    private final Activity activity;
    private View view;
    private ProgressBar progressBar;
    private TextView downloadProgressText;

    private String obbDownloadViewGameObjectName;
    /**
     * Set by either load method and shared by all callbacks; it is null only before loading starts
     * and after Unity confirms the file.
     */
    private ILoadObbController obbDownloadController;

    private View errorPanel;
    private TextView errorPanelTitle;
    private TextView errorPanelDesc;
    private Button errorPanelButton;

    private View permissionTip;
    private View permissionDialog;
    private Button permissionDialogButton;
    private YesNoDialogHolder useMobileNetworkOrNotDialogHolder;

    private View waitingNetworkIcon;
    private View progressPanel;

    /**
     * Downloads from a given URL through DevObbController instead of the expansion downloader; the
     * rest of the flow is the same as in loadObb.
     */
    public void loadObbFromUrl(String obbDownloadViewGameObjectName, String url, String cacheFileName) {
        obbDownloadController = new DevObbController(url, cacheFileName);
        this.obbDownloadViewGameObjectName = obbDownloadViewGameObjectName;
        // The work is posted to the UI thread because it inflates and changes views, and the
        // caller may be on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("loadObb");
                obbDownloadController.connect();
                loadObbInternal();
            }
        });
    }

    public void loadObb(String obbDownloadViewGameObjectName) {
        obbDownloadController = new UnityObbDownloadController();
        this.obbDownloadViewGameObjectName = obbDownloadViewGameObjectName;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("loadObb");
                obbDownloadController.connect();
                loadObbInternal();
            }
        });
    }

    /**
     * Unity's answer to IsObbLoaded; the result is moved to the UI thread before views are
     * touched.
     */
    public void onObbLoadedResult(final boolean obbLoaded) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lc.log("onObbLoadedResult " + obbLoaded);
                if (obbLoaded) {
                    // The view is null only if loadObbInternal never ran; in that case there is no
                    // layout to remove and the controller stays connected.
                    if (view != null) {
                        obbDownloadController.disconnect();
                        obbDownloadController = null;
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                } else {
                    // obbDownloaded is true only when this check followed STATE_COMPLETED, so
                    // Unity rejecting the file right after a finished download is logged as an
                    // error.
                    if (obbDownloaded) {
                        lc.logError("Unity does not except downloaded obb. Probably wrong obb uploaded to play market");
                    }
                    // A negative answer restarts the storage check and download flow from the
                    // beginning.
                    loadObbInternal();
                }
            }
        });
    }

    private static final LogConsole lc = new LogConsole(LoadObbComponent.class);

    public LoadObbComponent(Activity activity) {
        this.activity = activity;
    }


    @Override
    public void onResume() {
        // Reconnects to the download service on resume so progress callbacks continue; the null
        // check covers resumes before loading starts and after loading finishes.
        if (obbDownloadController != null) {
            obbDownloadController.connect();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (obbDownloadController != null) {
            obbDownloadController.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE:
                // вернулись из JustReturnInvisibleActivity: просим юнити проверить, загружен ли obb
                lc.log("UnitySendMessage " + obbDownloadViewGameObjectName + " IsObbLoaded");
                // The third argument is the text passed with the message to the Unity object; the
                // answer is expected back in onObbLoadedResult.
                UnityPlayer.UnitySendMessage(obbDownloadViewGameObjectName, "IsObbLoaded", "onObbLoadedResult");
                break;

            case GOING_FROM_SETTINGS_REQUEST_CODE:
                // пользователь вернулся из настроек приложения
                if (selfPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // разрешение выдано, отправляем юнити сообщение
                    forceUnityCheckObbFile(false);
                }
                // If the user comes back from settings without granting the permission, nothing
                // changes and the permission dialog stays visible.
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:

                // An empty grantResults array, which means the request was interrupted, is handled
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    forceUnityCheckObbFile(false);

                } else {

                    // After a denial, a false rationale flag means the user chose never to be
                    // asked again, so the button must open app settings; otherwise the same
                    // request can be shown again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        onUserSetAllwaysDeny();
                    } else {
                        onNeedStoragePermission();
                    }
                }

                return;
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {

    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {

        // Example: 52,428,800 of 209,715,200 bytes is shown as 50.00 and 200.00 MB in the progress
        // text.
        long currentBytes = progress.mOverallProgress;
        long sizeBytes = progress.mOverallTotal;

        downloadProgressText.setText(String.format(Locale.getDefault(),
                activity.getString(R.string.obb_download_progress_text),
                (float) currentBytes / (1024 * 1024),
                (float) sizeBytes / (1024 * 1024)));

        // Continuing that example, 52,428,800 / 209,715,200 = 0.25, and 0.25 × 1000 gives progress
        // 250.
        int current = (int) (((float) currentBytes / sizeBytes) * MAX_PROGRESS);

        progressBar.setProgress(current);

        // The text is hidden until the total size is known, that is, while it is still zero.
        setVisible(sizeBytes > 0, downloadProgressText);
    }

    /**
     * Set by forceUnityCheckObbFile and read only in onObbLoadedResult.
     */
    private boolean obbDownloaded;

    /**
     * Views must already be bound by loadObbInternal before the controller reports states, since
     * every branch uses them.
     */
    @Override
    public void onDownloadStateChanged(ObbDownloadState state) {
        // поменялось состояние загрузки:
        // при ошибках показываем плашку ошибки, при ожидании сети - анимацию ожидания

        setVisible(false,
                waitingNetworkIcon,
                errorPanel,
                useMobileNetworkOrNotDialogHolder.getDialog());

        // The shared panels are hidden first so that each state shows only its own view; states
        // without a case leave all three hidden.
        switch (state) {
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                setVisible(true, waitingNetworkIcon);
                break;

            case STATE_COMPLETED:
                // успех!!!
                // прежде чем продолжить, даже если файл скачан проверить еще раз
                forceUnityCheckObbFile(true);
                break;

            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                // TODO стоит хранить в памяти было ли принято решение о загрузке по мобилке и это решение применить сюда
                setVisible(true, useMobileNetworkOrNotDialogHolder.getDialog());
                setVisible(true, waitingNetworkIcon);
                break;
            case STATE_PAUSED_ROAMING:
                // The roaming panel has no button because it offers no action.
                showErrorPanel(activity.getString(R.string.state_paused_roaming), null, false);
                break;
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                showErrorPanel(activity.getString(R.string.mobile_android_upload1));
                break;

            case STATE_FAILED_FETCHING_URL:
            case STATE_PAUSED_NETWORK_UNAVAILABLE:
            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                showErrorPanel(activity.getString(R.string.mobile_lost_connection_desc), activity.getString(R.string.mobile_lost_connection_header));
                break;

            // ошибки
            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                showErrorPanel(activity.getString(R.string.mobile_android_upload2));
                break;

            case STATE_FAILED_SDCARD_FULL:
                showErrorPanel(activity.getString(R.string.mobile_android_upload1));
                break;
        }
    }

    /**
     * Inflates the stub only once; later calls return early because view is already set.
     */
    private void ensureInit() {
        if (view != null) {
            return;
        }
        ViewStub obbStub = activity.findViewById(R.id.obb_layout_stub);
        view = obbStub.inflate();
        // bind looks up child views through the activity, so it has to run after the stub is
        // inflated.
        bind();
        progressBar.setMax(MAX_PROGRESS);
        initListeners();
    }

    private void bind() {
        // Replaces the inflated view with the layout found by id.
        view = activity.findViewById(R.id.obb_layout);
        progressBar = activity.findViewById(com.helpshift.R.id.progress_bar);

        errorPanel = activity.findViewById(R.id.error_panel);
        errorPanelTitle = activity.findViewById(R.id.error_panel_title);
        errorPanelDesc = activity.findViewById(R.id.error_panel_desc);
        errorPanelButton = activity.findViewById(R.id.error_panel_button);

        permissionTip = activity.findViewById(R.id.permission_tip);
        permissionDialog = activity.findViewById(R.id.permission_dialog);
        permissionDialogButton = activity.findViewById(R.id.permission_dialog_button);

        downloadProgressText = activity.findViewById(R.id.download_progress_text);
        waitingNetworkIcon = activity.findViewById(R.id.waiting_network_icon);

        progressPanel = activity.findViewById(R.id.progress_panel);

        // The yes/no dialog picks cellular or Wi-Fi when the download pauses for cellular
        // permission.
        useMobileNetworkOrNotDialogHolder = new YesNoDialogHolder(activity.findViewById(R.id.yes_no_dialog));

        // Starts the waiting animation once at bind time; the icon's visibility alone decides
        // whether it is seen.
        startBackgroundAnimation(R.id.waiting_network_icon_anim);
    }

    private void initListeners() {
        // Initially the error button asks Unity to recheck the file; startOrAttachObbDownload
        // later points it at a download retry.
        errorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forceUnityCheckObbFile(false);
            }
        });

        useMobileNetworkOrNotDialogHolder.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());
                // Both buttons close the dialog before resuming, so a later state change can show
                // it again.
                obbDownloadController.resumeDownloadOverCellularNetwork();
            }
        });

        useMobileNetworkOrNotDialogHolder.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisible(false, useMobileNetworkOrNotDialogHolder.getDialog());
                obbDownloadController.resumeDownloadOverWiFi();
            }
        });

        useMobileNetworkOrNotDialogHolder.getMessageTextView().setText(activity.getString(R.string.mobile_android_upload3));
    }

    /**
     * Every pass begins with all panels hidden, so nothing from an earlier attempt is left on
     * screen.
     */
    private void loadObbInternal() {
        ensureInit();
        setVisible(false,
                errorPanel,
                downloadProgressText,
                waitingNetworkIcon,
                useMobileNetworkOrNotDialogHolder.getDialog(),
                progressPanel,
                permissionDialog,
                permissionTip);

        setVisible(true, view);

        // 1. проверить наличие доступа к SD
        // - если доступа нет то показать сообщение об ошибке
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showErrorPanel(activity.getString(R.string.mobile_android_upload1));
            return;
        }

        // 2. проверить наличие доступа к записи на SD
        // - если доступа на запись нет то запросить разрешение
        // - если есть то двигаемся дальше
        if (!UnityObbDownloadController.tryWriteFileToObbDir(activity, "test_perm.obb", "we are testing if we can create an obb file without a permission")) {
            onNeedStoragePermission();
            return;
        }

        // 3. начать или подключиться к загрузке obb
        startOrAttachObbDownload();
    }

    private void showErrorPanel(String desc) {
        showErrorPanel(desc, null, true);
    }

    private void showErrorPanel(String desc, String title) {
        showErrorPanel(desc, title, true);
    }

    /**
     * Descriptions shown without a title keep the title's space because it is made INVISIBLE, not
     * GONE; a non-null title makes it visible.
     */
    private void showErrorPanel(String desc, String title, boolean showButton) {
        lc.log("showErrorPanel %s", desc);
        setVisible(true, errorPanel);

        errorPanelTitle.setVisibility(View.INVISIBLE);
        if (title != null) {
            setVisible(true, errorPanelTitle);
            errorPanelTitle.setText(title);
        }

        errorPanelDesc.setText(desc);
        setVisible(showButton, errorPanelButton);
    }

    private void showAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Returning from the settings screen arrives in onActivityResult with
        // GOING_FROM_SETTINGS_REQUEST_CODE.
        activity.startActivityForResult(intent, GOING_FROM_SETTINGS_REQUEST_CODE);
    }

    // точка которая запускает процесс проверки доступности скаченного файла
    // если файл существует, то проверить под юнити.
    // если юнити подвердит что файл на месте, то скрываем панель и завершаем свою работу
    private void forceUnityCheckObbFile(boolean obbDownloaded) {
        // The flag is stored before leaving the activity so onObbLoadedResult can tell a check
        // after a finished download from a retry.
        this.obbDownloaded = obbDownloaded;
        final Intent intent = new Intent(activity, JustReturnInvisibleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Starting an activity for result and getting control back in onActivityResult is what
        // triggers the IsObbLoaded message; no animation is used so the screen does not visibly
        // change.
        activity.startActivityForResult(intent, GOING_FROM_JUST_RETURN_ACTIVITY_REQUEST_CODE);
    }

    private void startOrAttachObbDownload() {
        lc.log("startOrAttachObbDownload");
        // From this point on, the error button retries the download instead of asking Unity to
        // recheck.
        errorPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrAttachObbDownload();
            }
        });

        setVisible(true, progressPanel);
        // The component is passed as the IDownloaderClient so progress and state changes arrive in
        // the callbacks above.
        obbDownloadController.startDownloadOrAttachIfExist(activity, this);
    }

    private void showPermissionDialog(String perm) {
        // The answer arrives in onRequestPermissionsResult under STORAGE_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, new String[]{perm}, STORAGE_PERMISSION_REQUEST_CODE);
    }

    // TODO put it in some utils class
    private boolean selfPermissionGranted(String perm) {
        String packageName = activity.getPackageName();
        int version = 0;
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            version = pi.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            lc.logError("packageName: %s\nexception: %s", packageName, e);
            return false;
        }
        // targetSdkVersion >= Android M (23): use Context#checkSelfPermission
        if (version >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(activity, perm) == PermissionChecker.PERMISSION_GRANTED;
        }
    }

    /**
     * Hidden views use GONE, so they take up no layout space.
     */
    private void setVisible(boolean isVisible, View... v) {
        for (View item : v) {
            item.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The button asks the system again; onUserSetAllwaysDeny sets the same button to open app
     * settings instead.
     */
    private void onNeedStoragePermission() {
        lc.log("onNeedStoragePermission");
        enablePermissionView(permissionDialog);
        permissionDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystemPermissionDialog();
            }
        });
    }

    private void onUserSetAllwaysDeny() {
        lc.log("onUserSetAllwaysDeny");
        enablePermissionView(permissionDialog);
        permissionDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppSettings();
            }
        });
    }

    private void showSystemPermissionDialog() {
        lc.log("showSystemPermissionDialog");
        // The tip replaces the dialog while the system permission prompt is on screen.
        enablePermissionView(permissionTip);
        showPermissionDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Shows exactly one of the two permission views; passing permissionTip, for example, hides
     * permissionDialog.
     */
    private void enablePermissionView(View view) {
        setVisible(view == permissionDialog, permissionDialog);
        setVisible(view == permissionTip, permissionTip);
    }

    /**
     * The view's background must be an AnimationDrawable, or the cast throws.
     */
    private void startBackgroundAnimation(int id) {
        ((AnimationDrawable) activity.findViewById(id).getBackground()).start();
    }

}
