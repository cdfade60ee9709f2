/*
 * Holds a download's total and downloaded byte counts, remaining time and speed, and writes them
 * to a parcel in the order createFromParcel reads them back.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of a small replacement of the expansion downloader library's client side (no registry
 * serves it): how far a download has come, in bytes.
 */
public class DownloadProgressInfo implements Parcelable
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(mOverallTotal);
		dest.writeLong(mOverallProgress);
		dest.writeLong(mTimeRemaining);
		dest.writeFloat(mCurrentSpeed);
	}

	public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>()
	{
		@Override
		public DownloadProgressInfo createFromParcel(Parcel source)
		{
			return new DownloadProgressInfo(source.readLong(), source.readLong(), source.readLong(), source.readFloat());
		}

		@Override
		public DownloadProgressInfo[] newArray(int size)
		{
			return new DownloadProgressInfo[size];
		}
	};
}
