/*
 * Hosts the game and serves the engine's calls. onCreate sets up orientation, app data and the
 * pack files, and stops if the resolution check fails; otherwise it builds the game view, text
 * field, audio and statistics sessions. When GL is ready, the view's extension string picks the
 * texture compression. Then, on the UI thread, native init starts if the data is ready, or
 * DownloaderActivity runs once and its result either starts native init or finishes the activity.
 * Most later methods answer engine calls, and those that touch views post their work with
 * runOnUiThread.
 */
package com.welberex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.pelrovia.zge.AudioFocusHelper;
import com.pelrovia.zge.AudioSystem;
import com.pelrovia.zge.IOProxy;
import com.welberex.Billing.BillingService;
import com.welberex.Billing.PurchaseHandler;
import com.welberex.core.utils.Uuid;
import com.welberex.moregames.api.LaunchEnum;
import com.welberex.moregames.api.MoreGamesAction;
import com.welberex.moregames.api.NewContnentHelper;
import com.welberex.obb.XAPKFile;
import com.welberex.properties.WelberexProperties;
import com.welberex.socialconnect.FacebookSC;
import com.welberex.sponsorpay.CurrencyListener;
import com.welberex.sponsorpay.Offer;
import com.welberex.sponsorpay.Rewarder;
import com.welberex.statistics.FlurryReportAPI;
import com.welberex.statistics.KontagentAPI;
import com.welberex.statistics.WelberexStat;
import com.welberex.statistics.WelberexStatisticsAPI;
import com.google.android.vending.expansion.downloader.Helpers;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's main activity: checks the screen and the data, runs the downloader when data is
 * missing, then shows the game view and serves the engine's calls (through GameView and
 * NativeCallsReciever). The launcher of each game extends it.
 */
public class Test extends Activity implements MoreGamesAction {

	private static final String LOG_TAG = "Test";
	/**
	 * The key that GetGivenBalanceGroupId reads from the properties.
	 */
	private static final String BALANCE_GROUP_PROPERTY = "balance_group";

	/**
	 * Stays null when onCreate returns at the resolution check, which is why the lifecycle and key
	 * methods test it first.
	 */
	protected GameView mGameView = null;
	private View mLogo = null;
	private View mLoadingLayout = null;
	private ProgressBar mLoadingProgress = null;
	private EditText mEditText = null;

	private AudioSystem mAudioSystem = null;
	private AudioFocusHelper mAudioFocusHelper = null;
	private CustomToast mToast = null;
	private NewContnentHelper mNewContentHelper = null;
	private BillingService mBillingService = null;
	private FlurryRewardAPI mFlurryRewardAPI = null;
	private FlurryAppCircleCallback mFlurryAppCircleCallback = null;
	private FacebookSC mFacebookSC = null;
	private String mStatisticsDetails = null;
	/**
	 * Set before the downloader starts, so that a later OnGLReady, while data is still missing,
	 * does not launch it a second time.
	 */
	private boolean mDownloaderStarted = false;

	public static void setupOrientationForActivity(Activity activity) {
		// With autorotate, sensor landscape follows the device to either landscape side; without
		// it, the screen stays in fixed landscape.
		activity.setRequestedOrientation(SupportedFeaturesHelper.isAutorotateSupported()
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public static Bundle GetAppMetadata(Context context) {
		try {
			// metaData holds the manifest's meta-data entries and is null when there are none; a
			// missing package also gives null.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean IsSupportedGles2() {
		return true;
	}

	/**
	 * A hook that subclasses override; the base gives no URL of its own.
	 */
	protected String GetTapicaUrl() {
		return "";
	}

	protected String getScoreLoopSecret() {
		return null;
	}

	/**
	 * A hook for subclasses, applied to the loading bar in onCreate.
	 */
	protected int getProgressBarVisibility() {
		return View.VISIBLE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feature flags are read first because the orientation, statistics and tracking steps
		// below depend on them.
		SupportedFeaturesHelper.Init(this);
		setupOrientationForActivity(this);
		AppData.Init(this);
		IOProxy.setContext(this);
		NativeCallsReciever.Instance(this);
		// When the check fails nothing below runs: no content view is set and every view, audio
		// and billing field stays null.
		if (!AppData.GetPackFilesManager().SetUpAndCheckResolutions(this))
			return;
		AppData.GetPackFilesManager().PrepareDataDirectory();

		setContentView(R.layout.game);
		mGameView = (GameView) findViewById(R.id.game_view);
		mLogo = findViewById(R.id.logo);
		mLoadingLayout = findViewById(R.id.loading_layout);
		mLoadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		mLoadingProgress.setVisibility(getProgressBarVisibility());
		// The texture type is set from the GL extensions before either branch can reach
		// StartNativeInit, so native init always sees it.
		mGameView.Init(this, new GameView.GameViewCB() {
			public void OnGLReady(String glExtensions) {
				AppData.GetPackFilesManager().SetUpGLExtensionsString(glExtensions);
				mGameView.setTextureCompressionType(AppData.GetPackFilesManager().GetTexturesType());
				// The callback may arrive off the UI thread, so the data check and any activity
				// start are posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						if (AppData.GetPackFilesManager().IsDataReady())
							mGameView.StartNativeInit();
						else if (!mDownloaderStarted) {
							mDownloaderStarted = true;
							startActivityForResult(new Intent(Test.this, DownloaderActivity.class), DownloaderActivity.DOWNLOAD_REQUEST);
						}
					}
				});
			}
		});
		mEditText = (EditText) findViewById(R.id.edit_text);
		// After every change the whole text of the field, not just the edit, is sent to the
		// engine.
		mEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mGameView.OnEditTextChanged(s.toString());
			}
		});

		// Audio reads its sounds through the pack files manager, so it gets the manager right
		// after init.
		mAudioSystem = new AudioSystem(this);
		mAudioSystem.init();
		mAudioSystem.SetPackFilesManager(AppData.GetPackFilesManager());
		mAudioFocusHelper = new AudioFocusHelper(this);

		// Statistics sessions start only for the features this build enables.
		if (SupportedFeaturesHelper.isWelberexStatisticsEnabled())
			WelberexStatisticsAPI.StartSession(this, mStatisticsDetails);
		if (SupportedFeaturesHelper.isKontagentEnabled())
			KontagentAPI.StartSession(this, mStatisticsDetails);
		if (SupportedFeaturesHelper.isWelberexVersion())
			FlurryReportAPI.ReportUdidToWelberexServer(this);
		// Tracking runs on its own thread so that onCreate is not held up by it.
		if (SupportedFeaturesHelper.isLeadBoltSupported()) {
			new Thread(new Runnable() {
				public void run() {
					LeadBoltTracker.TrackApp(Test.this);
				}
			}).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the downloader's answer is handled here; other request codes are left to the base
		// class.
		if (requestCode != DownloaderActivity.DOWNLOAD_REQUEST)
			return;
		// Success starts native init. Any other result, cancel included, ends the activity, since
		// the game cannot run without its data.
		if (resultCode == DownloaderActivity.RESULT_OK)
			mGameView.StartNativeInit();
		else
			finish();
	}

	/** Keys that the game view does not take itself (typed ones among them) go to the engine. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys reach the engine only after native init, with the action, code and typed character.
		// The base handler still runs, so Back and other system keys keep their default action.
		if (mGameView != null && mGameView.IsNativeInited())
			mGameView.nativeOnKeyEvent(event.getAction(), keyCode, event.getUnicodeChar());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The same forwarding as onKeyDown, for key releases.
		if (mGameView != null && mGameView.IsNativeInited())
			mGameView.nativeOnKeyEvent(event.getAction(), keyCode, event.getUnicodeChar());
		return super.onKeyUp(keyCode, event);
	}

	// ------------------------------------------------------------------ screens the engine drives

	public void StopLogos(boolean loadingResources) {
		// Hides the logo and tells the view the logos are over; this is posted because the engine
		// may call it from another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mLogo.setVisibility(View.GONE);
				mGameView.afterLogos();
			}
		});
	}

	public void requestShowGameView() {
		runOnUiThread(new Runnable() {
			public void run() {
				mGameView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void launchLoadingScreen() {
		runOnUiThread(new Runnable() {
			public void run() {
				mLoadingLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The engine's double is cut to the bar's int progress, so 42.9 shows as 42.
	 */
	public void SetProgressValue(final double value) {
		runOnUiThread(new Runnable() {
			public void run() {
				mLoadingProgress.setProgress((int) value);
			}
		});
	}

	/**
	 * Unlike its neighbours this method posts nothing, so it must be called on the UI thread.
	 */
	public void showGameLayout() {
		mLogo.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mGameView.setVisibility(View.VISIBLE);
	}

	/**
	 * True only when the game view is visible and neither the logo nor the loading layout is.
	 */
	public boolean isGameViewShown() {
		return mGameView != null && mGameView.getVisibility() == View.VISIBLE
				&& mLogo.getVisibility() != View.VISIBLE && mLoadingLayout.getVisibility() != View.VISIBLE;
	}

	public void showEditText() {
		runOnUiThread(new Runnable() {
			public void run() {
				mEditText.setVisibility(View.VISIBLE);
				// Focus moves to the field so that typing goes into it.
				mEditText.requestFocus();
			}
		});
	}

	public void hideEditText() {
		runOnUiThread(new Runnable() {
			public void run() {
				mEditText.setVisibility(View.GONE);
				// Focus goes back to the game view so that it receives key events again.
				mGameView.requestFocus();
			}
		});
	}

	public void terminateGame() {
		finish();
	}

	// ------------------------------------------------------------------------------- lifecycle

	@Override
	protected void onStart() {
		super.onStart();
		if (mGameView != null)
			mGameView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGameView != null)
			mGameView.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGameView != null)
			mGameView.onPause();
		// Audio focus is given up on pause and requested again in onWindowFocusChanged.
		if (mAudioFocusHelper != null)
			mAudioFocusHelper.abandonFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGameView != null)
			mGameView.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mGameView != null)
			mGameView.onFocusChanged(hasFocus);
		if (mAudioFocusHelper == null)
			return;
		if (hasFocus)
			mAudioFocusHelper.requestFocus();
		else
			mAudioFocusHelper.abandonFocus();
	}

	@Override
	protected void onDestroy() {
		// Native teardown runs only if native init happened, and it runs before audio shutdown and
		// before super.onDestroy.
		if (mGameView != null && mGameView.IsNativeInited())
			mGameView.nativeOnDestroy();
		if (mAudioSystem != null)
			mAudioSystem.shutdown();
		if (mNewContentHelper != null)
			mNewContentHelper.stopServiceConnection();
		WelberexStatisticsAPI.EndSession();
		KontagentAPI.EndSession();
		FlurryReportAPI.EndSession();
		super.onDestroy();
	}

	// ------------------------------------------------------------------------ ids and versions

	public String getUDID() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String GetUniqueId() {
		// The id from Uuid is a long, given to the engine as decimal text.
		return Long.toString(Uuid.getUuid(this));
	}

	private PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A failure is turned into an unchecked exception instead of being handled.
			throw new IllegalStateException(e);
		}
	}

	public String GetAppVersion() {
		return getPackageInfo().versionName;
	}

	public String GetAppVersionCode() {
		return Integer.toString(getPackageInfo().versionCode);
	}

	// ---------------------------------------------------------------------------------- places

	public String GetDeviceUpdatableResourcesFolder() {
		return AppData.GetPackFilesManager().GetDataSDFolderForUpdatableResources();
	}

	public String GetRemoteUpdatableResourcesFolder() {
		return ResValuesManager.getRemoteUpdatableResourcesFolder(this);
	}

	public String GetWelberexServicesPath() {
		return ResValuesManager.getWelberexServicesPath(this);
	}

	public String GetWelberexServicesProtocolVersion() {
		return ResValuesManager.getWelberexServicesProtocolVersion(this);
	}

	public String GetProfileStorePath() {
		return ResValuesManager.getProfileStorePath(this);
	}

	public boolean UseLocalDownloadableResources() {
		// Only the exact text "true" counts; anything else, null included, gives false.
		return "true".equals(ResValuesManager.useLocalDownloadableResources(this));
	}

	public Object GetAssetsFileDescriptorData(String path) {
		return AppData.GetPackFilesManager().GetAssetsFileDescriptorData(path);
	}

	public String[] DownloadManagerProperties() {
		// The array is looked up by name at run time. When a game lacks it, getIdentifier returns
		// 0 and an empty array is returned instead of an error.
		int id = getResources().getIdentifier("DownloadManagerProperties", "array", getPackageName());
		return id == 0 ? new String[0] : getResources().getStringArray(id);
	}

	public boolean HasExpansionPatch() {
		if (!SupportedFeaturesHelper.isApkExpansionsSupported())
			return false;
		// Only the first non-main file with a version above zero is checked. A file with the name
		// built from that version must exist with the recorded size.
		for (XAPKFile file : PackFilesManager.GetXApkFiles(this)) {
			if (!file.mIsMain && file.mFileVersion > 0)
				return Helpers.doesFileExist(this, Helpers.getExpansionAPKFileName(this, false, file.mFileVersion), file.mFileSize, false);
		}
		return false;
	}

	public String GetGivenBalanceGroupId() {
		if (!SupportedFeaturesHelper.isWelberexPropertiesEnabled())
			return "";
		// A missing property, like a disabled feature, comes back as an empty string.
		String group = WelberexProperties.getProperty(BALANCE_GROUP_PROPERTY);
		return group == null ? "" : group;
	}

	// ----------------------------------------------------------------------- device and market

	private NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public boolean isOnline() {
		// isConnected rules out a network that is still connecting; with no active network, info
		// is null and the result is false.
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean IsWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public String CountryIsoCode() {
		// The SIM's country comes first. When it is null or empty, the locale's country is used
		// instead, and either one is lower-cased.
		String country = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		if (country == null || country.length() == 0)
			country = getResources().getConfiguration().locale.getCountry();
		return country.toLowerCase();
	}

	public String ActualLanguage() {
		return AppData.GetPackFilesManager().GetActualLanguage();
	}

	public String GoogleUsername() {
		// The first account of the Google type, or empty text when the device has none.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : "";
	}

	public boolean IsAmazonVersion() {
		return SupportedFeaturesHelper.isAmazonVersion();
	}

	public String MarketURL() {
		// The store link depends on IsAmazonVersion; both forms end with this package's name.
		if (IsAmazonVersion())
			return "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
		return "market://details?id=" + getPackageName();
	}

	public String MarketReferrer() {
		return ReferralReceiver.Referrer(this);
	}

	// -------------------------------------------------------------------------------- pictures

	public byte[] ConertJPGtoPNG(byte[] jpeg) {
		// Bytes that do not decode as an image give null. PNG is lossless, so the encoder ignores
		// the quality value of 100.
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null)
			return null;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	// --------------------------------------------------------------------- messages and windows

	public void ToastNotification(final String msg, final float duration, final int verticalOffset) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only one toast shows at a time: the previous one is hidden before the new one
				// replaces it.
				if (mToast != null)
					mToast.hide();
				mToast = CustomToast.makeToast(Test.this, msg, duration);
				// Placed at the top centre and pushed down by verticalOffset pixels.
				mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, verticalOffset);
				mToast.show();
			}
		});
	}

	public void ToastHide() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mToast != null)
					mToast.hide();
				mToast = null;
			}
		});
	}

	public void CopyToClipboard(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text));
			}
		});
	}

	public void ShowBrowser(String url) {
		// Opens the page with no extra intent flags.
		ShowBrowser(url, 0);
	}

	public void ShowBrowser(String url, int flags) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(flags);
		startActivity(intent);
	}

	public void showNewsSubscriber() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.news_subscribe_address)));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.news_subscribe_subject));
		startActivity(intent);
	}

	public void OpenSendMessageWindow(String msg, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, msg);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(intent, getString(R.string.send_message_title)));
	}

	public void InstallExternalApk(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// context may not be an activity, and starting an activity from a non-activity context
		// needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void showRateMyApp(final boolean showLatter) {
		// The profile name is read before posting, so the dialog's buttons mark that same profile
		// as rated.
		final String profile = mGameView.nativeGetProfileName();
		// A profile already marked as rated never sees the dialog again.
		if (ProfileManager.getIsRated(profile, this))
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				// The dialog cannot be cancelled, so the player must choose. "Rate now" sends 1
				// and opens the store page, and "never" sends 0; both mark the profile rated.
				// "Later" sends 2 and marks nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(Test.this)
						.setTitle(R.string.rate_title)
						.setMessage(R.string.rate_message)
						.setCancelable(false)
						.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ProfileManager.setIsRated(profile, Test.this, true);
								mGameView.nativeOnRated(1);
								ShowBrowser(MarketURL());
							}
						})
						.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ProfileManager.setIsRated(profile, Test.this, true);
								mGameView.nativeOnRated(0);
							}
						});
				if (showLatter) {
					builder.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mGameView.nativeOnRated(2);
						}
					});
				}
				builder.show();
			}
		});
	}

	public FacebookSC GetFacebookSC() {
		return mFacebookSC;
	}

	// ------------------------------------------------------------------------------ more games

	private NewContnentHelper getNewContentHelper() {
		// Created on first use. GameFeedHide and onDestroy only stop a helper that already exists
		// and never create one.
		if (mNewContentHelper == null)
			mNewContentHelper = new NewContnentHelper(this);
		return mNewContentHelper;
	}

	public void startMoreGamesModule(final LaunchEnum launchType) {
		runOnUiThread(new Runnable() {
			public void run() {
				getNewContentHelper().startMoreGamesModule(launchType);
			}
		});
	}

	public void GameFeedShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				getNewContentHelper().getModuleUpdates(Test.this);
			}
		});
	}

	public void GameFeedHide() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mNewContentHelper != null)
					mNewContentHelper.stopServiceConnection();
			}
		});
	}

	public void processNewData(int games, int news) {
		mGameView.nativeOnMoreGamesDataReceived();
	}

	// ------------------------------------------------------------------------------ statistics

	public void SetFlurryAPIKey(String apiAccessCode, String apiKey) {
		// Both the reporting session and the reward API start only when the engine supplies the
		// key, so RequestRewards has nothing to call before this.
		FlurryReportAPI.StartSession(this, mStatisticsDetails, apiKey, mStatisticsDetails);
		mFlurryRewardAPI = new FlurryRewardAPI(this, apiAccessCode, apiKey);
	}

	public void SendStatisticsEvent(String name, Map<String, String> params, boolean timed) {
		// Each event goes to all three statistics services; only the first one is told whether the
		// event is timed.
		FlurryReportAPI.SendEvent(name, params, timed);
		WelberexStatisticsAPI.SendEvent(name, params);
		KontagentAPI.TrackRevenue(name, params);
	}

	public void EndFlurryTimedEvent(String name) {
		FlurryReportAPI.EndTimedEvent(name);
	}

	public void SetStatisticsDetails(String details) {
		// Kept for sessions that start after this call.
		mStatisticsDetails = details;
		WelberexStat.setUserId(details);
	}

	public String KontagentSenderId() {
		return KontagentAPI.UserID();
	}

	// ------------------------------------------------------------------- rewards, offers, ads

	public void RequestRewards(GameView view, long lastInstallTime) {
		// Without a reward API the engine is told at once that the request is complete, so it does
		// not wait for an answer.
		if (mFlurryRewardAPI == null) {
			view.nativeOnRewardComplete();
			return;
		}
		mFlurryRewardAPI.RequestRewardsInThread(view, lastInstallTime);
	}

	public int SponsorPayCallRewarder(String appId, String userId, String uid, String signature, final String requestID) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		// Offer outcomes reach the engine as codes with the offer URL: 0 for offers received, 1
		// for a request error, 2 for no offers.
		Rewarder rewarder = new Rewarder(this, userId, appId, params, signature, new Rewarder.LoadingStatusListener() {
			public void onOffersRecieved(String strOfferUrl, List<Offer> offers) {
				mGameView.nativeOnSponsorpayOffers(0, strOfferUrl);
			}

			public void onOffersRequestError(String strOfferUrl) {
				mGameView.nativeOnSponsorpayOffers(1, strOfferUrl);
			}

			public void onNoOffersAvailable(String strOfferUrl) {
				mGameView.nativeOnSponsorpayOffers(2, strOfferUrl);
			}
		});
		// 1 when loading started, 0 otherwise; the offers themselves arrive later through the
		// listener above.
		return rewarder.startLoading() ? 1 : 0;
	}

	public int SponsorPayGetCurrency(String appId, String userId, String requestID) {
		SponsorPayPublisher.requestNewCoins(this, userId, new CurrencyListener(requestID, mGameView), requestID, appId);
		// Always returns 1; the currency answer comes later through CurrencyListener, tagged with
		// requestID.
		return 1;
	}

	public int SponsorPayRequestFeatureUnlockStatus(String appId, String userId, String requestID) {
		// The unlocked features are passed to the engine at once with code 0.
		mGameView.nativeOnSponsorpayFeatures(0, SponsorPayPublisher.requestUnlockedFeatures(this, userId, appId));
		return 1;
	}

	public void ShowSponsorPayOfferwall(String appId, String userId, String signature, String requestID) {
		SponsorPayPublisher.showOfferWall(this, userId, appId);
	}

	public void ShowSponsorPayFeatureUnlockWall(String appId, String userId, String featureId, String requestID, String bundleId, String signature) {
		SponsorPayPublisher.showUnlockOfferWall(this, userId, featureId, appId);
	}

	public void ShowFlurryOffers(String adSpace) {
		// Kept in a field so that the callback outlives this call; its place name chooses the
		// catalog that opens.
		mFlurryAppCircleCallback = new FlurryAppCircleCallback(adSpace);
		com.flurry.android.FlurryAgent.openCatalog(this, mFlurryAppCircleCallback.mOffersPlace);
	}

	/** Interstitial ads (ChartBoost) have no SDK in this build and their feature is off: nothing. */
	public void showInterstitial(String placement) {
	}

	/** OpenFeint has no SDK in this build and its feature is off: nothing. */
	public void EnableOpenFeint() {
	}

	// ---------------------------------------------------------------------- in-app purchases

	public void EnableInAppPurchases() {
		// Created only once; later calls keep the first service and its handler.
		if (mBillingService == null)
			mBillingService = new BillingService(this, new PurchaseHandler());
	}

	public boolean RequestPurchase(String productId) {
		// Gives false without calling the store when purchases were never enabled.
		return mBillingService != null && mBillingService.requestPurchase(productId);
	}

	public boolean RestorePurchase() {
		return mBillingService != null && mBillingService.restoreTransactions();
	}

	// ------------------------------------------------------------------- offline notification

	public void InitOfflineNotifications(int forHowMuch, String message, String sound) {
		Intent intent = new Intent(this, TimeNotification.class);
		intent.putExtra("title", getString(R.string.app_name));
		intent.putExtra("message", message);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same pending intent each time and
		// updates its extras. So the cancel below removes any earlier alarm, and only one
		// notification stays scheduled.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pending);
		// Seconds are turned into milliseconds in long arithmetic. The wakeup alarm fires even if
		// the device sleeps; for example, 3600 fires one hour from now.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + forHowMuch * 1000L, pending);
	}
}
