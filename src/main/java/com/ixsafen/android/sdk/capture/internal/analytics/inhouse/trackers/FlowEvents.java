/*
 * Groups three analytics events marking a flow's start, completion and exit. Each event is a
 * singleton subclass of AnalyticsEvent that carries its own Event constant and a one-entry
 * property map. That map sets the event type to FLOW, so all three events share the same type tag
 * and differ only in which event they name.
 */
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.trackers;

import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsEvent;
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.Event;
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.EventType;
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.PropertyKey;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

public final class FlowEvents {
  public static final class FlowStarted extends AnalyticsEvent {
    /**
     * The constructor is private, so this eager static instance is the only FlowStarted that can
     * exist. Callers pass INSTANCE rather than building new objects.
     */
    public static final FlowStarted INSTANCE = new FlowStarted();

    private FlowStarted() {
      // The map holds exactly one pair, EVENT_TYPE to FLOW, built with Kotlin's mapOf and to
      // helpers.
      super(
          Event.FLOW_STARTED,
          MapsKt.mapOf(TuplesKt.to(PropertyKey.EVENT_TYPE, EventType.FLOW))
      );
    }
  }

  public static final class FlowCompleted extends AnalyticsEvent {
    public static final FlowCompleted INSTANCE = new FlowCompleted();

    private FlowCompleted() {
      super(
          Event.FLOW_COMPLETED,
          MapsKt.mapOf(TuplesKt.to(PropertyKey.EVENT_TYPE, EventType.FLOW))
      );
    }
  }

  public static final class FlowExited extends AnalyticsEvent {
    public static final FlowExited INSTANCE = new FlowExited();

    private FlowExited() {
      super(
          Event.FLOW_EXITED,
          MapsKt.mapOf(TuplesKt.to(PropertyKey.EVENT_TYPE, EventType.FLOW))
      );
    }
  }
}
