/*
 * Keeps a styled toast on screen for a given number of seconds by putting up fresh short toasts
 * from a timer. Text, context, duration, gravity and offsets are static, so every instance shares
 * them and the last makeToast or setter wins. Only the showing flag, the timer and the last toast
 * belong to each instance. show builds and shows a toast, then starts a countdown once per showing
 * cycle that re-shows it while duration remains. hide stops the toast and the countdown.
 */
package com.welberex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {
	static Context mContext;
	static CharSequence mText;

	static float mDuration;
	static int mGravity;
	static int mxOffset, myOffset;
	boolean mShowing = false;

	/**
	 * Each new instance resets the shared gravity to bottom with zero offsets, so setGravity has
	 * to come after makeToast to take effect.
	 */
	public CustomToast(Context context) {
		super(context);
		super.setGravity(Gravity.TOP, 0, 0);
		
		mGravity = Gravity.BOTTOM;
		mxOffset = 0;
		myOffset = 0;
	}

	CountDownTimer timer;
	/** The toast that show put on screen last; hide cancels it. */
	Toast mShownToast;
	
	public static CustomToast makeToast(Context context, CharSequence text,
			float duration) {
		mText = text;
		mContext = context;
		// Durations below 2 seconds are raised to 2, so 0.5 becomes 2.
		mDuration = (duration < 2) ? 2 : duration;
		Log.d("CustomToast", "makeToast duration:" + Float.toString(mDuration));
		return new CustomToast(mContext);
	}

	public void setDuration(int duration) {
		// The platform length is pinned to short; the seconds go to the shared duration, clamped
		// to at least 2 as in makeToast.
		super.setDuration(LENGTH_SHORT);
		mDuration = (duration < 2) ? 2 : duration;
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		mGravity = gravity;
		mxOffset = xOffset;
		myOffset = yOffset;
	}

	public void show() {
		// A new toast with its own TextView is built on every call, so each re-show picks up the
		// current shared text and gravity.
		Toast toast = Toast.makeText(mContext, mText, Toast.LENGTH_SHORT);
		toast.setGravity(mGravity, mxOffset, myOffset);

		TextView view = new TextView(mContext);
		view.setBackgroundColor(Color.DKGRAY);
		view.setTextColor(Color.WHITE);
		view.setTextSize(21);
		view.setGravity(Gravity.CENTER);
		view.setTypeface(Typeface.create("serif", Typeface.BOLD));
		view.setPadding(10, 10, 10, 10);

		view.setText(mText);

		toast.setView(view);

		toast.show();
		// Kept so hide can cancel the toast that is on screen now, not only this instance.
		mShownToast = toast;

		// A show during a running cycle only puts up the new toast, and no second timer starts;
		// the timer's own re-shows take this path too.
		if (mShowing) {
			return;
		}
		mShowing = true;
		final CustomToast thisToast = this;
		// The countdown runs for duration minus 2 seconds and ticks every second. At duration 2
		// its length is 0, so no re-show happens.
		timer = new CountDownTimer((long) ((mDuration - 2) * 1000), 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Each tick while duration is above 2 takes 2 off and shows again. Starting at 6
				// gives two re-shows, 6 to 4 and 4 to 2; later ticks do nothing.
				if (mDuration > 2) {
					Log.w("CountDown", "ToastShow");
					mDuration -= 2;
					thisToast.show();
				}
			}

			@Override
			public void onFinish() {
				Log.d("CountDown", "ToastHide" + Float.toString(mDuration));

				Log.w("CountDown", "ToastHide");
				mShowing = false;
			}
		}.start();
		
	}

	public void hide()
	{
		Log.w("CustomToast", "HideToast");
		mShowing = false;
		// Zeroing the shared duration makes any tick still pending do nothing.
		mDuration = 0;
		super.cancel();
		if (mShownToast != null)
			mShownToast.cancel();
		if (timer != null)
			timer.cancel();
	}
}
