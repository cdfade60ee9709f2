package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Part of a small replacement of the expansion downloader library's client side: a client's
 * connection to the download service.
 */
public interface IStub
{
	void connect(Context c);

	void disconnect(Context c);

	Messenger getMessenger();
}
