/*
 * Process-wide event bus. post pushes any object into one shared relay, and each register call
 * subscribes to events of one class, delivered on a given scheduler or the main thread. get lazily
 * creates the single shared instance. register returns a Disposable that the caller keeps and
 * passes to unregister to stop delivery. Nothing is buffered, so only subscribers present at post
 * time receive an event.
 */
package io.zenrozo.base.util;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class RxBus {

    /**
     * volatile makes the instance written inside the lock visible to threads that read it in the
     * unlocked first check of get.
     */
    public static volatile RxBus mDefaultInstance;

    public Relay<Object> mBus;

    public RxBus() {
        // toSerialized lets accept be called from several threads at once without emissions
        // overlapping.
        mBus = PublishRelay.create().toSerialized();
    }

    public static RxBus get() {
        // The outer test skips locking once the instance exists. The inner test stops two threads
        // that both saw null from each building one.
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
        return mBus.hasObservers();
    }

    /**
     * 发送event
     */
    public void post(Object event) {
        // A PublishRelay hands the event only to current subscribers. With none, as hasObservers
        // would report, the event is dropped.
        mBus.accept(event);
    }

    /**
     * 获取指定类型事件的 Observable
     */
    public <T> Observable<T> toObservable(final Class<T> eventType) {
        // ofType keeps items that are instances of the class, so subclasses match too. Posting a
        // String reaches subscribers for String.class and Object.class but not Integer.class.
        return mBus.ofType(eventType);
    }

    /**
     * 取消订阅
     */
    public void unregister(Disposable subscription) {
        // Null is accepted, so a handle that was never assigned can be passed. dispose() is called
        // only while isDisposed() returns false.
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Scheduler scheduler, Consumer<T> action) {
        // observeOn moves delivery to the given scheduler, so the consumer runs there whichever
        // thread called post.
        return toObservable(eventType).observeOn(scheduler).subscribe(action);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Scheduler scheduler, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete,
                                   Consumer<? super Disposable> onSubscribe) {
        return toObservable(eventType).observeOn(scheduler)
                .subscribe(onNext, onError, onComplete, onSubscribe);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Scheduler scheduler, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete) {
        // A relay never signals completion, so onComplete in these overloads is not triggered by
        // the bus itself.
        return toObservable(eventType).observeOn(scheduler).subscribe(onNext, onError, onComplete);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Scheduler scheduler, Consumer<T> onNext, Consumer<Throwable> onError) {
        return toObservable(eventType).observeOn(scheduler).subscribe(onNext, onError);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Consumer<T> action) {
        // Overloads without a scheduler argument use AndroidSchedulers.mainThread() in its place.
        return toObservable(eventType).
                observeOn(AndroidSchedulers.mainThread()).subscribe(action);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete,
                                   Consumer<? super Disposable> onSubscribe) {
        return toObservable(eventType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError, onComplete, onSubscribe);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete) {
        return toObservable(eventType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError, onComplete);
    }

    /**
     * 注册观察者
     */
    public <T> Disposable register(Class<T> eventType, Consumer<T> onNext, Consumer<Throwable> onError) {
        return toObservable(eventType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }


}
