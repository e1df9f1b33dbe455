/*
 * Serializable wrapper that pairs an event payload with an optional string tag. The tag stays null
 * when only the payload is given.
 */
package io.zenrozo.base.util;

import java.io.Serializable;

public class EventType<T> implements Serializable {
    public T event;
    public String tag;

    public EventType(T event) {
        this.event = event;
    }
    public EventType(String tag, T event) {
        this.tag = tag;
        this.event = event;
    }

    public T getEvent() {
        return event;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        // A missing tag prints as tag='null'.
        return "EventType{" +
                "event=" + event +
                ", tag='" + tag + '\'' +
                '}';
    }
}
