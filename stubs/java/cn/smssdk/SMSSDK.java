package cn.smssdk;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS sign-in service (cn.smssdk.SMSSDK): sends no SMS; a code request is reported
 * to the registered handlers as sent.
 */
public class SMSSDK {
    private static final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        handlers.addIfAbsent(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Ignores both arguments and sends nothing; every handler is told at once, inside this call,
     * that the code was sent.
     */
    public static void getVerificationCode(String country, String phone) {
        for (EventHandler handler : handlers) {
            // event 2: code asked for; result -1: done; data false: sent as an SMS, not verified at once
            handler.afterEvent(2, -1, false);
        }
    }
}
