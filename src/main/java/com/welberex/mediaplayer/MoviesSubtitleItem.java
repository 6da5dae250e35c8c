/*
 * Subtitle entry passed through intents as a Parcelable: its text and its start and end times in
 * seconds.
 */
package com.welberex.mediaplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class MoviesSubtitleItem implements Parcelable {
	
	public String text;
	public float start;
	public float end;
	
	public MoviesSubtitleItem() {}
	
	public MoviesSubtitleItem(Parcel in) {
		text = in.readString();
		start = in.readFloat();
		end = in.readFloat();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<MoviesSubtitleItem> CREATOR = new Parcelable.Creator<MoviesSubtitleItem>() {
		public MoviesSubtitleItem createFromParcel(Parcel in) {
			return new MoviesSubtitleItem(in);
		}

		public MoviesSubtitleItem[] newArray(int size) {
			return new MoviesSubtitleItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order: text, start, end.
		dest.writeString(text);
		dest.writeFloat(start);
		dest.writeFloat(end);
	}
	
}
