/*
 * Connects the Heyzap ads SDK to native code. Two status listeners, one for interstitials and one
 * for rewarded videos, turn SDK callbacks into native* calls, and an incentive listener reports
 * reward amounts. The SDK starts only after startSession stores an id and update later receives a
 * non-null activity. update posts HeyzapAds.start and listener registration to the UI thread, and
 * sdkReady is set there. Until then every cache and has method returns false and every show method
 * does nothing. Shows are posted through DCCore.runOnUiThread with the core's current activity.
 */
package com.elritia.phoenix.ads;

import android.app.Activity;

import com.elritia.phoenix.DCCore;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import org.json.JSONObject;

//-------------------------------------------------------------------------------------------------
public class HeyZapProvider extends Provider {
  //-----------------------------------------------------------------------------------------------
  private HeyzapAds.OnStatusListener interstitialListener = new HeyzapAds.OnStatusListener() {
    // Audio start and finish callbacks are ignored for both ad types.
    @Override
    public final void onAudioFinished() {
    }
    
    @Override
    public final void onAudioStarted() {
    }
    
    @Override
    public final void onAvailable(String tag) {
      // The SDK's tag is passed through to native code unchanged in every callback.
      nativeCachedInterstitial(tag);
    }
    
    @Override
    public final void onClick(String tag) {
      nativeClickedInterstitial(tag);
    }
    
    @Override
    public final void onFailedToFetch(String tag) {
      nativeFailedLoadInterstitial(tag);
    }
    
    @Override
    public final void onFailedToShow(String tag) {
      // A failed show is reported as closed only, so native code sees a close on both the failed
      // and the normal path.
      nativeClosedInterstitial(tag);
    }
    
    @Override
    public final void onHide(String tag) {
      // A hidden ad is reported as dismissed and then closed, in that order.
      nativeDismissedInterstitial(tag);
      nativeClosedInterstitial(tag);
    }
    
    @Override
    public final void onShow(String tag) {
      nativeShowedInterstitial(tag);
    }

  };
  
  /**
   * Same callback mapping as interstitialListener, for rewarded videos. Rewards arrive separately
   * through incentiveListener.
   */
  private HeyzapAds.OnStatusListener rewardedVideoListener = new HeyzapAds.OnStatusListener() {
    @Override
    public final void onAudioFinished() {
    }
    
    @Override
    public final void onAudioStarted() {
    }
    
    @Override
    public final void onAvailable(String tag) {
      nativeCachedRewardedVideo(tag);
    }
    
    @Override
    public final void onClick(String tag) {
      nativeClickedRewardedVideo(tag);
    }
    
    @Override
    public final void onFailedToFetch(String tag) {
      nativeFailedLoadRewardedVideo(tag);
    }
    
    @Override
    public final void onFailedToShow(String tag) {
      nativeClosedRewardedVideo(tag);
    }
    
    @Override
    public final void onHide(String tag) {
      nativeDismissedRewardedVideo(tag);
      nativeClosedRewardedVideo(tag);
    }
    
    @Override
    public final void onShow(String tag) {
      nativeShowedRewardedVideo(tag);
    }
    
  };

  private HeyzapAds.OnIncentiveResultListener incentiveListener = new HeyzapAds.OnIncentiveResultListener() {
    @Override public final void onComplete(String tag) {
      // The reward is looked up by the ad's tag in the SDK's remote JSON data. With remote data
      // {"level_end": 50}, tag "level_end" gives 50. A missing key, or no remote data at all,
      // gives 0.
      JSONObject rewards = HeyzapAds.getRemoteData();
      int coins = 0;
      if (rewards != null)
        coins = rewards.optInt(tag, 0);
      nativeCompletedRewardedVideo(tag, coins);
    }
    
    // An incomplete view reports nothing to native code, so no reward is sent.
    @Override
    public final void onIncomplete(String tag) {
    }
    
  };
  
  /**
   * Ensures update posts the SDK start only once.
   */
  private boolean startRequested = false;
  /**
   * Stays null until startSession, and while it is null update starts nothing.
   */
  private String  sessionId = null;
  /**
   * Written on the UI thread inside the posted start runnable and read on whichever thread calls
   * the cache, has and show methods.
   */
  private volatile boolean sdkReady = false;
  
  //-----------------------------------------------------------------------------------------------
  public HeyZapProvider() {
    super();
    // Native code is initialised for both ad types before any SDK callback can reach the native
    // methods.
    nativeInitForInterstitial();
    nativeInitForRewardedVideo();
  }
  
  //-----------------------------------------------------------------------------------------------
  @Override
  public boolean backPressed() {
    // Never consumes the back press.
    return false;
  }
  
  //-----------------------------------------------------------------------------------------------
  public boolean cacheInterstitial() {
    // Returns true when a fetch was issued, not when an ad has loaded. The outcome arrives later
    // through onAvailable or onFailedToFetch.
    if (this.sdkReady && !hasInterstitialCached()) {
      InterstitialAd.fetch();
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------------------------
  public boolean cacheNamedInterstitial(String tag) {
    // Same as cacheInterstitial, but tracked per tag, so each tag is cached on its own.
    if (this.sdkReady && !hasNamedInterstitialCached(tag)) {
      InterstitialAd.fetch(tag);
      return true;
    }
    return false;
  }

  //-----------------------------------------------------------------------------------------------
  public boolean cacheNamedRewardedVideo(String tag) {
    if (this.sdkReady && !hasNamedRewardedVideoCached(tag)) {
      IncentivizedAd.fetch(tag);
      return true;
    }
    return false;
  }
  
  //-----------------------------------------------------------------------------------------------
  public boolean cacheRewardedVideo() {
    if (this.sdkReady && !hasRewardedVideoCached()) {
      IncentivizedAd.fetch();
      return true;
    }
    return false;
  }
  
  //-----------------------------------------------------------------------------------------------
  @Override
  public void destroy(Activity activity) {
  }

  //-----------------------------------------------------------------------------------------------
  public boolean hasInterstitialCached() {
    // Before the SDK has started, returns false without querying the SDK.
    return this.sdkReady ? InterstitialAd.isAvailable() : false;
  }
  
  //-----------------------------------------------------------------------------------------------
  public boolean hasNamedInterstitialCached(String tag) {
    return this.sdkReady ? InterstitialAd.isAvailable(tag) : false;
  }

  //-----------------------------------------------------------------------------------------------
  public boolean hasNamedRewardedVideoCached(String tag) {
    return this.sdkReady ? IncentivizedAd.isAvailable(tag) : false;
  }
  
  //-----------------------------------------------------------------------------------------------
  public boolean hasRewardedVideoCached() {
    return this.sdkReady ? IncentivizedAd.isAvailable() : false;
  }
  
  //-----------------------------------------------------------------------------------------------
  @Override
  public void pause(Activity activity) {
  }
  
  //-----------------------------------------------------------------------------------------------
  @Override
  public void resume(Activity activity) {
  }
  
  //-----------------------------------------------------------------------------------------------
  public void showInterstitial() {
    if (this.sdkReady) {
      // The activity is looked up when the runnable runs on the UI thread, not when
      // showInterstitial is called.
      DCCore.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          InterstitialAd.display(DCCore.getInstance().getActivity());
        }
      });
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  public void showNamedInterstitial(final String tag) {
    if (this.sdkReady) {
      DCCore.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          InterstitialAd.display(DCCore.getInstance().getActivity(), tag);
        }
      });
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  public void showNamedRewardedVideo(final String tag) {
    if (this.sdkReady) {
      DCCore.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          IncentivizedAd.display(DCCore.getInstance().getActivity(), tag);
        }      
      });
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  public void showRewardedVideo() {
    if (this.sdkReady) {
      DCCore.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          IncentivizedAd.display(DCCore.getInstance().getActivity());
        }    
      });
    }
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void start(Activity activity) {
  }

  //-----------------------------------------------------------------------------------------------
  public void startSession(String heyZapId) {
    // Only stores the id. The next update call starts the SDK, and an id set after the start has
    // no effect.
    this.sessionId = heyZapId;
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void stop(Activity activity) {
  }

  //-----------------------------------------------------------------------------------------------
  // Starts the SDK once, on the UI thread, when an activity and an id are available
  @Override
  public void update(final Activity activity) {
    // Needs an unstarted SDK, a non-null activity and an id from startSession. Otherwise update
    // does nothing and a later call can try again.
    if (!this.startRequested && activity != null && this.sessionId != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public final void run() {
          // The SDK is started before the listeners are registered.
          HeyzapAds.start(sessionId, activity, 1);
          InterstitialAd.setOnStatusListener(interstitialListener); 
          IncentivizedAd.setOnStatusListener(rewardedVideoListener);
          IncentivizedAd.setOnIncentiveResultListener(incentiveListener);
          // Set last, so cache and show calls reach the SDK only after the listeners are in place.
          sdkReady = true;
        }    
      });

      // Set at once on the calling thread, before the runnable has run. Another update therefore
      // posts nothing, even while sdkReady is still false.
      this.startRequested = true;
    }
  }
  
  //-----------------------------------------------------------------------------------------------
  // Native methods
  
  //-----------------------------------------------------------------------------------------------
  private native void nativeCachedInterstitial(String tag);
  /**
   * Implemented in native code through JNI. The listeners above call them on whichever thread the
   * SDK delivers its callbacks.
   */
  private native void nativeCachedRewardedVideo(String tag);
  private native void nativeClickedInterstitial(String tag);
  private native void nativeClickedRewardedVideo(String tag);
  private native void nativeClosedInterstitial(String tag);
  private native void nativeClosedRewardedVideo(String tag);
  private native void nativeCompletedRewardedVideo(String tag, int coins);
  private native void nativeDismissedInterstitial(String tag);
  private native void nativeDismissedRewardedVideo(String tag);
  private native void nativeFailedLoadInterstitial(String tag);
  private native void nativeFailedLoadRewardedVideo(String tag);
  private native void nativeInitForInterstitial();
  private native void nativeInitForRewardedVideo();
  private native void nativeShowedInterstitial(String tag);
  private native void nativeShowedRewardedVideo(String tag);
  private native void nativeStartRewardedVideo(String tag);
  
}
