/*
 * Keeps the "supported_features" string array in a static field and answers feature queries by
 * searching it for a fixed name. Init must run first: until it finds the resource, every is...()
 * method returns false. Each public query passes one feature name to IsFeaturesSupported.
 */
package com.welberex;

import android.content.Context;

public class SupportedFeaturesHelper {
	/**
	 * Stays null if Init never ran or found no resource; a later Init that finds no resource keeps
	 * the array from an earlier successful one.
	 */
	private static String[] mSupportedFeatures;
	
	public static void Init(Context context) {
    	int resId = context.getResources().getIdentifier("supported_features", "array", context.getPackageName());
    	
    	if (resId == 0) return;
    	
        mSupportedFeatures = context.getResources().getStringArray(resId);
	}
	
	/**
	 * Returns the stored array itself, or null before a successful Init.
	 */
	static String[] getSupportedFeatures() {
		return mSupportedFeatures;
	}
	
	public static boolean isApkExpansionsSupported() {
		return IsFeaturesSupported("apk_expansion_packs");
	}

	/**
	 * Also decides, inside ResValuesManager.getUrls, whether a single main.obb URL replaces the
	 * per-file URL list.
	 */
	public static boolean isOBBPacksSupported() {
		return IsFeaturesSupported("obb_packs");
	}
	
	public static boolean isAutorotateSupported() {
		return IsFeaturesSupported("support_autorotate");
	}
 
    public static boolean isResourcesUpdatable() {
        return IsFeaturesSupported("updatable_resources");
    }
    
    public static boolean isWelberexVersion() {
    	return IsFeaturesSupported("welberex_version");
    }
    
    public static boolean isAmazonVersion() {
    	return IsFeaturesSupported("amazon_version");
    }
    
    public static boolean isStrictModeEnabled(){
        return IsFeaturesSupported("enable_strict_mode");
    }
    
    public static boolean isFacebookEnabled(){
        return IsFeaturesSupported("enable_facebook");
    }

    public static boolean isChartBoostEnabled(){
        return IsFeaturesSupported("enable_chartboost");
    }

    public static boolean isKontagentEnabled(){
        return IsFeaturesSupported("enable_kontagent");
    }
    
    public static boolean isWelberexStatisticsEnabled() {
        return IsFeaturesSupported("enable_welberex_statistics");
    }
    
    public static boolean isWelberexPropertiesEnabled() {
        return IsFeaturesSupported("enable_welberex_properties");
    }
    
    public static boolean isGettingReferrerEnabled() {
        return IsFeaturesSupported("enable_getting_referrer");
    }
    
    public static boolean isCustomMoreGamesURL() {
        return IsFeaturesSupported("more_games_custom_url");
    }
    
    public static boolean isOpenFeintEnabled() {
        return IsFeaturesSupported("enable_openfeint");
    }
    
    public static boolean isPushWooshSupported() {
        return IsFeaturesSupported("enable_pushwoosh");
    }
    
    public static boolean isAppsFlyerSupported() {
        // Matches the entry "enable_apps_flayer" exactly apart from case, so the resource array
        // must use this spelling.
        return IsFeaturesSupported("enable_apps_flayer");
    }
    
    public static boolean isTapJoySupported() {
        return IsFeaturesSupported("enable_tap_joy");
    }
    
    public static boolean isLeadBoltSupported() {
        return IsFeaturesSupported("enable_leadbolt");
    }
    
    public static boolean isFlurryReportFromEngineDisabled() {
        return IsFeaturesSupported("disable_engine_flurry_report");
    }
 
    
    /**
     * Linear, case-insensitive scan: with features ["OBB_Packs"], a query for "obb_packs" returns
     * true, and a null array gives false without scanning.
     */
    private static boolean IsFeaturesSupported(String featureName) {
    	if (mSupportedFeatures == null) return false;
    	
        for (int i = 0; i < mSupportedFeatures.length; i++) {
            if (mSupportedFeatures[i].equalsIgnoreCase(featureName)) 
                return true;
        }
        
        return false;
    }
}
