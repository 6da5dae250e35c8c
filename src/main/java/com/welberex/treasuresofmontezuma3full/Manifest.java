/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.welberex.treasuresofmontezuma3full;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.welberex.treasuresofmontezuma3full.permission.C2D_MESSAGE";
  }
}
