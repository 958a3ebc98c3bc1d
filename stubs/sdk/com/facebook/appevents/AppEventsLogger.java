/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook.appevents:AppEventsLogger). Nothing is
 * sent anywhere: each application's loggers keep the events and purchases they were given, in
 * order, for the stand-in's caller to read. App activation is not tracked.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AppEventsLogger {
    /** One thing logged: an event (name, parameters) or a purchase (amount, currency, parameters). */
    public static final class Event {
        public final String name;
        public final BigDecimal purchaseAmount;
        public final Currency currency;
        public final Bundle parameters;

        Event(String name, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
            this.name = name;
            this.purchaseAmount = purchaseAmount;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    private static final Map<Context, List<Event>> sLogged = new WeakHashMap<>();

    private final Context mApplicationContext;

    private AppEventsLogger(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /** What this context's application logged so far. */
    public static List<Event> getLoggedEvents(Context context) {
        synchronized (sLogged) {
            List<Event> events = sLogged.get(context.getApplicationContext());
            return events == null ? new ArrayList<Event>() : new ArrayList<>(events);
        }
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public static void onContextStop() {
    }

    private void keep(Event event) {
        synchronized (sLogged) {
            List<Event> events = sLogged.get(mApplicationContext);
            if (events == null) {
                events = new ArrayList<>();
                sLogged.put(mApplicationContext, events);
            }
            events.add(event);
        }
    }

    public void logEvent(String eventName) {
        keep(new Event(eventName, null, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(new Event(eventName, null, null, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        keep(new Event(null, purchaseAmount, currency, null));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        keep(new Event(null, purchaseAmount, currency, parameters));
    }
}
