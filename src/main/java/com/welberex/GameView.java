/*
 * Bridges Android views and a native game engine over JNI, drawing frames on an OpenGL ES 2.0
 * surface. Init must supply the Test activity and GameViewCB before the surface comes up, because
 * glSurfaceCreated reports the GL extensions string to that callback on first creation.
 * StartNativeInit runs nativeInit once on its own thread; lifecycle calls, GL setup and each frame
 * in renderGame reach native code only after that init ends and only while holding mRendererLock,
 * so the UI, init and GL threads never run engine code at once. UI-thread work for the GL thread
 * travels through the m_aGlThreadTasks queue and the mEditString handoff, both drained in
 * renderGame; most other public methods forward requests from native code to the activity.
 */
package com.welberex;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.welberex.mediaplayer.MoviePlayerActivity;
import com.welberex.mediaplayer.MoviesSubtitleItem;
import com.welberex.moregames.api.LaunchEnum;
import com.welberex.pack.ResFileReader;
import com.welberex.socialconnect.FacebookSC;
import com.appsflyer.AppsFlyerLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView {
    private static final String LOG_TAG = "GameView";
    /**
     * Set by Init; nearly every method dereferences it, so Init must run before any of them.
     */
    private Test          		mActivity           						=   null;

    /**
     * Serializes native engine calls made from the UI thread, the init thread and the GL thread;
     * Lock and Unlock let outside code join the same exclusion.
     */
    private ReentrantLock 		mRendererLock       						= 	new ReentrantLock();
    /**
     * Set by initOpenGL after nativeInitGL; until then renderGame keeps retrying GL setup and
     * resizeGame only records the size.
     */
    private AtomicBoolean mGLInited                 = new AtomicBoolean(false);
    /**
     * Flipped by compareAndSet in StartNativeInit, so native init is started at most once, even if
     * getFilesDir fails and nothing runs.
     */
    private AtomicBoolean 	mNativeInitStarted  					=   new AtomicBoolean(false);
    /**
     * Set after nativeInit returns; lifecycle, focus and GL setup calls made before that are
     * dropped, not queued.
     */
    private AtomicBoolean 	mNativeInitEnded    					=   new AtomicBoolean(false);
	/**
	 * Raised by PlayMovieFromPack and cleared by onResume when the view comes back after the
	 * player activity.
	 */
	private boolean mPlayingMovie = false;
	
	/**
	 * Config and size seen before GL init is possible, replayed by renderGame once native init has
	 * ended.
	 */
	private EGLConfig		mGLConfig		=	null;
	private int				mWidth			=	0;
	private int				mHeight			=	0;
	/**
	 * Read by onCheckIsTextEditor and onCreateInputConnection, so it decides whether the IME may
	 * attach to this view.
	 */
	private	boolean			m_keyboardShowed = false;
	
	/**
	 * Codes 1 to 4 select a data pack suffix; it is also passed to nativeInit, so it must be set
	 * before StartNativeInit for the engine to see it.
	 */
	private int				textureCompressionType	=	0;

	/**
	 * Captured on the first surface creation and reused; the init thread passes whatever it holds
	 * when it runs, null if no surface has been created yet.
	 */
	private String 			m_glExtensionsString					=   null;

    /**
     * Latest text from OnEditTextChanged under mEditLock; renderGame delivers and clears it, so
     * only the last change between two frames reaches native code.
     */
    private	String			mEditString				=	null;
    private	ReentrantLock	mEditLock				=	new ReentrantLock();
    private FlurryRewardAPI flurryRewardAPI;
	
	/**
	 * Fired once, from the first surface creation, with the GL extensions string.
	 */
	public interface GameViewCB{
	    public abstract void OnGLReady(String glExtensions);
	}
	
	private GameViewCB					m_cb											=   null;

	
	/**
	 * Indexed by textureCompressionType minus one in getDataPackName.
	 */
	private static String[] dataPackSuffix = {"etc", "pvrtc", "atc", "dxt"};

    /**
     * Requests a client version 2 context so the engine gets OpenGL ES 2.0 instead of the EGL
     * default.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        /**
         * EGL attribute key for the requested client API version; paired with the value 2 in the
         * attribute list.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w("gameview", "creating OpenGL ES 2.0 context");
            // Draining earlier errors first makes the check after eglCreateContext report only
            // that call's failures.
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * eglGetError returns and clears one error per call, so looping until EGL_SUCCESS logs every
     * pending error.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("gameview", String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

	/**
	 * Lays out the text in an off-screen TextView, draws it onto an ARGB_8888 bitmap of the
	 * measured size and returns PNG bytes for the engine to use as an image.
	 */
	public byte [] GetImageFromText (String text , String typeface, int textSize, int textEffect, boolean textSingleLine, int width, int height, String textColor) {

		// A single space gives the view a line to measure, so the bitmap does not get a zero
		// width, which createBitmap rejects.
		if (text.equals("")) {

			text = " ";
		}
		
		TextView myTv = new TextView(mActivity);
		
		myTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Color.parseColor throws IllegalArgumentException if the string is not a colour it
		// understands, such as "#RRGGBB".
		myTv.setTextColor(Color.parseColor(textColor));
		myTv.setBackgroundColor(Color.TRANSPARENT);
		
		// Typeface
 		boolean createdTypeface = false;
		
		try {
			// Only assets named fonts/<typeface>.ttf are used; a missing file or an IOException
			// from the listing leaves the default font.
			createdTypeface = Arrays.asList(mActivity.getAssets().list("fonts")).contains(typeface + ".ttf");
		} catch (IOException e)	{
		}
		
		if (createdTypeface)  {
			Typeface typeface_asset = Typeface.createFromAsset(mActivity.getAssets(), "fonts/" + typeface + ".ttf");		
			Log.v("image text", "typeface created: " + typeface);
			myTv.setTypeface(typeface_asset, Typeface.NORMAL);
		} else {
			Log.v("image text", "typeface not created: " + typeface);
		}
		

		myTv.setText(text.subSequence(0, text.length()));
		
		myTv.setMaxWidth(width);
		
		
		if (textSingleLine == true) {

			myTv.setSingleLine();
			myTv.setEllipsize(TextUtils.TruncateAt.END);
			
		}

		// Plain ints used as MeasureSpecs have mode bits of zero, meaning UNSPECIFIED, so the size
		// comes from the text, capped by setMaxWidth; the measured size then replaces width and
		// height.
		myTv.measure(width, height);

		width = myTv.getMeasuredWidth();
		height = myTv.getMeasuredHeight();

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
				
		Canvas canvas = new Canvas(bitmap);

		myTv.layout(0, 0, width, height);

		myTv.draw(canvas);
		
		ByteArrayOutputStream baos = new  ByteArrayOutputStream();  
	
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		return baos.toByteArray();
	   
	}

	
	
	/**
	 * Implemented in the engine's native library; the lifecycle, init and render calls below hold
	 * mRendererLock around them.
	 */
	private native void nativeInit(String supportedPlatform, String dataFolder, String userFolder,
			int displayType, int texCompressionType, String glextensions, String uniqueID, String[] SupportedFeatures);
	private native void nativeContextLost();
    private native void nativeStandBy();
    private native void nativeUpdate();
	private native int  nativeOnPause();
	private native int  nativeOnResume();
	public native int  nativeOnDestroy();
    private native void nativeInitGL();
    public native int  nativeOnFocusChanged(boolean windowHasFocus);
    private native int nativeResize(int w, int h, int platformW, int platformH);
    private	native void nativeOnTouchEvent(int eventType, float x, float y, int pointerId);
    private	native void nativeClearTouchTracks();
    public native void nativeOnKeyEvent(int action, int keyCode, int charTyped);
    private native void nativeOnTextEdited(String str);
    public native void nativeOnRated(int rateScore);
    public native void nativeOnReward(long reward);
    public native void nativeOnRewardComplete();
    public native int nativeOnRetrieveScore(double[] scores);

    public native void nativeOnMoreGamesDataReceived();
    public native void nativeOnStart();
    public native void nativeOnStop();
    public native String nativeGetProfileName();
    public native void nativeOnPauseMusic();
    public native void nativeOnResumeMusic();
    public native int  nativeOnGlobalTimestamp(long timestamp);

    public native void nativeOnRestoreTransactionResponse(int state);
    public native void nativeOnPurchase(int state, String productIdentifier, int quantity, String payload);
    public native void nativeOnPurchaseError(String productIdentifier, String errText);    
    public native String nativeGetPurchaseNameById(String productIdentifier);

    public native void nativeOnFacebookActionCompleted(Bundle bundle);
    
    public native void nativeOnSponsorpayFeatures(int err, String [] featureIDS);
    public native void nativeOnSponsorpayCurrency(int err, String requestID, double amount, String currencyName);
    public native void nativeOnSponsorpayOffers(int err, String offersURL);
    
    public native void nativeOnSubmitAchievement(String AchievementId, boolean error);
    public native void nativeOnSubmitHighscore(int Score, String LeaderboardId, boolean error);
    
	
	///////////////////////////////
	public GameView(Context context,AttributeSet attrs) {
        // Context factory, config chooser and renderer must all be set before the surface is
        // created; the chooser asks for 8-bit RGBA, a 16-bit depth buffer and no stencil.
        super(context,attrs);
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 16, 0));
        setRenderer(new GameRenderer(this));
        setRenderMode(RENDERMODE_CONTINUOUSLY);

		// From API 11 the GL context may survive pause; if it is recreated anyway,
		// glSurfaceCreated queues a context-restored task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
			setPreserveEGLContextOnPause(true);
		}   	
    }

    /**
     * Stores the activity and callback every other method relies on.
     */
    void Init(final Test activity, GameViewCB cb)
	{
	    mActivity     = activity;
	    m_cb				=	cb;
	}
    

	
	/**
	 * Creates the user data folders, then runs nativeInit on a new thread so the caller is not
	 * blocked; a second call does nothing.
	 */
	public void StartNativeInit(){
		if(mNativeInitStarted.compareAndSet(false, true))
        {
            onStart();
            File savePathTmp = mActivity.getFilesDir();
            if (savePathTmp != null) {
                // Layout is <files dir>/<app_name>/user; mkdirs also creates the parent folder.
                final String     userDataDir          = savePathTmp.getPath() + "/" + mActivity.getResources().getString(R.string.app_name) + "/user";
                File dir = new File(userDataDir, "");
                dir.mkdirs();
                dir = new File(savePathTmp.getPath() + "/" + mActivity.getResources().getString(R.string.app_name), "");
                dir.mkdirs();

				final String[] supportedFeatures = SupportedFeaturesHelper.getSupportedFeatures();
				      
                Thread initThread = new Thread() {

                    @Override
                    public void run() {
                    	// Holding the renderer lock for the whole of nativeInit makes renderGame
                    	// and lifecycle forwards on other threads wait until the engine is set up.
                    	mRendererLock.lock();
                        nativeInit(AppData.GetPackFilesManager().GetSupportedLanguage(), AppData.GetPackFilesManager().GetDataFolder(), userDataDir, AppData.GetPackFilesManager().GetPlatformType(),
						 textureCompressionType, m_glExtensionsString, mActivity.GetUniqueId(), supportedFeatures);
                        mRendererLock.unlock();
                        // Set only after the lock is released, so any caller that sees the flag
                        // true can take the lock and use the engine.
                        mNativeInitEnded.set(true);
                    }

                };
                
                initThread.start();
            }
            else {
                // The started flag stays true here, so native init is never retried for this view.
                Log.e(LOG_TAG, "Can't getFilesDir(), maybe SD Card problem");
            }
        }
	}
	
	/**
	 * Callers must pair each Lock with one Unlock, on the same thread.
	 */
	public void Lock(){
		mRendererLock.lock();	
	}
	public void Unlock(){
		mRendererLock.unlock();
	}
	
	
	public boolean IsNativeInited(){
	    return mNativeInitEnded.get();
	}
	public void StopLogos(boolean loadingResources){
		mActivity.StopLogos(loadingResources);
	}
	public void SetProgressValue(double value){
		mActivity.SetProgressValue(value);
	}
	public void OpenEmailApp(){
		// Any Throwable from the activity is printed and swallowed, so native callers never see an
		// exception.
		try{
			mActivity.showNewsSubscriber();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void ShowBrowser(String url, int flags){
		try{
			mActivity.ShowBrowser(url, flags);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when the activity call throws.
	 */
	public boolean CopyToClipboard(String text){
		
		try{
			mActivity.CopyToClipboard(text);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	public void EnableInAppPurchases()
	 {
		 mActivity.EnableInAppPurchases();
	}
	
	 
	public boolean RequestPurchase(String productIdentifier)
    {
		Log.d("Purchase", "RequestPurchase:"+ productIdentifier);
		return mActivity.RequestPurchase(productIdentifier);
    }
	 
	 
	public boolean RestorePurchase()
    {
		Log.d("Purchase", "RestorePurchase:");
		return mActivity.RestorePurchase();
    }
	
	/**
	 * onStart, onStop, onPause, onResume and onFocusChanged follow the same pattern: forward only
	 * after native init has ended, and under the renderer lock.
	 */
	public void onStart(){
        if(false == mNativeInitEnded.get()){
            return;
        }
        mRendererLock.lock();
        nativeOnStart();
        mRendererLock.unlock();
	}

    public void onStop(){
        if(false == mNativeInitEnded.get()){
            return;
        }
        mRendererLock.lock();
        nativeOnStop();
        mRendererLock.unlock();
	}

	@Override
	public void onPause() {

		// The base class pauses the GL thread before the engine is told about the pause.
		super.onPause();

        if(false == mNativeInitEnded.get()){
            return;
        }
		mRendererLock.lock();
		nativeOnPause();
		mRendererLock.unlock();
	}
	@Override
	public void onResume() {
		
		super.onResume();
        // Cleared before the init check, so movie state resets even when the engine is not ready
        // yet.
        mPlayingMovie = false;

        if(false == mNativeInitEnded.get()){
            return;
        }
		mRendererLock.lock();
		nativeOnResume();
		mRendererLock.unlock();
	}
	public void onFocusChanged(boolean windowHasFocus){

        if(false == mNativeInitEnded.get()){
            return;
        }
		mRendererLock.lock();
		nativeOnFocusChanged(windowHasFocus);
		mRendererLock.unlock();
	}
	/**
	 * Codes 1 to 4 pick suffix index 0 to 3: type 2 turns "data" into "data_pvrtc". Zero, negative
	 * values and values of 5 or more return baseName unchanged.
	 */
	public String getDataPackName(String baseName)
	{
		if (textureCompressionType >  dataPackSuffix.length)
			return baseName;
		else if (textureCompressionType > 0)
		{
			return baseName + "_" + dataPackSuffix[textureCompressionType-1];
		}
		
		return baseName;
	}
	/**
	 * Must be called before StartNativeInit, because nativeInit receives the value only once.
	 */
	public void setTextureCompressionType(int TextureCompressionType)
	{
		textureCompressionType = TextureCompressionType;
	}
	
	/**
	 * Before GL is set up the activity is asked to show the game view so the surface gets created;
	 * after that, the loading screen starts directly.
	 */
	public void afterLogos(){
        if(false == mGLInited.get()){
            mActivity.requestShowGameView();
        }
        else{
            mActivity.launchLoadingScreen();
        }
	}
	public void initOpenGL(EGLConfig config){
        // Returns without setting mGLInited, so renderGame calls this again on every frame until
        // native init ends.
        if(false == mNativeInitEnded.get()){
            return;
        }
        mRendererLock.lock();
		Log.w(LOG_TAG, "EGL INIT");
        nativeInitGL();
        mGLInited.set(true);
        mRendererLock.unlock();
	}
	public void showGameLayout(){
		// Posted to the UI thread because it is called from the GL or engine threads, which may
		// not touch views.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActivity.showGameLayout();
			}
		});
	}
	/**
	 * Called for each frame. Until GL is set up it tries initOpenGL and then resizeGame with the
	 * stored size; the resize reaches native code only if the init succeeded, otherwise it stores
	 * the size again.
	 */
	public void renderGame() {
		if(false == mGLInited.get()){
			initOpenGL(mGLConfig);
			resizeGame(mWidth, mHeight);
		}else{
			mRendererLock.lock();
			// Runs at most one queued task per frame, before any pending text or the engine
			// update.
			ExecuteGlThreadTask();
            // mEditLock is taken inside the renderer lock here, and OnEditTextChanged takes only
            // mEditLock, so the two threads cannot lock in opposite orders.
            mEditLock.lock();
            if(mEditString != null){
                nativeOnTextEdited(mEditString);
                mEditString = null;
            }
            mEditLock.unlock();
			// Without window focus the engine gets nativeStandBy instead of a full update.
			if(!mActivity.hasWindowFocus()){
				nativeStandBy();
			}else{
				nativeUpdate();
			}
			mRendererLock.unlock();
		}
	}
	public void glSurfaceCreated(GL10 gl,EGLConfig config) {
		// Read only once; later surface creations reuse the first string.
		if (m_glExtensionsString == null) {
		    m_glExtensionsString = gl.glGetString(GL10.GL_EXTENSIONS);
		}

		// A surface created after GL init means a new context: the restore task goes to the head
		// of the queue so the next frame runs it before any other task.
		if(mGLInited.get() == true){
			AddGlThreadTask(GlThreadTasks.GTT_OnContextRestored, true);
            requestRender();
		}
		else {
		
		// On first creation the config is kept for initOpenGL and the callback is told GL is
		// ready.
		mGLConfig = config;
		m_cb.OnGLReady(m_glExtensionsString);
		}
	}
	/**
	 * Reached from ExecuteGlThreadTask on the GL thread while renderGame holds the renderer lock.
	 */
	public void onContextLost(){
		// New GL and sound contexts available
		nativeContextLost();
	}
	/**
	 * Before GL init the size is only stored for renderGame; afterwards it is sent with the
	 * platform resource size, so the engine gets both the surface size and the size its assets
	 * were made for.
	 */
	public void resizeGame(int w, int h){
		if(false == mGLInited.get()){
			mWidth = w;
			mHeight = h;
			return;
		}
        mRendererLock.lock();
		Log.w(LOG_TAG, "EGL RESIZE " + w + ":" + h);
        Point platformResourceSize = AppData.GetPackFilesManager().GetPlatformResourceSize();
        nativeResize(w, h, platformResourceSize.x, platformResourceSize.y);
        mRendererLock.unlock();
	}
	


	
	void AddGlThreadTask(GlThreadTasks task )
	{
		AddGlThreadTask(task, false);
	}
	
	/**
	 * The CopyOnWriteArrayList lets UI-thread producers add tasks while the GL thread reads them;
	 * toTheBegin makes the task the next one taken.
	 */
	void AddGlThreadTask(GlThreadTasks task, boolean toTheBegin )
	{
		Log.d(LOG_TAG, "qqq: AddGlThreadTask " + task);
		if(toTheBegin)
		{
			m_aGlThreadTasks.add(0, task);
		}else
		{
			m_aGlThreadTasks.add(task);
		}
	}
	
	/**
	 * Pops the head and then removes every other copy of the same task, so repeats collapse.
	 * Example: [PauseMusic, ResumeMusic, PauseMusic] returns PauseMusic and leaves [ResumeMusic];
	 * an empty queue returns GTT_NONE.
	 */
	GlThreadTasks GetGlThreadTask()
	{
		GlThreadTasks task = GlThreadTasks.GTT_NONE;
		if(m_aGlThreadTasks.isEmpty())
			return task;
		task = m_aGlThreadTasks.get(0);
		m_aGlThreadTasks.remove(0);
		Log.d(LOG_TAG, "qqq: GetGlThreadTask " + task);
		//delete all task of this type;
		while( true == m_aGlThreadTasks.remove(task))
		{
			//remove all task of this type
		}
		return task;
	}
	
	/**
	 * A restored context is handled by onContextLost, which calls nativeContextLost; GTT_NONE
	 * falls to the default and does nothing.
	 */
	void ExecuteGlThreadTask()
	{
		GlThreadTasks task = GetGlThreadTask();
		
		switch(task)
		{
			case GTT_PauseMusic:
			{
				nativeOnPauseMusic();
				break;
			}
			case GTT_ResumeMusic:
			{
				nativeOnResumeMusic();
				break;
			}
			case GTT_OnContextRestored:
			{
				onContextLost();
				break;
			}
			default:
			break;
		}
		
	}

	/**
	 * Key press event handler
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME is consumed without reaching the engine; BACK goes to native code, and every other
		// key goes to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			return true;
		case KeyEvent.KEYCODE_BACK:
			nativeOnKeyEvent(event.getAction(), event.getKeyCode(),
					event.getUnicodeChar());
			return true;
		default: {
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Key up event handler
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only BACK releases reach native code, matching onKeyDown; the action value tells the
		// engine it is a release.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			nativeOnKeyEvent(event.getAction(), event.getKeyCode(),
					event.getUnicodeChar());
			return true;
		default: {
		}
		}

		return super.onKeyUp(keyCode, event);
	}
	
	
	/**
	 * Maps actions to 0 for down, 1 for up and 2 for move; CANCEL is sent as an up, so the engine
	 * ends the touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Secondary pointers report the id of the pointer whose index the action bits give
		
		int action = 0;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
 
        case MotionEvent.ACTION_DOWN:   action = 0; break;
        case MotionEvent.ACTION_UP:   action = 1; break;
        case MotionEvent.ACTION_MOVE:   action = 2; break;
        case MotionEvent.ACTION_CANCEL:   action = 1; break;
        case MotionEvent.ACTION_POINTER_DOWN:   
        {
        	action = 0;
        	// Example: a second finger down gives action 0x0105; masking with 0xff00 and shifting
        	// by 8 gives index 1, whose coordinates and id are sent alone.
        	int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        	nativeOnTouchEvent( action, event.getX(actionIndex), event.getY(actionIndex), event.getPointerId(actionIndex));
        	return true;
        }
        case MotionEvent.ACTION_POINTER_UP:
            {
            	action = 1;
            	
            	int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            	nativeOnTouchEvent( action, event.getX(actionIndex), event.getY(actionIndex), event.getPointerId(actionIndex));
            	return true;
            }
        default:
            return false;
        }
	    
		// A move event carries every active pointer, so each one is reported with its own id.
		if(action == 2)
		{
			for (int i = 0; i < event.getPointerCount(); i++) {
				nativeOnTouchEvent( action, event.getX(i), event.getY(i), event.getPointerId(i) );
		    }
			return true;
		}else
		{
			// Primary down or up reports the pointer at index 0; after an up or cancel, all touch
			// tracks are cleared in the engine.
			nativeOnTouchEvent( action, event.getX(), event.getY(), event.getPointerId(0) );
			if(action == 1)
				nativeClearTouchTracks();
			return true;
		}
	}
	
	public void showEditText(){
		mActivity.showEditText();
	}

	public void hideEditText(){
		mActivity.hideEditText();
	}
	
	public boolean isGameViewShown(){
		return mActivity.isGameViewShown();
	}	
	
	public int getScreenDPI(){
		return mActivity.getResources().getDisplayMetrics().densityDpi;
	}
	
	/**
	 * Does nothing; no timestamp is requested or delivered.
	 */
	public void RequestGlobalTimestamp (String url){}
	
	public void ShowToRatingRequest(boolean showLatter){
		try{
			mActivity.showRateMyApp(showLatter);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
    public void GameFeedHide(){
		try{
			mActivity.GameFeedHide();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    public void GameFeedShow(){
		try{
			mActivity.GameFeedShow();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    /**
     * Skipped when IsAmazonVersion is true; indexes 0 and 1 both call EnableOpenFeint, and any
     * other index does nothing.
     */
    public void EnableGameCenterAPI(int apiIndex){
    	try{
    		if(mActivity.IsAmazonVersion() == true)
    			return;

    		switch(apiIndex){
				case 0: 	mActivity.EnableOpenFeint();
				break;
                case 1: 	mActivity.EnableOpenFeint();
                    break;
    		}
    	}
    	catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Only the IsAmazonVersion check runs here and in the two methods below; nothing is shown or
     * submitted.
     */
    public void ShowDashboard(int apiIndex, int scope){
    	try{
    		if(mActivity.IsAmazonVersion() == true)
    			return;
    	}
    	catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    
    public void SubmitAchievement(int apiIndex, String achievement){
    	try{
    		if(mActivity.IsAmazonVersion() == true)
    			return;
    	}
    	catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    
    public void SubmitHighscore(int apiIndex, int score, String leaderboard){
    	try{
    		if(mActivity.IsAmazonVersion() == true)
    			return;
    	}
    	catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    
 
    
    /**
     * Called from the UI side; the text is delivered on the next frame, and a newer call before
     * that replaces it.
     */
    public void OnEditTextChanged(String text){    
        mEditLock.lock();
        mEditString = text;
        mEditLock.unlock();
    }    
    
    public void ShowFlurryOffers(String flurryAdSpace){
		try{
			mActivity.ShowFlurryOffers(flurryAdSpace);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    	
    }
    
    public void EnableFlurryRewardAPI(){
    }
    
    /**
     * Passes this view to the activity with the request id; failures are printed and swallowed.
     */
    public void RequestFlurryRewards(long requestID){
		try{
			mActivity.RequestRewards(this, requestID);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    }
    
    public void InstallExternalApk(File outFilePath){
        mActivity.InstallExternalApk(mActivity, outFilePath);
    }

    public String GetPurchaseNameById(String productId)
    {
        return nativeGetPurchaseNameById(productId);
    }

    /**
     * Extracts the pack entry named purchaseId to <dataFolder>/<purchaseId>.apk and passes it to
     * the installer. It returns early if the pack is missing, cannot be opened or the entry cannot
     * be read whole. The file checks below only log; install is attempted either way.
     */
    public void UnpackAndInstallWallpaper(String purchaseId)
    {
        String internalFolder = AppData.GetPackFilesManager().GetDataFolder();
        AssetFileDescriptor dataWallpapers;
        try {
            dataWallpapers = AppData.GetPackFilesManager().GetAssetFileDescriptor("dataWallpapers.afgpack", null);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (dataWallpapers == null) {
            Log.e("GameView", "xxx: can not load wallpapers!");
            return;
        }
        ResFileReader resFileReader = null;
        try {
            resFileReader = new ResFileReader(dataWallpapers.createInputStream());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        File outFile = new File(internalFolder, purchaseId + ".apk");
        if (resFileReader.ExtructResource(purchaseId, outFile) != 0)
            return;
        resFileReader.Close();
        if (outFile.isFile() && outFile.canRead()) {
            Log.d("GameView", "xxx: outFile.isFile true");
        } else {
            Log.d("GameView", "xxx: outFile.isFile false");
        }

        if (outFile.canWrite()) {
            Log.d("GameView", "xxx: can write it!");
        } else {
            Log.e("GameView", "xxx: can not write it!!!!!!");
        }
        InstallExternalApk(outFile);
        // The extracted file is deleted only when the VM exits normally, not after the install
        // finishes.
        outFile.deleteOnExit();
    }
    
    /**
     * Returns 0 when the activity call throws; the features and unlock-wall methods below have no
     * catch, so their exceptions reach the caller.
     */
    public int Sposorpay_RequestRewards(String appidKey, String userId, String uid, String signature, String requestID){
    	Log.d("GameView", "Sposorpay_RequestRewards");
		try{
			
			return mActivity.SponsorPayCallRewarder(appidKey, userId, uid, signature, requestID);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
    	return 0;
    }
    
    public int Sposorpay_RequestCurrency(String appidKey, String userId, String requestID){
    	Log.d("GameView", "Sposorpay_RequestCurrency");
		try{
			
			return mActivity.SponsorPayGetCurrency(appidKey, userId, requestID);
		}
		catch(Throwable e)
		{
			Log.e("GameView", "Exception at mActivity.SponsorPayGetCurrency: " + e);
			e.printStackTrace();
		}
    	return 0;

    }
    public int Sposorpay_RequestFeatures(String appidKey, String userId, String requestID){
    	Log.d("GameView", "Sposorpay_RequestFeatures");

		return mActivity.SponsorPayRequestFeatureUnlockStatus(appidKey, userId, requestID);

    }
    
    public void Sposorpay_ShowSponsorPayFeatureUnlockWall(String appidKey, String userId, String featureId, String requestID, String bundleid, String signature){
    	Log.d("GameView", "Sposorpay_ShowSponsorPayFeatureUnlockWall");

		mActivity.ShowSponsorPayFeatureUnlockWall(appidKey, userId, featureId, requestID, bundleid, signature);

     }
    public void Sposorpay_ShowOfferwall(String appidKey, String userId, String signature, String requestID){
    	Log.d("GameView", "Sposorpay_ShowOfferwall");
		try{
			
			mActivity.ShowSponsorPayOfferwall(appidKey, userId, signature, requestID);
		}
		catch(Throwable e)
		{
			Log.e("GameView", "Exception at mActivity.ShowSponsorPayOfferwall: " + e);
			e.printStackTrace();
		}
    }
    //
    public int Twitter_Authenticate(String login, String psw){
    	return 0;
    }

    public int Twitter_SendMessage(String msg){
    	return 0;
    }
    public void Twitter_Logout(){
    }
    public boolean Twitter_IsAuthValid(){
    	return false;
    }
    
    public void HeyZapChekin (String options) {
    }
    
    public void StopMovie(){
    }
    
    /**
     * Passes the pack name, byte offset, size and volume as extras, plus the subtitles list, to
     * MoviePlayerActivity; the playing flag is raised at once and stays true until onResume.
     */
    public void PlayMovieFromPack(final String packName, final int offsetInPack, final int size, final ArrayList<MoviesSubtitleItem> subtitles, final float volume){
    	mPlayingMovie = true;
		Bundle b = new Bundle();
		b.putString("packName", packName);
		b.putInt("offset", offsetInPack);
		b.putInt("size", size);
		b.putFloat("volume", volume);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
		intent.setClassName(getContext(), MoviePlayerActivity.class.getName());
		intent.putExtras(b) ;
		intent.putParcelableArrayListExtra("subtitles", subtitles);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Started on the UI thread with no transition animation.
				getContext().startActivity(intent);
			}
		});
    }
    public boolean IsMoviePlaying(){
    	return mPlayingMovie;
    }
    
    public void RequestAarkiRewards(int delay){
    }
    
    
    public void RetrieveScore(int timeScope, int subScore, int requestId){
    }
    
    public FacebookSC GetFacebookSC(){        
        return mActivity.GetFacebookSC();
    }
    
    public long GetCurrentTimeMillis(){        
        return System.currentTimeMillis();
    }
    public void OpenSendMessageWindow(String msg, String body){
		
		try {
			mActivity.OpenSendMessageWindow(msg,body);
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    public void ShowAarkiOffers (int placement_id) {
    	
    }
    
    public void terminateGame() {
		mActivity.terminateGame();
    }
    
    public void startMoreGamesModule() {
        mActivity.startMoreGamesModule(LaunchEnum.HOT);
    }
    
    public void showInterstitial(String placement) {
		mActivity.showInterstitial(placement);
    }
    
    public void showInterstitial() {
		showInterstitial(null);
    }
    
    /**
     * The flag is stored first because showing the IME makes the system call onCheckIsTextEditor
     * and onCreateInputConnection, which read it.
     */
    public void ShowSoftKeyboard(boolean show) {
    	
    	m_keyboardShowed = show;
    	
    	InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    	
    	if (m_keyboardShowed == true) {
    		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly; hiding needs this
    		// view's window token.
    		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	} else {
    		imm.hideSoftInputFromWindow(getWindowToken(), 0);
    	}

    }
    /**
     * Sends the event name and value through AppsFlyerLib with the activity as context.
     */
    public void ReportToAppsFlyerAPI(String eventName, String eventValue) {
    	
        AppsFlyerLib.sendTrackingWithEvent(mActivity, "YOUR_APPSFLYER_DEV_KEY", eventName, eventValue);
        
    }
    

       /**
        * Work handed to the GL thread; GTT_NONE stands for an empty queue.
        */
       enum GlThreadTasks 
       {
    	   GTT_NONE,
    	   GTT_ResumeMusic,
    	   GTT_PauseMusic,
    	   GTT_OnContextRestored
       }
       
       /**
        * Filled by AddGlThreadTask and drained one task per frame by GetGlThreadTask.
        */
       List<GlThreadTasks> 				m_aGlThreadTasks			=	new CopyOnWriteArrayList<GameView.GlThreadTasks>();

        

    	@Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        	
        	// TYPE_NULL and a BaseInputConnection that is not a full editor make the IME send key
        	// events instead of composed text; the Done action and no extract UI keep the keyboard
        	// compact.
        	if (m_keyboardShowed == true) {
        
            outAttrs.actionLabel = "";
            outAttrs.hintText = "";
            outAttrs.initialCapsMode = 0;
            outAttrs.initialSelStart = -1;
            outAttrs.initialSelEnd = -1;
            outAttrs.label = "";
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            outAttrs.inputType = EditorInfo.TYPE_NULL;
            return new BaseInputConnection(this, false);
        	}
        	
        	// With no keyboard requested, no connection is offered, so the IME does not attach.
        	return null;
        }

    	@Override
    	public boolean onCheckIsTextEditor() {
    		
    		// Reports the view as a text editor only while the soft keyboard is requested, so the
    		// IME targets it then.
    		return m_keyboardShowed;
    	}
      
}
