/*
 * Wraps RxJava operators as named Observable subclasses, each building its chain once in the
 * constructor and handing every subscriber to it. Hand-written observers carry out observeOn,
 * subscribeOn and scope-bound disposal. Functions and schedulers arrive typed as Any and are cast
 * when the chain is built or first used, so a wrong type fails at run time. The scoped observers
 * tie an upstream to a Completable made from an AutoDispose ScopeProvider: when that scope
 * completes or fails, both the upstream and the scope subscription are disposed.
 */
package com.welsavex.base

import autodispose2.ScopeProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import io.reactivex.rxjava3.internal.disposables.SequentialDisposable
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** An Observable that subscribes its observers to [source]. */
open class DelegateObservable(private val source: Observable<*>) : Observable<Any>() {
    /**
     * No work of its own: each subscriber is subscribed straight to source, so every subscription
     * reruns the wrapped chain.
     */
    override fun subscribeActual(observer: Observer<in Any>) = source.subscribe(observer)
}

/**
 * fn must be a Function returning an ObservableSource. The cast is unchecked, so another type
 * fails only when flatMap first applies it. Errors are not delayed, and maxConcurrency
 * Int.MAX_VALUE subscribes every inner source at once.
 */
@Suppress("UNCHECKED_CAST")
private fun Observable<*>.flatMapWith(fn: Any, bufferSize: Int = Flowable.bufferSize()) =
    (this as Observable<Any>).flatMap(fn as Function<Any?, ObservableSource<Any>>, false, Int.MAX_VALUE, bufferSize)

/**
 * fn must be a one-argument Function, and as in flatMapWith the cast is only checked when map
 * calls it.
 */
@Suppress("UNCHECKED_CAST")
private fun Observable<*>.mapWith(fn: Any) = (this as Observable<Any>).map(fn as Function<Any, Any>)

/**
 * Emits one 0L on scheduler after the delay, then completes.
 */
class TimerObservable(delay: Long, unit: TimeUnit, scheduler: Scheduler) : DelegateObservable(Observable.timer(delay, unit, scheduler))

/** mode 1: observeOn([arg] scheduler); mode 0: flatMap([arg] function). */
class ChainedObservable(source: Observable<*>, arg: Any, bufferSize: Int, mode: Int) : DelegateObservable(
    if (mode == 1) source.observeOn(arg as Scheduler, false, bufferSize) else source.flatMapWith(arg, bufferSize)
)

class OperatorObservable(source: Observable<*>, fn: Any, kind: Int) : DelegateObservable(source.mapWith(fn))
class TransformObservable(source: Observable<*>, fn: Any) : DelegateObservable(source.flatMapWith(fn))
class MappedObservable(source: Observable<*>, fn: Any) : DelegateObservable(source.mapWith(fn))

/**
 * The callable form emits the task's result once, and RxJava turns a null result into an error.
 */
class SourceObservable private constructor(source: Observable<*>) : DelegateObservable(source) {
    /** One tick, at once, on [scheduler]. */
    constructor(scheduler: Scheduler) : this(Observable.timer(0, TimeUnit.MILLISECONDS, scheduler))

    /** The result of [task]. */
    constructor(kind: Int, task: Callable<*>) : this(Observable.fromCallable(task))
}

/** observeOn: hands each event to [downstream] through [worker]. */
open class WorkerObserver(private val downstream: Observer<Any>, private val worker: Scheduler.Worker, bufferSize: Int) :
    AtomicReference<Disposable>(), Observer<Any>, Disposable {
    /**
     * setOnce accepts only the first upstream, so downstream receives onSubscribe once, with this
     * observer as its handle.
     */
    override fun onSubscribe(d: Disposable) {
        if (DisposableHelper.setOnce(this, d)) downstream.onSubscribe(this)
    }

    /**
     * Each event is its own worker task, and the disposed check runs when the task runs, so events
     * still queued at dispose are dropped. A worker runs its tasks one at a time in order, so
     * event order is kept.
     */
    private fun later(event: () -> Unit) {
        worker.schedule { if (!isDisposed) event() }
    }

    override fun onNext(t: Any) = later { downstream.onNext(t) }
    override fun onError(e: Throwable) = later { downstream.onError(e) }
    override fun onComplete() = later { downstream.onComplete() }
    override fun dispose() {
        DisposableHelper.dispose(this)
        worker.dispose()
    }

    override fun isDisposed() = DisposableHelper.isDisposed(get())
}

/**
 * Each wrapper takes a fresh worker from the scheduler, which its dispose releases.
 */
class ObserveOnWrapper(downstream: Observer<Any>, scheduler: Scheduler) : WorkerObserver(downstream, scheduler.createWorker(), 0)

/** subscribeOn's observer: passes events on; [disposable] holds the scheduled subscription. */
open class ParentObserver(private val downstream: Observer<Any>) : AtomicReference<Disposable>(), Observer<Any>, Disposable {
    /**
     * A SequentialDisposable, so the scheduled subscription's handle can be set there and is
     * disposed along with this observer.
     */
    val disposable = SequentialDisposable()

    /**
     * Only stores the upstream. Unlike WorkerObserver, it does not call downstream.onSubscribe.
     */
    override fun onSubscribe(d: Disposable) {
        DisposableHelper.setOnce(this, d)
    }

    override fun onNext(t: Any) = downstream.onNext(t)
    override fun onError(e: Throwable) = downstream.onError(e)
    override fun onComplete() = downstream.onComplete()
    override fun dispose() {
        DisposableHelper.dispose(this)
        disposable.dispose()
    }

    override fun isDisposed() = DisposableHelper.isDisposed(get())
}

/** subscribeOn: run on the scheduler, subscribes itself to [source]. */
class SubscribeTask(downstream: Observer<Any>, private val source: Observable<*>) : ParentObserver(downstream), Runnable {
    /**
     * Subscribes on whichever thread runs this task, so the upstream subscription happens on the
     * scheduler.
     */
    override fun run() = source.subscribe(this)
}

class SubscribeRunnable(private val parent: ParentObserver, kind: Int, private val source: Observable<*>) : Runnable {
    override fun run() = source.subscribe(parent)
}

/** Completes [observer] when run (after the timer's delay). */
class TimerDisposable(kind: Int, private val observer: CompletableObserver) : AtomicReference<Disposable>(), Disposable, Runnable {
    override fun run() = observer.onComplete()
    override fun dispose() {
        DisposableHelper.dispose(this)
    }

    override fun isDisposed() = DisposableHelper.isDisposed(get())
}

/** Completes when the scope of [provider] ends. */
class CompletableScope(private val provider: ScopeProvider) : Completable() {
    /**
     * defer asks the provider for its scope anew for each subscriber, so requestScope is not
     * called until someone subscribes.
     */
    override fun subscribeActual(observer: CompletableObserver) = defer { provider.requestScope() }.subscribe(observer)
}

object AutoDisposeScopes {
    /**
     * lazyOf wraps a value built at once: the CompletableScope is created now, while requestScope
     * still waits for a subscriber.
     */
    fun autoDisposable(provider: ScopeProvider) = lazyOf(CompletableScope(provider))
}

/**
 * Passes values (and errors) to [delegate], a Consumer, or completion to it, an Action, until
 * [scope] completes; then disposes the upstream.
 */
open class ScopedObserver(private val scope: Completable, private val delegate: Any) :
    AtomicReference<Disposable>(), Observer<Any>, CompletableObserver, Disposable {
    /**
     * Holds the subscription to scope, apart from the upstream held in this reference.
     */
    private val scopeDisposable = AtomicReference<Disposable>()

    override fun onSubscribe(d: Disposable) {
        // The scope is subscribed only after the upstream is in place. Its completion and its
        // error both call dispose, which ends the upstream.
        if (DisposableHelper.setOnce(this, d)) DisposableHelper.setOnce(scopeDisposable, scope.subscribe(::dispose) { dispose() })
    }

    @Suppress("UNCHECKED_CAST")
    override fun onNext(t: Any) {
        // delegate must be a Consumer to receive values; values after dispose are dropped.
        if (!isDisposed) (delegate as Consumer<Any>).accept(t)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onError(e: Throwable) {
        if (isDisposed) return
        // Disposed before the delegate runs, so later events are ignored. A Consumer delegate
        // receives the Throwable through the same accept as values. Otherwise the error goes to
        // RxJava's global handler.
        dispose()
        if (delegate is Consumer<*>) (delegate as Consumer<Any>).accept(e) else RxJavaPlugins.onError(e)
    }

    override fun onComplete() {
        if (isDisposed) return
        // Only an Action delegate hears of completion; a Consumer delegate sees nothing.
        dispose()
        (delegate as? Action)?.run()
    }

    override fun dispose() {
        DisposableHelper.dispose(scopeDisposable)
        DisposableHelper.dispose(this)
    }

    override fun isDisposed() = DisposableHelper.isDisposed(get())
}

class ScopedCompletableObserver(scope: Completable, action: Action) : ScopedObserver(scope, action)
class ScopedUriObserver(scope: Completable, delegate: Consumer<Any>) : ScopedObserver(scope, delegate)
class ScopedResumeObserver(scope: Completable, delegate: Consumer<Any>) : ScopedObserver(scope, delegate)
