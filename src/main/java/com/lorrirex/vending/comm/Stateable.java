/*
 * An observable slot that holds a single value plus handler lists keyed by an integer state. set
 * stores the value and fires key 1. trigger passes the current value first to the persistent
 * handlers, then to the one-shot handlers, then to the one-shot Runnable2 handlers whose activity
 * is not paused. One-shot lists are emptied after each trigger, so a once-handler must be
 * registered again to run a second time.
 */
package com.lorrirex.vending.comm;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Stateable<T> {
    private T t;

    private final HashMap<Integer, List<Runnable>> handlers = new HashMap<>();
    private final HashMap<Integer, List<Runnable>> onceHandlers = new HashMap<>();
    private final HashMap<Integer, List<Runnable2>> onceHandlers2 = new HashMap<>();

    public final Event event;

    public Stateable(Event event){
        super();
        this.event = event;
    }

    public T get(){
        return this.t;
    }

    public void set(T t){
        this.t = t;
        trigger(1);
    }

    public void once(int handle, Runnable<T> callback){
        if(onceHandlers.get(handle) == null) onceHandlers.put(handle, new ArrayList<>());
        onceHandlers.get(handle).add(callback);
    }

    public void once(int handle, Runnable2<T> callback){
        if(onceHandlers2.get(handle) == null) onceHandlers2.put(handle, new ArrayList<>());
        onceHandlers2.get(handle).add(callback);
    }

    /**
     * Drops the once-handlers still waiting on that key.
     */
    public void clearOnce(int handle){
        // Only Runnable once-handlers are dropped; Runnable2 handlers on the same key stay.
        if(onceHandlers.get(handle) != null) onceHandlers.get(handle).clear();
    }

    public void on(int handle,  Runnable<T> callback){
        if(handlers.get(handle) == null) handlers.put(handle, new ArrayList<>());
        handlers.get(handle).add(callback);
    }

    /**
     * Drops a handler added with on or once, so a screen that is gone is not kept by the shared
     * slot.
     */
    public void off(int handle, Runnable<T> callback){
        // List.remove drops the first equal entry, so a callback added twice needs two calls;
        // Runnable2 handlers are not touched.
        if(handlers.get(handle) != null) handlers.get(handle).remove(callback);
        if(onceHandlers.get(handle) != null) onceHandlers.get(handle).remove(callback);
    }

    public void trigger(int handle){
        Log.d("Trigger", ""+handle);
        // Callbacks run on the calling thread in registration order. A callback must not add or
        // remove a handler on the key being triggered, because the list is iterated directly and
        // would throw ConcurrentModificationException.
        List<Runnable> list = handlers.get(handle);
        if(list != null && list.size() > 0){
            for(Runnable run: list){
                run.run(t);
            }
        }
        list = onceHandlers.get(handle);
        if(list != null && list.size() > 0){
            for(Runnable run: list){
                run.run(t);
            }
            list.clear();
        }

        List<Runnable2> list2 = onceHandlers2.get(handle);
        if(list2 != null && list2.size() > 0){
            for(Runnable2<T> run: list2){
                // A Runnable2 whose activity is paused is skipped but still cleared below, so it
                // never runs, either now or on a later trigger.
                if(!run.activity.isPaused()) run.run(event, t);
            }
            list2.clear();
        }
    }
    public void triggerTimeOut(int handle){
        Log.d("Trigger timeOut", ""+handle);
        List<Runnable2> list2 = onceHandlers2.get(handle);
        if(list2 != null && list2.size() > 0){
            for(Runnable2<T> run: list2){
                // Only Runnable2 handlers get a timeout, and they are cleared just as in trigger,
                // so a handler that timed out does not run on a later trigger.
                if(!run.activity.isPaused()) run.onTimeOut(event);
            }
            list2.clear();
        }
    }

    public void reset(){
        this.handlers.clear();
        this.onceHandlers.clear();
        this.onceHandlers2.clear();
    }

    public interface Runnable<T> {
        void run(T t);
    }

    /**
     * An inner class, so each instance needs an enclosing Stateable; run and onTimeOut do nothing
     * unless a subclass overrides them.
     */
    public class Runnable2<T>{

        Runnable2(StateAbleActivity activity){
            this.activity = activity;
        }

        private final StateAbleActivity activity;
        void run(Event e, T t){}
        void onTimeOut(Event e){}
    }

    public interface StateAbleActivity {
        boolean isPaused();
    }

}
