/*
 * Provides shared behaviour for the app's activities. It records the screen size bucket on
 * creation, turns the image cache back on at each resume, and builds two non-cancelable error
 * dialogs (server error and no internet) through the onCreateDialog/showDialog mechanism. Both
 * dialogs use one layout from initDlg: a back button that finishes the activity and an offline
 * option that sets the offline flag and cancels the last built dialog, while subclasses supply the
 * retry action. The observable, the offline flag and the closing flag are static, so every
 * activity in the process shares them.
 */
package com.welberex.moregames.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.ImageCache;
import com.welberex.moregames.R;
import com.welberex.moregames.utils.ApplicationParams;
import com.welberex.moregames.utils.GamesListenerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 
 * This is class that extends activity.
 * 
 */
public abstract class BaseActivity extends Activity {

    /**
     * Screen size bucket from the configuration's screenLayout bits masked with
     * SCREENLAYOUT_SIZE_MASK, so it equals one of the SCREENLAYOUT_SIZE_* constants. It is set in
     * onCreate and is only valid after a subclass has called super.onCreate.
     */
    protected int SCREENLAYOUT_SIZE;

    /**
     * Most recently built error dialog. getDialog overwrites it on every call, and the offline
     * listener cancels whatever it holds at click time.
     */
    protected AlertDialog mDialog;

    /**
     * Static, so one observable is shared by all activities, and observers added to it stay
     * attached until they are removed.
     */
    protected static GameObservable mObservable = new GameObservable();

    /**
     * Observable.setChanged is protected, so this subclass exposes it for the static
     * notifyObservers below.
     */
    public static class GameObservable extends Observable implements Serializable {
        private static final long serialVersionUID = -3873506249406417904L;

        public void setGameObservableChanged() {
            setChanged();
        }
    }

    /**
     * Marks the observable changed before notifying, because Observable notifies nobody unless its
     * changed flag is set. notifyObservers clears the flag again afterwards.
     */
    public static void notifyObservers() {
        mObservable.setGameObservableChanged();
        mObservable.notifyObservers();
    }

    // Errors types
    public static final int SERVER_CONNECTION_ERROR_DIALOG_ID = 1;
    public static final int INTERNET_ERROR_DIALOG_ID = 2;

    //Common strings for all activities
    public static final String ERROR = "error";

    /**
     * Referenced to LOG_TAG
     */
    private static final String TAG = "BASE_ACTIVITY";

    /**
     * Referenced to GameInfo objects
     */
    protected static final String PROCESSED_GAMES = "processed_games";

    /**
     * Referenced to offline mode
     */
    protected static boolean mOfflineMode;

    private ImageButton mImageButton;
    /**
     * Static, so once the exit button sets it in any activity it reads true in all of them.
     * Nothing in this class resets it.
     */
    protected static boolean isClosing;

    /**
     * This method is called when the activity object is instantiated. Here all
     * defaults are initialized.
     * 
     * @param savedInstanceState
     *            Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ON_CREATE");

        // Keeps only the size bits. For example, a large screen gives SCREENLAYOUT_SIZE_LARGE (3)
        // and an xlarge one gives SCREENLAYOUT_SIZE_XLARGE (4); subclasses compare this value to
        // choose a grid or a list.
        SCREENLAYOUT_SIZE = (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        prepareBackBtn();
        // Runs on every resume whatever the offline flag is, so returning to any screen turns
        // image caching back on.
        ImageCache.setCacheEnabled(true);
    }

    /**
     * This method is needed for preparing Back button - it needs to be
     * prepared, so it can always be fired
     */
    private void prepareBackBtn() {
        if (mImageButton == null) {
            mImageButton = null;
            if (mImageButton != null) {
                mImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * this method is needed for checking whether all the screenshots for
     * selected game are in cache. If not - the applciation can't go to the
     * screenshots activity and show warning
     * 
     * @param gi
     * @return
     */
    protected boolean hasAllScreensInCache(BaseGameInfo gi) {
        boolean result = true;
        final List<String> list = gi.getScreenshots();
        // A game with no screenshots counts as not cached, so the caller treats it the same as a
        // game with a missing image.
        if (list.isEmpty()) {
            return false;
        }
        // Stops at the first URL with no cached bitmap. For example, with three URLs where the
        // second is missing, it returns false after two lookups.
        for (String url : list) {
            Bitmap bitmap = ImageCache.get(url);
            if (bitmap == null) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        // In offline mode neither error dialog is built, so the request falls through to the
        // superclass, as unknown IDs also do. Activity's default there returns null.
        if (!isOfflineMode()) {
            if (id == SERVER_CONNECTION_ERROR_DIALOG_ID) {
                result = getServerErrorDlg();
            } else if (id == INTERNET_ERROR_DIALOG_ID) {
                result = getInternetErrorDlg();
            }
        }
        if (result == null) {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Preparing layout for the Error Dialog
     * 
     * @return View of Dialog
     */
    private View initDlg() {
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.err_dialog,
                (ViewGroup) findViewById(R.id.err_layout));

        final TextView title = (TextView) layout.findViewById(R.id.err_title);
        final TextView negBtn = (TextView) layout.findViewById(R.id.err_neg);
        final TextView posBtn = (TextView) layout.findViewById(R.id.err_pos);
        final TextView offlineMode = (TextView) layout
                .findViewById(R.id.err_offline);
        // Sets only the parts both dialogs share: the back button with the exit listener and the
        // offline-mode option. Callers fill in the title and positive button, which differ per
        // dialog.
        negBtn.setText(getResources().getString(R.string.back));
        negBtn.setOnClickListener(getExitBtnListener());
        offlineMode.setVisibility(TextView.VISIBLE);
        offlineMode.setText(getResources().getString(R.string.offline_mode));
        offlineMode.setOnClickListener(getOfflineModeListener());

        return layout;
    }

    /**
     * Getting listener for Cancel Dialog button
     * @return
     */
    protected View.OnClickListener getExitBtnListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is static, so other activities can see that the user chose to leave
                // from an error dialog.
                isClosing = true;
                finish();
            }
        };
    }

    /**
     * Getting Server Error Dialog
     * @return
     */
    private AlertDialog getServerErrorDlg() {
        // Each call inflates a fresh layout, so this dialog's texts and listeners never carry over
        // to the internet error dialog.
        final View layout = initDlg();

        final TextView title = (TextView) layout.findViewById(R.id.err_title);
        final TextView posBtn = (TextView) layout.findViewById(R.id.err_pos);
        title.setText(getResources().getString(R.string.serv_not_responding));
        posBtn.setText(getResources().getString(R.string.retry));
        posBtn.setOnClickListener(getRetryBtnListener());

        return getDialog(layout);
    }

    /**
     * Getting Error Dialog
     * @param view
     * @return
     */
    private AlertDialog getDialog(final View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);

        // Not cancelable, so the back key does not dismiss it. The user has to pick the positive
        // button, back, or offline mode.
        builder.setCancelable(false);
        builder.setInverseBackgroundForced(true);
        // Stored so the offline listener can cancel it; each new dialog replaces the previous
        // reference.
        mDialog = builder.create();

        // Allows the lock screen to come on while this window keeps the screen on, and blurs the
        // activity behind the dialog.
        mDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        return mDialog;
    }

    /**
     * Getting listener for Retry button in Error Dialog
     * This can be different for the activities
     * 
     * @return
     */
    protected abstract View.OnClickListener getRetryBtnListener();

    /**
     * Getting listener for Offline mode button in Error Dialog
     * 
     * @return
     */
    protected View.OnClickListener getOfflineModeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Switches offline mode on for every activity before closing the dialog.
                // setOfflineMode(true) does not change the image cache setting.
                setOfflineMode(true);
                mDialog.cancel();
            }
        };
    }

    /**
     * Getting Internet Error Dialog
     * @return
     */
    private AlertDialog getInternetErrorDlg() {

        final View layout = initDlg();

        final TextView title = (TextView) layout.findViewById(R.id.err_title);
        final TextView posBtn = (TextView) layout.findViewById(R.id.err_pos);
        title.setText(getResources().getString(R.string.no_internet_title));
        posBtn.setText(getResources()
                .getString(R.string.no_internet_settings));
        posBtn.setOnClickListener(getCheckSettingsBtnListener());

        return getDialog(layout);
    }

    /**
     * Getting listener for "Check Settings" button 
     * in Internet Error Dialog
     * 
     * @return
     */
    protected View.OnClickListener getCheckSettingsBtnListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the system wireless settings and finishes this activity, so going back
                // from settings returns to the previous activity instead of this one.
                BaseActivity.this.startActivity(new Intent(
                        android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                finish();
            }
        };
    }

    public static boolean isOfflineMode() {
        // Reads the static flag, so every activity sees the same mode.
        return mOfflineMode;
    }

    /**************************************************************************
     * 							TITLE BAR BUTTONS
     *************************************************************************/
    public static void setOfflineMode(final boolean b) {
        // Leaving offline mode turns the image cache back on; entering it leaves the cache setting
        // as it is.
        if (!b) {
            ImageCache.setCacheEnabled(true);
        }
        mOfflineMode = b;
        Log.i(TAG, "Offline mode: " + b);
    }

    /**
     * Back button click handler
     * @param view
     */
    public void titleBarBackClicked(final View view) {
        // The public void method taking a View matches the signature android:onClick needs in a
        // layout. It only finishes the activity.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Initial preparing of all buttons:
     * Facebook and Twitter
     * 
     */
    public void initBtns() {
        // Call this only after setting a content view that contains facebook_top and twitter_top,
        // since findViewById returns null when an ID is absent.
        final Button btnFb = (Button) findViewById(R.id.facebook_top);
        final Button btnTw = (Button) findViewById(R.id.twitter_top);

        btnFb.setOnClickListener(GamesListenerFactory
                .getSocialNetworkGroupBtnClickListener(this, ApplicationParams
                        .getFacebookGroup()));

        btnTw.setOnClickListener(GamesListenerFactory
                .getSocialNetworkGroupBtnClickListener(this, ApplicationParams
                        .getTwitterGroup()));
    }
}
