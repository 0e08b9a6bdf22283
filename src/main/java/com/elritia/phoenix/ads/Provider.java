package com.elritia.phoenix.ads;

import android.app.Activity;

//-------------------------------------------------------------------------------------------------
// Base of the advertising providers that DMAdvertising registers by class name. It forwards the
// activity's lifecycle and the back press to each of them.
public abstract class Provider {
  //-----------------------------------------------------------------------------------------------
  // Returns true when the provider consumed the back press.
  public abstract boolean backPressed();

  public abstract void destroy(Activity activity);

  public abstract void pause(Activity activity);

  public abstract void resume(Activity activity);

  public abstract void start(Activity activity);

  public abstract void stop(Activity activity);

  // Called every frame from the GL thread.
  public abstract void update(Activity activity);

}
