/*
 * Stand-in for the LoonAndroid IOC framework's event bus (not served): hands every call on to
 * greenrobot EventBus 2.4.0, so subscribers keep its onEvent / onEventMainThread rules.
 */
package com.android.pc.ioc.event;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus(de.greenrobot.event.EventBus.getDefault());
    private final de.greenrobot.event.EventBus bus;

    private EventBus(de.greenrobot.event.EventBus bus) {
        this.bus = bus;
    }

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
