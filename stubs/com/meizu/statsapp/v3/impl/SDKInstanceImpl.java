/*
 * Stand-in for the statistics SDK's implementation object (an analytics service, not rebuilt here), which
 * com.meizu.statsapp.v3.UsageStatsSdk creates by class name and reaches by reflection: it keeps each event
 * it receives so a test or a run can read it.
 */
package com.meizu.statsapp.v3.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SDKInstanceImpl {

    public static final class Event {
        public final String eventId;
        public final String label;
        public final Map attributes;

        Event(String eventId, String label, Map attributes) {
            this.eventId = eventId;
            this.label = label;
            this.attributes = attributes;
        }

        @Override
        public String toString() {
            return eventId + " " + label + " " + attributes;
        }
    }

    private static final List<Event> sReceived = new ArrayList<>();

    public static List<Event> received() {
        synchronized (sReceived) {
            return new ArrayList<>(sReceived);
        }
    }

    public static void clear() {
        synchronized (sReceived) {
            sReceived.clear();
        }
    }

    public void onEvent(String eventId, String label, Map attributes) {
        synchronized (sReceived) {
            sReceived.add(new Event(eventId, label, attributes));
        }
    }
}
