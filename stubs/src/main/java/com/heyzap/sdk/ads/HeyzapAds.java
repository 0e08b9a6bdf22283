// Stand-in for the HeyZap ads SDK (com.heyzap.sdk.ads.HeyzapAds): the ad network is not
// rebuilt. It holds the SDK's start state and the account's remote data, which a test may set.
package com.heyzap.sdk.ads;

import android.app.Activity;

import org.json.JSONObject;

import java.util.Set;

//-------------------------------------------------------------------------------------------------
public class HeyzapAds {
  //-----------------------------------------------------------------------------------------------
  public interface OnStatusListener {
    void onAudioFinished();
    void onAudioStarted();
    void onAvailable(String tag);
    void onClick(String tag);
    void onFailedToFetch(String tag);
    void onFailedToShow(String tag);
    void onHide(String tag);
    void onShow(String tag);
  }

  public interface OnIncentiveResultListener {
    void onComplete(String tag);
    void onIncomplete(String tag);
  }

  // The tag of the ads that are fetched and displayed without a name.
  static final String DEFAULT_TAG = "default";

  // The remote data of the publisher's account, as the ad server would hand it over.
  public static JSONObject remoteData = null;

  private static String publisherId = null;

  //-----------------------------------------------------------------------------------------------
  // Starts a new session: no ad is available until it is fetched again.
  public static void start(String publisherId, Activity activity, int flags) {
    HeyzapAds.publisherId = publisherId;
    InterstitialAd.available.clear();
    IncentivizedAd.available.clear();
  }

  //-----------------------------------------------------------------------------------------------
  public static JSONObject getRemoteData() {
    return remoteData;
  }

  //-----------------------------------------------------------------------------------------------
  // A fetch succeeds once the SDK has started; the tag is then available until displayed.
  static void fetch(Set<String> available, OnStatusListener listener, String tag) {
    if (publisherId == null) {
      if (listener != null)
        listener.onFailedToFetch(tag);
      return;
    }
    available.add(tag);
    if (listener != null)
      listener.onAvailable(tag);
  }

  //-----------------------------------------------------------------------------------------------
  static boolean isAvailable(Set<String> available, String tag) {
    return publisherId != null && available.contains(tag);
  }

  //-----------------------------------------------------------------------------------------------
  // Shows and hides an available ad, completing it when it is incentivized; an ad that is not
  // available, or has no activity to show in, fails to show.
  static void display(Set<String> available, OnStatusListener listener,
      OnIncentiveResultListener incentiveListener, Activity activity, String tag) {
    if (publisherId == null || activity == null || available.remove(tag) == false) {
      if (listener != null)
        listener.onFailedToShow(tag);
      return;
    }
    if (listener != null)
      listener.onShow(tag);
    if (incentiveListener != null)
      incentiveListener.onComplete(tag);
    if (listener != null)
      listener.onHide(tag);
  }

}
