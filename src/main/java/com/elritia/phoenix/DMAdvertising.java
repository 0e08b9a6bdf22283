/*
 * Keeps a list of ad providers and passes each activity lifecycle call (start, resume, pause,
 * stop, destroy, update) to every provider in registration order. The constructor loads providers
 * by class name through reflection, and duplicates are skipped. A back press is offered to the
 * providers in turn until one claims it, and a tracking-limited flag is kept for callers.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Log;

import com.elritia.phoenix.ads.Provider;

import java.util.ArrayList;
import java.util.List;

public class DMAdvertising
{
    private List<Provider> providers = null;
    private boolean trackLimited = false;
    
    
    public DMAdvertising()
    {
        providers = new ArrayList<Provider>();
        
        /* Providers missing from the APK fail to register and are logged. */
        registerProvider("com.elritia.phoenix.ads.AdColonyProvider");
        registerProvider("com.elritia.phoenix.ads.AdXProvider");
        registerProvider("com.elritia.phoenix.ads.AmazonProvider");
        registerProvider("com.elritia.phoenix.ads.ChartboostProvider");
        registerProvider("com.elritia.phoenix.ads.FlurryProvider");
        registerProvider("com.elritia.phoenix.ads.HeyZapProvider");
        registerProvider("com.elritia.phoenix.ads.UnityProvider");
        registerProvider("com.elritia.phoenix.ads.VungleProvider");
    }
    
    
    /**
     * Stops at the first provider that returns true, so later providers never see the press; with
     * no providers it returns false.
     */
    public boolean backPressed()
    {
        boolean handled = false;
        
        for (Provider p: providers)
        {
            if (p.backPressed())
            {
                handled = true;
                break;
            }
        }
        
        return handled;
    }

    /**
     * Drops every registered provider, so none is driven any more. The list is replaced, not
     * cleared, since a loop on the GL thread may be walking it.
     */
    public void disableAdvertising()
    {
        providers = new ArrayList<Provider>();
    }

    public void destroy(Activity activity)
    {
        for (Provider p: providers)
        {
            p.destroy(activity);
        }
    }
    
    /**
     * True once the user limited ad tracking or no advertising ID could be had.
     */
    public boolean isTrackLimited()
    {
        return trackLimited;
    }

    public void pause(Activity activity)
    {
        for (Provider p: providers)
        {
            p.pause(activity);
        }
    }
    
    /**
     * Duplicates are detected with contains, that is by the provider's equals, and are ignored.
     */
    public void registerProvider(Provider provider)
    {
        if (providers.contains(provider) == false)
        {
            providers.add(provider);
        }
    }
    
    /**
     * The named class needs a public no-argument constructor and must be a Provider. A missing
     * class, a failing constructor or a failed cast is caught, logged and skipped.
     */
    public void registerProvider(String className)
    {
        try
        {
            registerProvider((Provider)Class.forName(className).getConstructor().newInstance());
        }
        catch (Exception ex)
        {
            Log.e("Phoenix", "Failed to register advertising provider'" + className + "'. (" + ex.getMessage() + ")");
            ex.printStackTrace();
        }
    }
    
    public void resume(Activity activity)
    {
        for (Provider p: providers)
        {
            p.resume(activity);
        }
    }
    
    /**
     * The flag only goes one way; nothing here clears it once it is set.
     */
    public void setTrackLimited()
    {
        trackLimited = true;
    }

    public void start(Activity activity)
    {
        for (Provider p: providers)
        {
            p.start(activity);
        }
    }

    public void stop(Activity activity)
    {
        for (Provider p: providers)
        {
            p.stop(activity);
        }
    }
    
    public void update(Activity activity)
    {
        for (Provider p: providers)
        {
            p.update(activity);
        }
    }
}
