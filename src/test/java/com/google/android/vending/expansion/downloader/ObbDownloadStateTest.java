/*
 * Checks that each ObbDownloadState maps to a downloader string, and that states convert to their
 * int codes and back. Robolectric supplies the application context that
 * getDownloaderStringResourceIDFromState reads resources through.
 */
package com.google.android.vending.expansion.downloader;

import static com.google.android.vending.expansion.downloader.ObbDownloadState.getDownloaderStringResourceIDFromState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.garrolia.supercity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadStateTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachStateHasTheStringNamedForIt()
	{
		for (ObbDownloadState state : ObbDownloadState.values())
		{
			// A zero id means the lookup found no string for that state; the state's name labels
			// the failure.
			assertNotEquals(state.name(), 0, getDownloaderStringResourceIDFromState(context, state));
		}
		// These three states' strings don't follow the enum name one to one: CANCELED maps to
		// state_failed_cancelled, and plain FAILED falls back to state_unknown.
		assertEquals(R.string.state_failed_unlicensed, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_FAILED_UNLICENSED));
		assertEquals(R.string.state_failed_cancelled, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_FAILED_CANCELED));
		assertEquals(R.string.state_unknown, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_FAILED));
	}

	@Test
	public void theWiFiStatesShareTheirStrings()
	{
		// Each Wi-Fi pause state, with or without its cellular-permission variant, must resolve to
		// the same resource id as its partner.
		assertEquals(R.string.state_paused_wifi_disabled, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_PAUSED_WIFI_DISABLED));
		assertEquals(R.string.state_paused_wifi_disabled, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION));
		assertEquals(R.string.state_paused_wifi_unavailable, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_PAUSED_NEED_WIFI));
		assertEquals(R.string.state_paused_wifi_unavailable, getDownloaderStringResourceIDFromState(context, ObbDownloadState.STATE_PAUSED_NEED_CELLULAR_PERMISSION));
	}

	@Test
	public void fromIntReadsEachCodeAndRefusesAnUnknownOne()
	{
		for (ObbDownloadState state : ObbDownloadState.values())
		{
			assertSame(state, ObbDownloadState.fromInt(state.toInt()));
		}
		// 19 is a code that no state maps to, so fromInt must throw rather than return a state.
		assertThrows(IllegalArgumentException.class, () -> ObbDownloadState.fromInt(19));
	}
}
