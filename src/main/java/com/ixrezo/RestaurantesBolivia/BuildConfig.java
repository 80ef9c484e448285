package com.ixrezo.RestaurantesBolivia;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
