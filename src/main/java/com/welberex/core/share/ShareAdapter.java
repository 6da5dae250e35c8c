/*
 * ArrayAdapter for SocialNetwork rows. Each row is bound to the service name and icon of its list
 * entry. It also gets a click listener that starts that entry's stored intent on a new thread.
 */
package com.welberex.core.share;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.core.R;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends ArrayAdapter<SocialNetwork>
{
	private ArrayList<SocialNetwork> mList;
	
	private Context mContext;

	public ShareAdapter(Context context, int resource, int textViewResourceId, List<SocialNetwork> objects) 
	{
		super(context, resource, textViewResourceId, objects);
		
		// Precondition: objects must be an ArrayList or the cast throws ClassCastException; the
		// same list object is shared with the superclass.
		this.mList = (ArrayList<SocialNetwork>) objects;
		this.mContext = context;
	}		
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View row = super.getView( position, convertView, parent );
		// Set on every bind, because a recycled convertView still carries the listener for its
		// previous position.
		row.setOnClickListener(setServiceClickListener(position));
		
		((TextView)row.findViewById(R.id.share_service)).setText(mList.get(position).getServiceName());
		((ImageView)row.findViewById(R.id.share_img)).setImageDrawable(mList.get(position).getImg());
		
		
		return row;
	}

	
	/**
	 * position is captured as final, and the entry is looked up in mList only when the click
	 * happens.
	 */
	private View.OnClickListener setServiceClickListener(final int position)
	{		
        return new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v) 
			{				
				new Thread(new Runnable() 
				{							
					@Override
					public void run() 
					{						
						mContext.startActivity(mList.get(position).getService());	
					}						
				}).start();																
			}
		};
	}

}
