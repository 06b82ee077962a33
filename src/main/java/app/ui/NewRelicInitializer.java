/*
 * Starts the New Relic agent with crash reporting and logging, using the API key string resource.
 * An empty key leaves monitoring off.
 */
package app.ui;

import android.content.Context;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import app.resources.ResourceIds;
import app.util.DebugLog;

public class NewRelicInitializer {

   public static void init(Context context) {
      String newRelicToken = context.getString(ResourceIds.newRelicApiKey);
      if (!newRelicToken.isEmpty()) {
         // Returns early if the agent is already running, so repeated calls are harmless.
         if(NewRelic.isStarted()) return;
         DebugLog.logInfo(NewRelic.class, "initializing new relic");
         NewRelic.enableFeature(FeatureFlag.CrashReporting);
         NewRelic
             .withApplicationToken(newRelicToken)
             .withLoggingEnabled(true)
             .start(context);
      }
   }

}
