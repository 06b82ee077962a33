package app.ui;

import android.content.Context;

import task.Analytics;
import task.FeatureFlag;
import app.resources.ResourceIds;

public class NewRelicInitializer {

   /**
    * Does nothing when the token resource is empty or analytics already started, so repeated calls
    * are harmless.
    */
   public static void init(Context context) {
      String newRelicToken = context.getString(ResourceIds.newRelicApiKey);
      if (!newRelicToken.isEmpty()) {
         if(Analytics.isStarted()) return;
         DebugLog.logInfo(Analytics.class, "initializing new relic");
         // Crash reporting is enabled before start so it applies from the first session.
         Analytics.enableFeature(FeatureFlag.CrashReporting);
         Analytics
             .withApplicationToken(newRelicToken)
             .withLoggingEnabled(true)
             .start(context);
      }
   }

}
