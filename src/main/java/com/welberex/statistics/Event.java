/*
 * Serializable record of one statistics event: a name, a timestamp, a session id and string
 * parameters, plus an optional stored MD5 hash that identifies it. When no hash has been set,
 * getMd5Hash derives one from toString(), so two events with the same fields get the same hash.
 */
package com.welberex.statistics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable{
        
    private static final long serialVersionUID = -4203147168010325416L;

    private String name = "";
    
    private long timeStamp = 0;
    
    private Map<String, String> params = new HashMap<String, String>();
    
    private String sessionID = "";
    
    private String md5hash = "";
    
    public Event(String name, long timestamp, String sessionID, Map<String, String> params)
    {
        this.name = name;
        this.timeStamp = timestamp;
        this.sessionID = sessionID;
        // A null map leaves the empty default in place; a non-null map is stored as given, not
        // copied.
        if (params != null)
        {
            this.params = params;
        }
    }
    
    public String getName(){return name;}
    
    public Map<String,String> getParams(){
        if(params == null) {
            params = new HashMap<String, String>();
        }
        return params;
    }

    public long getTimeStamp(){return timeStamp;}

    @Override
    public String toString()
    {
        return new StringBuilder()
            .append(getName()).append(", ")
            .append(getTimeStamp()).append(", ")
            .append(getSessionID()).append(", ")
            .append(getParams().toString()).toString();
    }

    public String getSessionID()
    {
        return sessionID;
    }
    
    public String getMd5Hash() {
        // While unset, the hash is computed on every call from text such as "click, 1000, s1, {}";
        // a hash set through setMd5Hash takes precedence.
        if (md5hash.isEmpty()) {
            return TextUtils.getMD5(this.toString());
        } else {
            return md5hash;
        }
    }
    
    public void setMd5Hash(String md5hash) {
        this.md5hash  = md5hash;
    }
}
