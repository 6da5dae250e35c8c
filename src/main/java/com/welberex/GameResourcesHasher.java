/*
 * Returns true if any name in the array starts with "data". A null array, or a null element met
 * before any match, throws inside the try and yields false.
 */
package com.welberex;

public class GameResourcesHasher
{
    static public Boolean IsRawDataIncludedInProject(String[] rawData)
    {
        try
        {
            for(String s:rawData)
            {
                if(s.startsWith("data"))
                    return true;
            }
        }
        catch (Exception ex)
        {
            return false;
        }
        return false;
    }
}
