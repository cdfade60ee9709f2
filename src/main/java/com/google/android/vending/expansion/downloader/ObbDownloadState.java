/*
 * Enumerates the downloader's states, each tied to a fixed integer code, and converts between them
 * and UI text. toInt and fromInt move a state to and from its code, so a state can travel as a
 * plain int and be turned back. getDownloaderStringResourceIDFromState maps a state to a string
 * resource looked up by name through Helpers. The codes run 0 to 18 in declaration order.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public enum ObbDownloadState {
	STATE_IDLE(0), /** Fetching URL */
	STATE_FETCHING_URL(1), /** Connecting to server */
	STATE_CONNECTING(2), /** Downloading data */
	STATE_DOWNLOADING(3),
	STATE_COMPLETED(4),
	STATE_PAUSED_NETWORK_UNAVAILABLE(5), /** Paused by App request */
	STATE_PAUSED_BY_REQUEST(6),
	STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION(7),
	STATE_PAUSED_NEED_CELLULAR_PERMISSION(8),
	STATE_PAUSED_WIFI_DISABLED(9),
	STATE_PAUSED_NEED_WIFI(10), /** Current Network is roaming, and app hasn't requested that */
	STATE_PAUSED_ROAMING(11), /** Network setup failure - paused state */
	STATE_PAUSED_NETWORK_SETUP_FAILURE(12), /** Sdcard is not available - paused state */
	STATE_PAUSED_SDCARD_UNAVAILABLE(13), /**
	 * The following are failure cases - typically if a number of retries fail -
	 * permanent failures
	 */
	STATE_FAILED_UNLICENSED(14), /** Fetching URL failed */
	STATE_FAILED_FETCHING_URL(15), /** Sdcard full */
	STATE_FAILED_SDCARD_FULL(16), /** Download cancelled */
	STATE_FAILED_CANCELED(17), /** All other failures */
	STATE_FAILED(18);

    /**
     * Integer code given in the constructor; fromInt searches on it, so codes must stay distinct
     * for the lookup to be unambiguous.
     */
    private int value;    

    private ObbDownloadState(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }    

	/**
	 * Scans values() in declaration order and returns the first constant whose code matches, e.g.
	 * 3 gives STATE_DOWNLOADING; an unknown code such as 19 or -1 throws IllegalArgumentException
	 * rather than returning null.
	 */
	public static ObbDownloadState fromInt(int value) {
        for (ObbDownloadState item: values()) {
            if (item.value == value)
                return item;
        }
        throw new IllegalArgumentException("no enum value for int " + value);
    }

	/**
	 * Every constant has a case, so default is reached only if a constant is added without one; a
	 * null state makes the switch throw NullPointerException.
	 */
	public static int getDownloaderStringResourceIDFromState(Context ctx, ObbDownloadState state) {
		// Converts a state to an appropriate UI string
		switch (state) {
		case STATE_IDLE:
			return Helpers.getStringResource(ctx, "state_idle");

		case STATE_FETCHING_URL:
			return Helpers.getStringResource(ctx, "state_fetching_url");

		case STATE_CONNECTING:
			return Helpers.getStringResource(ctx, "state_connecting");

		case STATE_DOWNLOADING:
			return Helpers.getStringResource(ctx, "state_downloading");

		case STATE_FAILED_CANCELED:
			return Helpers.getStringResource(ctx, "state_failed_cancelled");

		// The generic failure uses the same resource name as the default branch.
		case STATE_FAILED:
			return Helpers.getStringResource(ctx, "state_unknown");

		case STATE_FAILED_FETCHING_URL:
			return Helpers.getStringResource(ctx, "state_failed_fetching_url");

		case STATE_FAILED_SDCARD_FULL:
			return Helpers.getStringResource(ctx, "state_failed_sdcard_full");

		case STATE_PAUSED_BY_REQUEST:
			return Helpers.getStringResource(ctx, "state_paused_by_request");

		case STATE_PAUSED_ROAMING:
			return Helpers.getStringResource(ctx, "state_paused_roaming");

		case STATE_PAUSED_SDCARD_UNAVAILABLE:
			return Helpers.getStringResource(ctx, "state_paused_sdcard_unavailable");

		case STATE_PAUSED_NETWORK_UNAVAILABLE:
			return Helpers.getStringResource(ctx, "state_paused_network_unavailable");

		case STATE_COMPLETED:
			return Helpers.getStringResource(ctx, "state_completed");

		case STATE_PAUSED_NETWORK_SETUP_FAILURE:
			return Helpers.getStringResource(ctx, "state_paused_network_setup_failure");

		// Falls through, so both Wi-Fi-disabled states show the same text.
		case STATE_PAUSED_WIFI_DISABLED:

		case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			return Helpers.getStringResource(ctx, "state_paused_wifi_disabled");

		// Falls through, so needing Wi-Fi and needing cellular permission share one message.
		case STATE_PAUSED_NEED_WIFI:

		case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			return Helpers.getStringResource(ctx, "state_paused_wifi_unavailable");

		case STATE_FAILED_UNLICENSED:
			return Helpers.getStringResource(ctx, "state_failed_unlicensed");

		default:
			return Helpers.getStringResource(ctx, "state_unknown");
		}
	}	
}
