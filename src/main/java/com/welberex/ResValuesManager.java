/*
 * Looks up app configuration values from resources by name at runtime through getIdentifier, so
 * the entries are found by string rather than by generated ids. Most getters return null when the
 * id resolves to 0; getUrls builds download URLs from a prefix string, the pack manager's
 * resolution and texture name, and a list of file names, caching the result in a static field.
 */
package com.welberex;

import android.content.Context;
import android.util.Log;

public class ResValuesManager {

    public static String getAppName(Context context) {
        int resourseId = context.getResources().getIdentifier(
            "app_name",
    		"string", 
    		context.getPackageName());
        
        if (resourseId == 0) {
            return null;
        }
        
        return context.getResources().getString(resourseId);
    }
    
    public static int[] getResolutions(Context context) {
    	int resourseId = context.getResources().getIdentifier(
    			"resolutions", 
    			"array", 
    			context.getPackageName());
    	
    	if (resourseId == 0) {
    		return null;
    	}
    	
    	return context.getResources().getIntArray(resourseId);
    }
      
    /**
     * Filled on the first getUrls call and returned unchanged afterwards, so later calls ignore
     * their context and packFilesMngr arguments.
     */
    private static String[] mUrls;  
    public static String[] getUrls(Context context, PackFilesManager packFilesMngr) {
        if (mUrls != null) {
            return mUrls;
        }
    	int urlsResourceId = context.getResources().getIdentifier(
    			"urls", 
    			"array", 
    			(context.getPackageName()));
    	int urlsPrefResourceId = context.getResources().getIdentifier(
    		"urlsPrefix", 
    		"string", 
    		(context.getPackageName()));
    	// With prefix "P", resolution "R" and textures "T", urlPrefix is "P/R/T/".
    	String urlPrefix = context.getResources().getString(urlsPrefResourceId) + "/" + 
    			packFilesMngr.GetDataResolution() + "/" + 
    			packFilesMngr.GetTexturesName() + "/";
    	// When OBB packs are enabled the list holds only urlPrefix + "main.obb" and the "urls"
    	// array is not read.
    	if (SupportedFeaturesHelper.isOBBPacksSupported()) {
    		mUrls = new String[1];
        	mUrls[0] = urlPrefix + "main.obb";
    	} else {
        	
            mUrls = new String[context.getResources().getStringArray(urlsResourceId).length];
            String[] names = context.getResources().getStringArray(urlsResourceId);
            for(int i = 0; i<names.length; i++) {
                // The audio pack, matched case-insensitively, skips the resolution and texture
                // folders, so it becomes "P/dataAudio.afgpack" while any other name n becomes
                // "P/R/T/n".
                if (names[i].equalsIgnoreCase("dataAudio.afgpack")) {
                    mUrls[i] = context.getResources().getString(urlsPrefResourceId) + "/" + names[i];
                    Log.d("URLS", mUrls[i]);
                } else {
                    mUrls[i] = urlPrefix + names[i];
                    Log.d("URLS", mUrls[i]);
                }
            }
        }
    	
    	return mUrls;
    }
    
    public static int[] getResourcesSize(Context context){
        int resourseId = context.getResources().getIdentifier("resourcesSize", "array", (context.getPackageName()));
        if (resourseId == 0) {
            return null;
        }
        
        return context.getResources().getIntArray(resourseId);
    }
    
    public static String[] getUrlsResolutions(Context context){
        int resourseId = context.getResources().getIdentifier("urlsResolutions", "array", (context.getPackageName()));
        if (resourseId == 0) {
            return null;
        }
        return context.getResources().getStringArray(resourseId);
    }
    
    /**
     * A null or empty resource value is returned as "", so callers get a non-null string whenever
     * the lookup succeeds.
     */
    public static String getStringValue(Context context, String name){
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        String s = context.getResources().getString(resId);
        if(s == null || s.length() == 0)
            return "";
        return s;        
    }
    
    public static String getRemoteUpdatableResourcesFolder(Context context){
        return getStringValue(context, "updatableResourcesPathPrefix");
    }
    
    public static String getWelberexServicesPath(Context context){
    	return getStringValue(context, "welberexServicesHttp");    	
    }
    
    public static String getWelberexServicesProtocolVersion(Context context) {
    	return getStringValue(context, "welberexServicesProtocolVersion");
    	
    }

    public static String getProfileStorePath(Context context) {
    	return getStringValue(context, "profileStoreHttp");    	
    }
    
    /**
     * Returns the setting as text rather than a boolean; an empty value comes back as "" through
     * getStringValue.
     */
    public static String useLocalDownloadableResources(Context context) {
    	return getStringValue(context, "useLocalDownloadableResources");
    	
    }
}
