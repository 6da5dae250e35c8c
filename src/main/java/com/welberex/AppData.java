/*
 * Holds one PackFilesManager for the whole process. Init must run first, because
 * GetPackFilesManager returns null until then.
 */
package com.welberex;

import android.content.Context;

public class AppData {

    private static PackFilesManager mPackFilesManager;
    
    public static void Init(Context context){
    	mPackFilesManager = new PackFilesManager();
    	mPackFilesManager.Init(context);
    	
    }
    
    
    public static PackFilesManager GetPackFilesManager(){
    	return mPackFilesManager;
    }
    
    
}
