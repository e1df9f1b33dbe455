package cn.smssdk;

/**
 * Stand-in for the SMS sign-in service's event handler (cn.smssdk.EventHandler): told the outcome
 * of each request (event 2: a code was asked for; result -1: done).
 */
public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
