/*
 * Holds descriptive and store data for one game entry behind plain getters and setters that store
 * and return the given reference without copying. Two nested enums turn case-insensitive text into
 * license and status values, logging a warning and falling back to UNDEF for unrecognised input.
 * Identity rests on apkId alone, so instances with equal apkIds act as the same key in sets and
 * maps whatever their other fields hold.
 */
package com.welberex.core.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseGameInfo implements ApplicationInfo 
{
    private String apkId;
    private String url;
    private String name;
    /**
     * Starts as an empty list, but setScreenshots can still replace it with null.
     */
    private List<String> screenshots = new ArrayList<String>();
    private Date created;
    private String version;
    private String shortDesciption;
    private String desciption;
    private String shareText;
    private Price cost;
    private String iconUrl;
	/**
	 * No initial value, so getTags returns null until setTags runs.
	 */
	private List<String> tags;
    
    /**
     * Also used as the log tag by the nested enums' parse warnings.
     */
    protected static final String TAG = "Class Game";
    
    /**
     * Version id used by Java serialization when instances of subclasses are serialized.
     */
    private static final long serialVersionUID = 4095978703256418041L;
    
    /**
     * Starts as UNDEF, whereas license has no default.
     */
    private GameStatus status = GameStatus.UNDEF;
    
    public String getApkId()
    {
        return apkId;
    }

    public void setApkId(String apkId) 
    {
        this.apkId = apkId;
    }

    public String getUrl() 
    {
        return url;
    }

    public void setUrl(String downloadUrl) 
    {
        this.url = downloadUrl;
    }

    public String getName() 
    {
        return name;
    }

    public void setName(String name) 
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version) 
    {
        this.version = version;
    }
    
    /**
     * getLicense returns null until setLicense runs, even though the enum has an UNDEF value.
     */
    private GameLicense license;

    public static enum GameLicense
    {
    	PAID, FREE, UNDEF;
    	/**
    	 * Case-insensitive, e.g. "Paid" gives PAID; any other text, empty included, logs a warning
    	 * and gives UNDEF. A null str throws NullPointerException because it is the receiver of
    	 * equalsIgnoreCase.
    	 */
    	public static GameLicense fromString(String str)
    	{
    		if (str.equalsIgnoreCase("paid"))
    			return PAID;
    		else if (str.equalsIgnoreCase("free"))
    			return FREE;
    		else
    		{
    			Log.w(TAG, "Game license is undefined");
				return UNDEF;
    		}
    	}
    }
    
    public GameLicense getLicense()
    {
        return license;
    }

    public void setLicense(GameLicense license) 
    {
        this.license = license;
    }

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}

	public List<String> getTags()
	{
		return tags;
	}

	public void setTags(List<String> tags) 
	{
		this.tags = tags;
	}

	public Date getCreated() 
	{
		return created;
	}

	public void setCreated(Date created) 
	{
		this.created = created;
	}

	public List<String> getScreenshots() 
	{
		return screenshots;
	}

	public void setScreenshots(List<String> screenshots) 
	{
		this.screenshots = screenshots;
	}

	public String getShareText()
	{
		return shareText;
	}

	public void setShareText(String shareText) 
	{
		this.shareText = shareText;
	}

	public String getShortDesciption()
	{
		return shortDesciption;
	}

	public void setShortDesciption(String shortDesciption)
	{
		this.shortDesciption = shortDesciption;
	}

	public String getDesciption() 
	{
		return desciption;
	}

	public void setDesciption(String desciption) 
	{
		this.desciption = desciption;
	}

	public Price getPrice() 
	{
		return cost;
	}

	public void setPrice(Price cost) 
	{
		this.cost = cost;
	}

	public GameStatus getStatus()
	{
		return status;
	}
	
	public void setStatus(GameStatus status)
	{
		this.status = status;
	}

			
	public static enum GameStatus 
	{	
		NOT_SENT,
		NEW,
		BILLED,
		FAILED,
		PENDING,
		INSTALLED,
		UNDEF,
		LOADING,
		NEW_UPDATE;
		
		/**
		 * Same rules as the license parser, e.g. "New_Update" gives NEW_UPDATE. The text "undef"
		 * has no branch of its own and reaches UNDEF only through the warning fallback. A null str
		 * throws NullPointerException.
		 */
		public static GameStatus fromString(String str)
    	{
    		if (str.equalsIgnoreCase("not_sent"))
    		{
    			return NOT_SENT;
    		}
    		else if (str.equalsIgnoreCase("new"))
			{
    			return NEW;
			}
    		else if (str.equalsIgnoreCase("billed"))
			{
    			return BILLED;
			}
    		else if (str.equalsIgnoreCase("failed"))
			{
    			return FAILED;
			}
    		else if (str.equalsIgnoreCase("pending"))
			{
    			return PENDING;
			}
    		else if (str.equalsIgnoreCase("installed"))
			{
    			return INSTALLED;
			}
    		else if (str.equalsIgnoreCase("loading"))
			{
    			return LOADING;
			}
    		else if (str.equalsIgnoreCase("new_update"))
			{
    			return NEW_UPDATE;
			}
    		else
    		{
    			Log.w(TAG, "game status is undefined");
				return UNDEF;
    		}
    	}
	}

    /**
     * Any subclass instance counts as equal when apkIds match; two null apkIds match. hashCode
     * throws for a null apkId.
     */
    public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else 
		if (obj instanceof BaseGameInfo)
		{
			// Only apkId is compared; name, version, status and all other fields have no effect on
			// equality.
			return apkId == null ? ((BaseGameInfo) obj).apkId == null : apkId.equals(((BaseGameInfo) obj).apkId);
		}
		else
			return false;
	}

    public int hashCode()
    {
    	// Matches equals for non-null ids: equal apkIds give equal hash codes.
    	return apkId.hashCode();
    }
}
