// Stand-in for the HeyZap ads SDK's rewarded videos (com.heyzap.sdk.ads.IncentivizedAd): see
// HeyzapAds for what fetch and display do; a displayed video is always watched to the end.
package com.heyzap.sdk.ads;

import android.app.Activity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

//-------------------------------------------------------------------------------------------------
public class IncentivizedAd {
  //-----------------------------------------------------------------------------------------------
  static final Set<String> available = Collections.synchronizedSet(new HashSet<String>());
  private static HeyzapAds.OnStatusListener statusListener = null;
  private static HeyzapAds.OnIncentiveResultListener incentiveListener = null;

  //-----------------------------------------------------------------------------------------------
  public static void display(Activity activity) {
    display(activity, HeyzapAds.DEFAULT_TAG);
  }

  public static void display(Activity activity, String tag) {
    // Listeners fire before this returns, onShow, onComplete, then onHide, unlike the Heyzap SDK,
    // where they follow the ad on screen and a skipped video reports onIncomplete.
    HeyzapAds.display(available, statusListener, incentiveListener, activity, tag);
  }

  //-----------------------------------------------------------------------------------------------
  public static void fetch() {
    fetch(HeyzapAds.DEFAULT_TAG);
  }

  public static void fetch(String tag) {
    HeyzapAds.fetch(available, statusListener, tag);
  }

  //-----------------------------------------------------------------------------------------------
  public static boolean isAvailable() {
    return isAvailable(HeyzapAds.DEFAULT_TAG);
  }

  public static boolean isAvailable(String tag) {
    return HeyzapAds.isAvailable(available, tag);
  }

  //-----------------------------------------------------------------------------------------------
  public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
    incentiveListener = listener;
  }

  public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
    statusListener = listener;
  }

}
