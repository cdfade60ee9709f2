/*
 * Checks the lines LogConsole writes, as ShadowLog records them by tag: built from a class, a bare
 * log() writes the calling method's name at DEBUG, and built from a name and true, logError writes
 * the current thread, a space and the formatted text at ERROR.
 */
package com.unity3d.supercity.utils;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogConsoleTest
{
	@Test
	public void linesCarryTheCallerOrTheThreadWithTheFormattedMessage()
	{
		new LogConsole(LogConsoleTest.class).log();
		ShadowLog.LogItem caller = ShadowLog.getLogsForTag("utils.LogConsoleTest").get(0);
		assertEquals("linesCarryTheCallerOrTheThreadWithTheFormattedMessage", caller.msg);
		assertEquals(Log.DEBUG, caller.type);

		new LogConsole("Worker", true).logError("%d of %s", 1, "2");
		ShadowLog.LogItem error = ShadowLog.getLogsForTag("Worker").get(0);
		// With 1 and "2", the format "%d of %s" gives "1 of 2".
		assertEquals(Thread.currentThread() + " 1 of 2", error.msg);
		assertEquals(Log.ERROR, error.type);
	}
}
