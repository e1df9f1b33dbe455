package io.zenrozo.base.util;

import d.d.a.b_2;
import d.d.a.c_2;

import e.b.e_2;
import e.b.i.a_2;
import e.b.i.d_2;

/**
 * The constructor is public, so separate buses can exist; only get() returns the shared one.
 */
public class RxBus {

    /**
     * volatile lets the unsynchronized null check in get() see a fully built instance.
     */
    public static volatile RxBus mDefaultInstance;

    public c_2<Object> mBus;

    public RxBus() {
        mBus = b_2.d().c();
    }

    public static RxBus get() {
        // The first check skips the lock once the instance exists. The second check stops two
        // threads that both saw null from creating two instances.
        if (mDefaultInstance == null) {
            synchronized (RxBus.class) {
                if (mDefaultInstance == null) {
                    mDefaultInstance = new RxBus();
                }
            }
        }
        return mDefaultInstance;
    }

    /**
     * 是否有观察者订阅
     */
    public boolean hasObservers() {
        return mBus.b();
    }

    /**
     * 发送event
     */
    public void post(Object o) {
        mBus.a(o);
    }

    /**
     * 获取指定类型事件的 Observable
     */
    public <T> e.b.b_2<T> toObservable(final Class<T> eventType) {
        return mBus.b(eventType);
    }

    /**
     * 取消订阅
     */
    public void unregister(e.b.g.b_2 subscription) {
        // Null is accepted, so a handle that was never assigned can be passed. a() is called only
        // while b() returns false.
        if (subscription != null) {
            if (!subscription.b()) {
                subscription.a();
            }
        }
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, e_2 scheduler, d_2<T> action) {
        // Each register overload returns the handle to pass to unregister.
        return toObservable(eventType).a(scheduler).a(action);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, e_2 scheduler, d_2<T> onNext, d_2<Throwable> onError, a_2 onComplete,
                                   d_2<? super e.b.g.b_2> onSubscribe) {
        return toObservable(eventType).a(scheduler)
                .a(onNext, onError, onComplete, onSubscribe);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, e_2 scheduler, d_2<T> onNext, d_2<Throwable> onError, a_2 onComplete) {
        return toObservable(eventType).a(scheduler).a(onNext, onError, onComplete);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, e_2 scheduler, d_2<T> onNext, d_2<Throwable> onError) {
        return toObservable(eventType).a(scheduler).a(onNext, onError);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, d_2<T> action) {
        // Overloads without a scheduler argument use e.b.f.b.a_2.a() in its place.
        return toObservable(eventType).
                a(e.b.f.b.a_2.a()).a(action);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, d_2<T> onNext, d_2<Throwable> onError, a_2 onComplete,
                                   d_2<? super e.b.g.b_2> onSubscribe) {
        return toObservable(eventType)
                .a(e.b.f.b.a_2.a())
                .a(onNext, onError, onComplete, onSubscribe);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, d_2<T> onNext, d_2<Throwable> onError, a_2 onComplete) {
        return toObservable(eventType)
                .a(e.b.f.b.a_2.a())
                .a(onNext, onError, onComplete);
    }

    /**
     * 注册观察者
     */
    public <T> e.b.g.b_2 register(Class<T> eventType, d_2<T> onNext, d_2<Throwable> onError) {
        return toObservable(eventType)
                .a(e.b.f.b.a_2.a())
                .a(onNext, onError);
    }


}
