/*
 * Finds and opens the game's data packs and picks which resolution and texture-compression variant
 * of them this device uses. SetUpAndCheckResolutions picks a resolution slot from the display size
 * and sets mResolution and mUrlResolution, and SetUpGLExtensionsString picks a texture name from
 * the GL extension list. The resolution then shapes the SD data folder path and decides which
 * download URLs still count as needed. GetAssetFileDescriptor searches the versioned SD data
 * folder, the name as a raw path, the updatable-resources folder, the expansion or OBB zip, and
 * finally the bundled assets under "Files". Init must run first because every other method reads
 * mContext, and SetUpAndCheckResolutions should run before GetDataFolder, which caches its path
 * with whatever mResolution holds at that moment.
 */
package com.welberex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;

import com.welberex.obb.OBBSupportHelper;
import com.welberex.obb.XAPKFile;
import com.welberex.obb.XAPKFileColl;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.pelrovia.zge.AssetsFileDescriptorData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PackFilesManager {

	private final static String LOG_TAG = "Pack Files Manager";
	
	/**
	 * Compression codes; 0 means no known extension was found, and both 0 and ETC_TEXTURE use the
	 * "uni" name.
	 */
	private final static int ETC_TEXTURE   = 1;
	private final static int PVRTC_TEXTURE = 2;
	private final static int ATC_TEXTURE   = 3;
	private final static int DXT_TEXTURE   = 4;

	/**
	 * Keys must match a whole space-separated token of the GL extension string exactly.
	 */
	private final static Map<String, Integer> textureCompressionTypes = new HashMap<String, Integer>();

	static
	{
		textureCompressionTypes.put("GL_OES_compressed_ETC1_RGB8_texture", ETC_TEXTURE);
		textureCompressionTypes.put("GL_IMG_texture_compression_pvrtc", PVRTC_TEXTURE);
		textureCompressionTypes.put("GL_AMD_compressed_ATC_texture", ATC_TEXTURE);
		textureCompressionTypes.put("GL_EXT_texture_compression_s3tc", DXT_TEXTURE);
	}

	/**
	 * Indexed by compression code minus one for codes above ETC, e.g. ATC (3) gives
	 * TEXTURE_NAME[2] = "atc".
	 */
	private static String[] TEXTURE_NAME = new String[] {"uni", "pvr", "atc", "dxt"};

	/**
	 * Opened lazily by InitExpansionFile and then reused for every later lookup.
	 */
	private ZipResourceFile mExpansionFile = null;

	private Context mContext = null;

    /**
     * Built on the first successful GetDataFolder call and never rebuilt, even if mResolution
     * changes later.
     */
    private String mDataFolder = null;

    private String mUpdatableResourcesDataFolder = null;
    
    private String mResolution = null;
    
    // this can differ from normal resolution
    // and uses to calc a pack url
    private String mUrlResolution = null;
    
    private String mTexturesName = null;
    
    private int mTexturesType = ETC_TEXTURE;
    
    /**
     * Index into mResolutions and mResSize, chosen by SetUpAndCheckResolutions.
     */
    private int mPlatformType = 0;
 
    /**
     * Configured display sizes as points, plus one trailing slot that receives an unlisted display
     * size.
     */
    private Point[] mResolutions = null;
    
    /**
     * Resource sizes parallel to mResolutions; the trailing slot copies the last configured entry.
     */
    private Point[] mResSize = null;
    
    private String mDisplayResolution = null;
    
    private XAPKFileColl m_xAPKS;
    
    /**
     * Filled by GetAssetFileDescriptorByName; entries are never removed or closed here.
     */
    private Map<String, AssetFileDescriptor> mAssetsFileDescriptors = new HashMap<String, AssetFileDescriptor>();
    
    /**
     * Null until GetAssetFileDescriptor first reaches the bundled-assets step; that first answer
     * is then reused for every subdir.
     */
    public Boolean mIsRawDataIncluded = null;

	/**
	 * Builds the main and patch expansion entries, each with its version from manifest metadata,
	 * else the app versionCode (0 if the lookup fails), and its size from metadata, else -1.
	 */
	static XAPKFile[] GetXApkFiles(Context  context) {
		int fileVersion;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
			fileVersion = pi.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to get PackageInfo");
			e.printStackTrace();
			fileVersion = 0;
		}

		Bundle bundle = Test.GetAppMetadata(context);
		if(bundle == null) {
			Log.e(LOG_TAG, "Failed to get PackageInfo: Metadata is null");
			// Without metadata every file takes the defaults below.
			bundle = new Bundle();
		}

		return new XAPKFile[] {
				new XAPKFile(true, bundle.getInt("EXPANSION_VERSION_CODE_MAIN", fileVersion), bundle.getInt("EXPANSION_SIZE_MAIN", -1)),
				new XAPKFile(false, bundle.getInt("EXPANSION_VERSION_CODE_PATCH", fileVersion), bundle.getInt("EXPANSION_SIZE_PATCH", -1))
			};
	}
	
	/**
	 * m_xAPKS exists only when expansions are supported; IsDataReady and InitExpansionFile read it
	 * only under that same condition.
	 */
	public void Init(Context context)
	{
		mContext = context;
		if(SupportedFeaturesHelper.isApkExpansionsSupported())
			m_xAPKS = new XAPKFileColl(PackFilesManager.GetXApkFiles(mContext));
	}

	public String GetResolution()
	{
		return mResolution;
	}

	// Return root data folder of the application on SD
	private String GetAppDataSDFolder() {
		// The package name is lowercased, so a package com.Foo.Bar maps to
		// .../android/data/com.foo.bar.
		return Environment.getExternalStorageDirectory().getPath() + "/android/data/" + mContext.getPackageName().toLowerCase();
	}

	// Return data folder on SD for resources that can be patched by patch pack
	public String GetDataSDFolderForUpdatableResources() {
		// Built once; the result always ends with "/", so callers append bare file names.
		if (mUpdatableResourcesDataFolder == null) {
			StringBuilder fullPath = new StringBuilder();
			fullPath.append(GetAppDataSDFolder()); // root path for application
			fullPath.append("/");
			fullPath.append("updatable_resources");
			fullPath.append("/");
			mUpdatableResourcesDataFolder = fullPath.toString();
		}

		return mUpdatableResourcesDataFolder;
	}

	public String GetTextureName()
	{
		return mTexturesName;
	}
	
	// return data folder for app
	public String GetDataFolder()
	{
		// calculated only once
		if(mDataFolder != null)
			return mDataFolder;
		
		Resources res = mContext.getResources();
		try
		{
			// The path includes the versionName, so each app version gets its own folder under the
			// app's data root.
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			
			StringBuilder fullPath = new StringBuilder();
			fullPath.append(GetAppDataSDFolder()); // root path for application
			fullPath.append("/");
			fullPath.append(pInfo.versionName); // package version
			fullPath.append("/");
			fullPath.append(res.getString(R.string.app_name));
			fullPath.append("/data/");
			fullPath.append(mResolution);
			fullPath.append("/");
			// Only set on success; if the package lookup fails, null is returned and the next call
			// tries again.
			mDataFolder = fullPath.toString();
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		return mDataFolder;
	}

	// create data directory for pack files on SD
	private void InitDataDirectory()
	{
		String sdCardPath = GetDataFolder();
		Log.w("Test", "sdcardpath : " + sdCardPath);
		File sdDir = new File(sdCardPath);
		// The mkdirs result is not used because it is also false when the directory already
		// exists, so existence is checked afterwards instead.
		sdDir.mkdirs();
		if(!sdDir.exists()) {
			Log.w("Test", "ERROR : Resources directory not created!");
		}
	}

	// create data directory for updatable resources
	// root path for application + "/updatable_resources/"
	private void InitDataDirectoryForUpdatableResources()
	{
		String sdCardPath = GetDataSDFolderForUpdatableResources();
		Log.w("Test", "sdcardpath for updatable resources: " + sdCardPath);
		File sdDir = new File(sdCardPath);
		sdDir.mkdirs();
	}

	// do validation for "1.0", "1.2", "1.21"
	// but none for "1.01.25", "1.01"
	// this protect us in how can be clear only *own* data folders
	// and can't clear other!
	private boolean ValidateVersionPair(String in)
	{
		// Accepts only canonical "a.b" integers, e.g. "1.2" passes; "1.01" parses to 1 and 1,
		// rebuilds as "1.1" and fails; "1.01.25" has three parts and fails.
		String parts[] = in.split("\\.");
		if (parts.length != 2)
			return false;
		try {
			int a = Integer.parseInt(parts[0]);
			int b = Integer.parseInt(parts[1]);
			return in.equals(a + "." + b);
		} catch (NumberFormatException e) {
			// "a.b" is no version pair.
			return false;
		}
	}

	private void DeleteDirectoryRecursive(File fileOrDirectory) {
		Log.v("engine", "Clearing directories" + fileOrDirectory.getAbsolutePath());

		// Children are removed first because File.delete only removes empty directories.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
			{
				DeleteDirectoryRecursive(child);
			}

		fileOrDirectory.delete();
	}

	public void CleanUpDataDirectory()
	{
		File mainDir = new File(GetAppDataSDFolder());
		if (mainDir.exists())
		{
			// Only direct children named as a version pair are deleted, so siblings such as
			// "updatable_resources" survive.
			for (File child : mainDir.listFiles())
			{
				if (ValidateVersionPair(child.getName()))
					DeleteDirectoryRecursive(child);
			}
		}
	}

	public void PrepareDataDirectory()
	{
		// Without expansions, packs are downloaded into the versioned folder, so it is created;
		// with expansions, old version folders are removed instead.
		if(!SupportedFeaturesHelper.isApkExpansionsSupported()) {
			InitDataDirectory();
		}
		else {
			// delete old versions folders
			CleanUpDataDirectory();
		}
		if(SupportedFeaturesHelper.isResourcesUpdatable()) {
			InitDataDirectoryForUpdatableResources();
		}
	}
	
	public boolean CheckIfNeedToDownloadAnyPackFile(String[] urlsToDownload)
	{
		boolean needFile = false;
		// Stops at the first URL that is still needed; an empty array returns false.
		for(int i = 0; i < urlsToDownload.length; ++i)
		{
			needFile = IsNeedFile(urlsToDownload[i]);
			if(needFile)
				break;
		}
		return needFile;
	}
	
	public String GetDestinationFileName(String resourceFilePath)
	{		
		// Plain concatenation onto the folder, which ends with "/", so the argument is a relative
		// name.
		return GetDataFolder() + resourceFilePath;
	}

	public String GetDestinationFilePathForUpdatableResources(String resourceFilePath)
	{		
		return GetDataSDFolderForUpdatableResources() + resourceFilePath;
	}
	
	public String GetFileNameWithoutExtension(String fileName)
	{
		// "a.b.afgpack" gives "a.b"; a leading dot (".x"), a trailing dot ("x.") or no dot gives
		// "".
		int dot = fileName.lastIndexOf('.');
        if ((dot > 0) && (dot <= fileName.length() - 2))
        {
        	return fileName.substring(0, dot);
        }
    
        return "";	
	}
	
    public final String GetFileExtension(String fileName)
    {
        // Text after the last dot, e.g. "a.b.afgpack" gives "afgpack"; "x." gives "" and no dot
        // gives "".
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0)
        {
        	return fileName.substring(dot + 1);
        }
    
        return "";
    }

    public String GetDataResolution()
    {
    	// The URL resolution, when SetUpAndCheckResolutions found one, wins over the display-slot
    	// resolution.
    	if(mUrlResolution == null)
    		return mResolution;
    	else
    		return mUrlResolution;
    }

    /**
     * @return name of the selected texture compression
     */
    public String GetTexturesName()
    {
    	return mTexturesName;
    }
    
    public void SetUpGLExtensionsString(String extensions)
    {
    	int texCompressionType = GetTextureCompressionType(extensions);
    	mTexturesType = texCompressionType;
    	
    	// Codes 0 and 1 both give "uni"; e.g. DXT (4) gives TEXTURE_NAME[3] = "dxt".
    	if (mTexturesType <= ETC_TEXTURE)
    		mTexturesName = TEXTURE_NAME[0];
    	else
    		mTexturesName = TEXTURE_NAME[mTexturesType - 1];
    	
    	Log.w("Test", "--------- setup textures for activity tcType:" + mTexturesType + " tcName:" + mTexturesName);
    	
    }
    
    public int GetTextureCompressionType(String extensions)
    {
		int result = 0;
		// Splits on single spaces; doubled spaces give empty tokens, which match nothing in the
		// map.
		String gl_extensions[] = extensions.split(" ");
		
		for (int i = 0; i < gl_extensions.length; ++i)
		{
			Log.w("GL", "................GL_EXTENSION: <" + gl_extensions[i] + ">");
			
			Integer type = textureCompressionTypes.get(gl_extensions[i]);
			if (type != null)
			{
				result = type.intValue();
				// An ETC match is only provisional: scanning continues, and the first PVRTC, ATC
				// or DXT match overrides it and ends the loop, e.g. "...ETC1_RGB8_texture ...s3tc"
				// gives 4.
				if (result > ETC_TEXTURE)
					break;
			}
		}
		
		Log.w("GL","................TEXTURE COMPRESSION: " + result);
		
		return result;
    }

    
    /*!
     * return true if need this
     * @param fileName full name of file
     * @return boolean True if file need to our platform else false always
     */
	public boolean IsNeedFile(String fileName)
	{
		// Any exception in the checks below is swallowed and the file is reported as not needed.
		try {
			String language = GetSupportedLanguage();
			
			// if url resolution is set
			if (mUrlResolution != null)
			{
				// Writes the URL resolution into mResolution for good, so GetResolution and a
				// not-yet-cached GetDataFolder see it afterwards.
				mResolution = mUrlResolution;
			}

			// Only URLs with this resolution as a path segment, e.g. ".../1024x768/x.afgpack" when
			// mResolution is "1024x768", or audio URLs are considered.
			if(fileName.contains("/" + mResolution + "/") || fileName.contains("dataAudio"))
			{
				// The URL's last path segment is looked for inside the SD data folder.
				String name = GetDestinationFileName(fileName.substring(fileName.lastIndexOf('/') + 1));
				File packFile = new File(name);
	
				if(!packFile.exists()) {
					
					String shortName = packFile.getName();
					String packFileNameWithoutExtension = GetFileNameWithoutExtension(shortName);
					// Only names with a second dot are language-checked; "localization.de.afgpack"
					// has the stem "localization.de", which must end with the current language,
					// otherwise the pack is skipped.
					if(packFileNameWithoutExtension.lastIndexOf(".") != -1)
					{
						String ext = GetFileExtension(shortName);
						// a pack for another language is not needed
						if(ext.compareToIgnoreCase("afgpack") == 0 && !packFileNameWithoutExtension.endsWith(language))
							return false;
					}
					
					Log.v("engine", "Need to download file " + name);
					return true;
				}
			}
		}
		catch(Exception e){
		}

		return false;
	}

	public String GetSupportedLanguage()
	{
		Configuration configuration = mContext.getResources().getConfiguration();
		Locale loc = configuration.locale;
		// A pt_BR locale first tries "ptbr", then "pt", and falls back to "en".
		String country=loc.getCountry().toLowerCase(loc);
		String lang=loc.getLanguage().toLowerCase(loc);
		
		if (IsLanguageSupported(lang+country))
			lang=lang+country;
		else if(IsLanguageSupported(lang)){}
		else
			lang="en";
		
		return lang;
	}
	
	
	public boolean IsLanguageSupported(String lang)
	{
		String languagePack;
		String lang_postfix = null;
		// Here a language counts as supported when "localization.<lang>.afgpack" opens through the
		// normal search; an IOException falls through to false.
		if(SupportedFeaturesHelper.isApkExpansionsSupported() || SupportedFeaturesHelper.isOBBPacksSupported())
		{
			languagePack="localization."+lang+".afgpack";
			try
			{
				AssetFileDescriptor pack = GetAssetFileDescriptor(languagePack, null);
				if (pack!=null) 
				{
					// Only its presence counts, so it is closed at once.
					pack.close();
					return true;
				}
				else
				{
					return false;
				}
			}
			catch(IOException ex)
			{
				
			}
		}
		else
		{
			// Otherwise English always counts, and any other language counts when a download URL
			// contains ".<lang>.afgpack".
			if (lang.compareToIgnoreCase("en") == 0)
				return true;
			
			String[] urlsToDownload = ResValuesManager.getUrls(mContext, this);

			try
			{
				lang_postfix = String.format(new Locale("EN"), ".%s.afgpack", lang);
			}
			catch (Throwable ex)
			{
				Log.e(LOG_TAG, ex.getMessage());
				ex.printStackTrace();
			}
			
			if (lang_postfix != null)
				for(int i = 0; i < urlsToDownload.length; ++i)
				{
					if (urlsToDownload[i].indexOf(lang_postfix) != -1)
					{
						return true;
					}
				}
		}
		return false;
	}
	
	public String GetActualLanguage()
	{
		Configuration configuration = mContext.getResources().getConfiguration();
		String lang = configuration.locale.getLanguage();

		// Unlike GetSupportedLanguage, this ignores the country and whether a pack exists; only an
		// empty language becomes "en".
		if (lang.length() > 0)
			return lang;
		else
			return "en";
	}
	
	public boolean IsDataReady()
	{
		boolean isRawDataIncludedInProject = false;
		try {
			// Raw data bundled under assets "Files" makes the data ready without any delivery or
			// download.
			isRawDataIncludedInProject = GameResourcesHasher.IsRawDataIncludedInProject(mContext.getAssets().list("Files"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(isRawDataIncludedInProject) {
			return true;
		}
		
		if(SupportedFeaturesHelper.isApkExpansionsSupported()) {
			if(!OBBSupportHelper.IsExpansionFilesDelivered(mContext, m_xAPKS.GetXApksArray()))
				return false;
		}
		else {
			String[] urlsToDownload = ResValuesManager.getUrls(mContext, this);
			// Without expansions, readiness means no download URL is still needed.
			return !CheckIfNeedToDownloadAnyPackFile(urlsToDownload);
		}
		
		return true;
	}
	
	private final ParcelFileDescriptor GetParcelFilDescriptor( File file, int mode) throws IOException
	{
		return ParcelFileDescriptor.open(file, mode);
	}
	
	private final void InitExpansionFile() throws IOException
	{
		// Opened once; when neither expansions nor OBB packs are supported, it stays null and this
		// check repeats on every call.
		if(mExpansionFile == null) {
			if(SupportedFeaturesHelper.isApkExpansionsSupported()) {								
				mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(mContext, m_xAPKS.GetXApk(true).mFileVersion, m_xAPKS.GetXApk(false).mFileVersion);
			}
			else if(SupportedFeaturesHelper.isOBBPacksSupported()) {
				// The OBB pack is expected as "main.obb" inside the SD data folder.
				String mainObbPath = GetDestinationFileName("main.obb");
				String[] expansionObbFileNames = new String[] { mainObbPath };
				mExpansionFile = APKExpansionSupport.getResourceZipFile(expansionObbFileNames);
			}
		}
	}
	
	/**
	 * Each file found on disk is wrapped whole, at offset 0 with the file's full length, and the
	 * first match in the search order wins.
	 */
	public final AssetFileDescriptor GetAssetFileDescriptor(String filename, String subdir) throws IOException {
		String folder = GetDestinationFileName(filename);
		Log.v("pack man", "folder " + folder);
		File sdFile = new File(folder);
		Log.v("pack man", "folder " + sdFile.exists() + "read " + sdFile.canRead());
		if(sdFile.exists() && sdFile.canRead()) {
			return new AssetFileDescriptor(GetParcelFilDescriptor(sdFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, sdFile.length());
		}
		// The name is next tried as a path in its own right.
		sdFile = new File(filename);
		Log.v("pack man", "folder " + sdFile.exists() + "read " + sdFile.canRead());
		if(sdFile.exists() && sdFile.canRead()) {
			return new AssetFileDescriptor(GetParcelFilDescriptor(sdFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, sdFile.length());
		}
		
		if(SupportedFeaturesHelper.isResourcesUpdatable()) {
			folder = GetDestinationFilePathForUpdatableResources(filename);
			sdFile = new File(folder);
			if(sdFile.exists() && sdFile.canRead()) {
				return new AssetFileDescriptor(GetParcelFilDescriptor(sdFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, sdFile.length());
			}
		}
		
		InitExpansionFile();
		
		if (mExpansionFile != null)
		{
			// A name missing from the zip gives null here, and the search goes on to the bundled
			// assets.
			AssetFileDescriptor res = mExpansionFile.getAssetFileDescriptor(filename);
			if (res != null)
			{
				return res;
			}
		}
				
		AssetFileDescriptor afd = null;
			
		String path;
		if(subdir !=  null)
			path = "Files/" + subdir;
		else
			path = "Files";

		// Evaluated once on the first call that gets this far; later calls with another subdir
		// reuse that answer.
		if(mIsRawDataIncluded == null)
			mIsRawDataIncluded = GameResourcesHasher.IsRawDataIncludedInProject(mContext.getAssets().list(path));
		if(mIsRawDataIncluded) {
			// openFd throws an IOException if the asset cannot be opened, and that propagates to
			// the caller.
			afd = mContext.getAssets().openFd(path + "/" + filename);
		}

		// Null when no raw data is bundled and no earlier source had the file.
		return afd;
	}
	
	public final AssetFileDescriptor GetAssetFileDescriptorByName(String filename, boolean logErrors) {
		// A cached descriptor is shared between callers, so callers must not close it;
		// GetAssetFileDescriptorForClose exists for that case.
		AssetFileDescriptor packFile = mAssetsFileDescriptors.get(filename);
		
		if (packFile != null)
			return packFile;
		
		try {
			
			packFile = GetAssetFileDescriptor(filename, null);
			
			// A null result is stored too, but it reads back as a miss, so the search is repeated
			// on the next call.
			mAssetsFileDescriptors.put(filename, packFile);
		} catch (IOException e) {
			if (logErrors) 
			{
				Log.w(LOG_TAG, "GetAssetFileDescriptor exception---------------------- " + filename);
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			// Logged whatever logErrors says, and null is returned.
			Log.e(LOG_TAG, "NullPointerException at GetAssetFileDescriptorByName " + filename + " : " + e.getMessage());
			e.printStackTrace();
		}
		
		return packFile;
	}
	
	/**
	 * Always looks up fresh and leaves the cache alone, since the caller closes what it gets.
	 */
	public final AssetFileDescriptor GetAssetFileDescriptorForClose(String filename) {
		AssetFileDescriptor packFile = null;
		try {
			packFile = GetAssetFileDescriptor(filename, null);
		} catch (IOException e) {
			Log.w("gameview", "GetAssetFileDescriptor exception---------------------- " + filename);
			e.printStackTrace();
		}
		return packFile;
	}
	
	public AssetsFileDescriptorData GetAssetsFileDescriptorData(String filename)
	{
		// Goes through the cache, so the returned FileDescriptor stays open while the cached
		// AssetFileDescriptor is not closed.
		AssetFileDescriptor fd = GetAssetFileDescriptorByName(filename, true);
		if(fd != null)
		{
			AssetsFileDescriptorData clsFd = new AssetsFileDescriptorData();
			clsFd.FD = fd.getFileDescriptor();
			clsFd.Offset = fd.getStartOffset();
			clsFd.Length = fd.getLength();
			return clsFd; 
		}
		return null;
	}
	
	boolean IsPlatformResourcesAvaible(int res[], int platformType)
	{
		for(int i=0; i < res.length; i++)
		{
			if(res[i] == platformType)
			{
				return true;
			}
		}
		
		return false;
	}

    String GetDisplayResolutionString()
    {
    	return mDisplayResolution;
    }
    
    public boolean SetUpAndCheckResolutions(final Activity act)
    {
    	// returns false if the display is too small for the resources
    	int[] finalResolutions = ResValuesManager.getResolutions(mContext);
    	int[] availableResolutions = ResValuesManager.getResourcesSize(mContext);
    	
    	// Arrays get one slot more than the configured pairs; e.g. 6 ints give 3 pairs and length
    	// 4, with slots 0..2 filled and platformResourcesAvaible = {0,1,2,0}.
    	int[] platformResourcesAvaible = new int[(finalResolutions.length / 2) + 1];
    	mResolutions = new Point[(finalResolutions.length / 2) + 1];
    	mResSize = new Point[(finalResolutions.length / 2) + 1];
    	for(int i=0; i<(finalResolutions.length / 2); ++i)
    	{
    		mResolutions[i] = new Point(finalResolutions[i * 2], finalResolutions[i * 2 + 1]);
    		// Reads resource sizes pairwise at the same indices, so getResourcesSize must supply
    		// at least as many values.
    		mResSize[i] = new Point(availableResolutions[i * 2], availableResolutions[i * 2 + 1]);
    		platformResourcesAvaible[i] = i;
    	}
    	
		Display display = act.getWindowManager().getDefaultDisplay();
		Integer w = display.getWidth();
		Integer h = display.getHeight();
		
		Integer maxSide = Math.max(w, h);
		Integer minSide = Math.min(w, h);
		
		// display is smaller than the smallest supported resolution
		if (maxSide < mResolutions[0].x) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(act);
	    	builder.setMessage(mContext.getString(R.string.wrong_resolution_message)).setCancelable(false)
	    	       .setPositiveButton(mContext.getString(R.string.wrong_resolution_button), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	   act.finish();
	    	           }
	    	       });
	    	    AlertDialog alert = builder.create();
	    	    alert.show();
	    	    return false;
		}
		else
		{
			// In portrait the short side comes first, otherwise the long side does; e.g. a
			// 1280x800 display in portrait gives "800x1280".
			if (act.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				w = minSide;
				h = maxSide;
			}
			else {
				w = maxSide;
				h = minSide;
			}
		}
		
		mDisplayResolution = w.toString() + "x" + h.toString();
		
		mPlatformType = -1;
		// Exact matches are sought only among the configured slots; the trailing slot is skipped.
		for(int i = 0; i < mResolutions.length - 1; i++) {
			if(w == mResolutions[i].x && h == mResolutions[i].y)
			{
				mPlatformType = i;
				break;
			}
		}
		
		// current platform does not exist
		if(mPlatformType == -1)
		{
			// An unlisted size is stored in the trailing slot, with the resource size of the last
			// configured slot.
			mPlatformType = mResolutions.length - 1;
			mResolutions[mPlatformType] = new Point(w, h);
			mResSize[mPlatformType] = new Point(mResSize[mPlatformType - 1].x, mResSize[mPlatformType - 1].y);
		}
		
		if (platformResourcesAvaible.length != 0)
		{
			// Walks down to the nearest index listed in platformResourcesAvaible; with 3 pairs,
			// the trailing slot 3 is absent from {0,1,2,0}, so an unlisted display ends up on slot
			// 2.
			for(int i = mPlatformType; i >= 0; --i)
			{
				if(IsPlatformResourcesAvaible(platformResourcesAvaible, i))
				{
					mPlatformType = i;
					break;
				}
			}
		}
		else
		{
			mPlatformType = 0;
		}

		String urlsResArray[] = ResValuesManager.getUrlsResolutions(mContext);
		if (urlsResArray != null)
		{
			// if count of resolutions great than count of url
			if (mPlatformType < urlsResArray.length)
			mUrlResolution = urlsResArray[mPlatformType];
			else
			mUrlResolution = urlsResArray[urlsResArray.length-1];
		}
		
		mResolution = mResolutions[mPlatformType].x + "x" + mResolutions[mPlatformType].y;
		Log.w("PackFilesManager", "Platform type=" + mPlatformType + " width=" + mResolutions[mPlatformType].x + " height=" + mResolutions[mPlatformType].y);
		return true;
    }
    
    public int GetTexturesType()
    {
    	return mTexturesType;
    }
    
    public int GetPlatformType()
    {
    	return mPlatformType;
    }
    
    Point GetPlatformResourceSize()
    {
    	// Valid only after SetUpAndCheckResolutions has set mResSize and mPlatformType.
    	return mResSize[mPlatformType];
    }
}
