/*
 * Does all its work in the constructor. It loads package-name prefixes from the share_services
 * resource and queries activities that accept ACTION_SEND with text/plain. It keeps one
 * SocialNetwork per prefix-matching activity, then appends the services returned by EmailShare.
 * The collected list backs a ShareAdapter inside the inflated share layout, and the dialog is
 * built once at the end. share() therefore only chooses between showing that prepared dialog and
 * the sorryShare toast.
 */
package com.welberex.core.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welberex.core.R;
import com.welberex.core.share.email.EmailShare;

import java.util.ArrayList;
import java.util.List;

/**
 * Share dialog listing installed apps that can send plain text and whose
 * package matches one of the configured share services, plus e-mail services.
 * If none are available, a toast is shown instead of the dialog.
 */

public class Share 
{
	/**
	 * Handed to the adapter by reference, so its order is the row order in the dialog: prefix
	 * matches grouped by resource order, then e-mail entries.
	 */
	private ArrayList<SocialNetwork> mAvailableServices = new ArrayList<SocialNetwork>();
	
	private ShareAdapter mAdapter;
	
	private Activity mContext;	
	
	private AlertDialog alertDialog;
	
	private String mMessage;
	
	public Share(Activity context, String message)
	{
		this.mContext = context;	
		
		this.mMessage = message;
				
		// Must be loaded before prepareShareApps, which reads it; the field is static, so each new
		// Share overwrites it for all instances.
		shareApps = this.mContext.getResources().getStringArray(R.array.share_services);
		
		prepareShareApps();
		
		LayoutInflater li = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.share, (ViewGroup) this.mContext.findViewById(R.id.share_layout));

		ListView listView = (ListView) view.findViewById(R.id.share_list);
		Button button = (Button)view.findViewById(R.id.share_cancel_btn);
		
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Reads the field when clicked; by then the constructor has assigned it further
				// down.
				alertDialog.dismiss();
			}
		});
		
		mAdapter = new ShareAdapter(this.mContext, R.layout.share_item, R.id.share_service, mAvailableServices);
		
		listView.setAdapter(mAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);			
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);	   
	   	builder.setView(view);
	   	builder.setInverseBackgroundForced(true);
        
        alertDialog = builder.create();		    
    }
	
	public void share()
	{
		if(mAvailableServices.size() > 0) 
    	{    
    		alertDialog.show();    		
    	}
    	else
    	{
    		Toast.makeText(mContext, mContext.getResources().getString(R.string.sorryShare), Toast.LENGTH_LONG).show();
    	}
	}
	
	private static String[] shareApps;
	
	private void prepareShareApps()
	{		
		ApplicationInfo app=null;			
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				
		Drawable icon;
		String name;				
		
		// The outer loop runs over prefixes, so results are ordered by prefix first, and an
		// activity matching two prefixes is added twice.
		for(int j=0; j<shareApps.length; j++)
		{		
			for (ResolveInfo ri : appList) 
			{
				String packageName = ri.activityInfo.packageName;
				
				try 
				{
					app = pm.getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) 
				{				
					e.printStackTrace();
				}
				name = (String) (app != null ? pm.getApplicationLabel(app) : "(unknown)");						
				icon = pm.getApplicationIcon(app);
				
				// A prefix test, so a prefix "a.b" matches both package "a.b.c" and package
				// "a.bc".
				if(packageName != null && packageName.startsWith(shareApps[j]))
				{
					intent.setPackage(packageName);
					intent.putExtra(Intent.EXTRA_TEXT, mMessage);
					// A copy of the intent is stored, so each entry keeps the package set just
					// above even though the same template intent is reused for later matches.
					mAvailableServices.add(new SocialNetwork(new Intent(intent), icon, name, mMessage));															
				}
			}				
		}
		
		// E-mail entries always come after every prefix match.
		mAvailableServices.addAll(new EmailShare(mContext, mMessage).getEmailServices());
	}	
}
