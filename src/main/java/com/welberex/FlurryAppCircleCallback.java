/*
 * Holds only the offers place string passed to its constructor.
 */
package com.welberex;

public class FlurryAppCircleCallback
{
    String mOffersPlace;

    FlurryAppCircleCallback(String offersPlace)
    {
        mOffersPlace = offersPlace;
    }
}
