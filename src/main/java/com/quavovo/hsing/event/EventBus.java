/*
 * Delivers EventMessage objects to registered subscribers on the Android main thread, filtered by
 * integer code. Building a message calls collectSubscribers, which takes a snapshot of weak
 * references to the registered subscriptions whose codes include the message's code. post then
 * queues the message, and a single background DispatchLoop started by startDispatching takes each
 * queued message and posts one DeliveryTask per still-active subscription to the main Handler.
 * Recipients are fixed when the message is constructed, so a subscriber registered later only
 * receives it through register with a sources list. unregister clears the subscription's active
 * flag, which both the loop and DeliveryTask check again before calling onEvent.
 */
package com.quavovo.hsing.event;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.fragment.KRoomFragment;
import com.quavovo.hsing.views.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EventBus {
    /**
     * Runs on the main thread through mainHandler and makes one onEvent call, unless the
     * subscription was unregistered or the receiving screen is going away.
     */
    private static class DeliveryTask implements Runnable {

        DeliveryTask(EventSubscriber subscriber, EventMessage message) {
            this.subscriber = subscriber;
            this.message = message;
        }

        EventSubscriber subscriber;

        EventMessage message;

        /**
         * Set by the dispatch loop so that active can be checked again when the task finally runs,
         * since unregister may happen between posting and running.
         */
        Subscription subscription;

        @Override
        public void run() {

            // Cleared after the first run, so a task that runs twice delivers only once.
            if (subscriber == null)
                return;

            // Skip subscriptions that were unregistered after this task was posted.
            if (subscription != null && !subscription.active)
                return;

            // Activity正在结束时不分发
            
            if(subscriber instanceof Activity){
            	Activity activity = (Activity)subscriber;
            	// A finishing Activity gets no event; the event is dropped, not retried.
            	if(activity.isFinishing()){
            		return;
            	}
            }

            // Fragment已脱离或其Activity正在结束时不分发
            if(subscriber instanceof Fragment && !(subscriber instanceof KRoomFragment)){
            	Fragment fragment = (Fragment)subscriber;
            	// KRoomFragment is left out of this check, so it still receives events while
            	// detached or while its Activity is finishing.
            	if(fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.isDetached()){
            		return;
            	}
            }
           
            subscriber.onEvent(message);

            // Drops the references after delivery so this task object no longer points at the
            // subscriber.
            subscriber = null;
            subscription = null;

        }

    }
    
    public static interface EventSubscriber {
    	
        public void onEvent(EventMessage event);
    }
    
    public static class EventMessage {
    	
        /**
         * Selects the recipients: a subscription receives this message only if its codes set
         * contains this value.
         */
        public final int code;
        
        public Object payload;
        
        public Object extra;
        
    	public Object tag;

        public Object attachment;

		public Object data;
    	
    	public int resultCode;
    	
    	public boolean flag;

    	public boolean extraFlag;

    	public boolean parseError;

    	public boolean netInvalid;

		public String errorMessage;
    	
    	public int priority;

    	// Further values the posters set and the subscribers read, each under its own name.
    	public boolean success;

    	public boolean empty;

    	public boolean error;

    	public boolean isSuccess;

    	public boolean isEmpty;

    	public Object payloadH;

    	public Object payloadI;

    	public Object payloadN;

    	public Object obj;

    	public Object arg;

    	public Object arg1;

    	public Object arg2;

    	public Object target;

    	public Object targetUid;

    	public Object count;

    	public Object extraArg;

    	public String rawData;

    	public int intArg;

    	public int kind;

    	public int subType;
    	
    	/**
    	 * Weak references to matching subscriptions, filled by collectSubscribers during
    	 * construction and extended by register with sources; enqueue passes this same list to the
    	 * dispatch loop.
    	 */
    	private ArrayList<WeakReference<Subscription>> subscribers;

        public EventMessage(int code) {
            super();
            this.code = code;
            
            // Called from the constructor, so creating any message also creates the EventBus
            // singleton and fixes the recipient list at this moment.
            EventBus.getInstance().collectSubscribers(this);
        }
        
        /**
         * 有错误时显示提示
         * @return 是否有错误
         */
        public boolean handleError() {
        	
        	// The checks run in order and stop at the first hit: parse error, then invalid
        	// network, then resultCode; with both parseError and netInvalid true, only the
        	// parse-error toast shows.
        	if(parseError) {
        		 ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.parse_error);
        		 return true;
        	}
        	if(netInvalid) {
        		ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        		 return true;
        	}
        	
        	// These four result codes count as no error and show nothing; for example, resultCode
        	// 30001 with an errorMessage set still returns false without a toast.
        	if(resultCode == 0 || resultCode == 20000 || resultCode == 30001  || resultCode == 30000){ 
        		return false;
        	}

            // Server text is preferred; an empty or null errorMessage falls back to the generic
            // string resource.
            if(!TextUtils.isEmpty(errorMessage))
                ToastUtils.showText(HSingApplication.getInstance(),errorMessage);
            else
                ToastUtils.showTextRes(HSingApplication.getInstance(),R.string.deal_error);
        	return true;
        }

        /**
         * Behaves exactly like handleError, toasts included, so calling it has a visible side
         * effect.
         */
        public boolean isFailed() {
        	return handleError();
        }
        
    }

    /**
     * One registration, holding a subscriber, the codes it listens to, and a flag read from both
     * the dispatch thread and the main thread.
     */
    private static class Subscription {

        EventSubscriber subscriber;

        HashSet<Integer> codes;

        volatile boolean active;

        public Subscription(EventSubscriber subscriber, boolean active, int... codes) {
            super();
            this.subscriber = subscriber;
            this.active = active;

            // Calling register with no codes yields an empty array and so an empty set that
            // matches no message; only an explicit null array leaves codes null, which also
            // matches nothing.
            if (codes != null) {
                this.codes = new HashSet<Integer>();
                for (int code : codes) {
                    this.codes.add(code);
                }
            }
        }

    }

    private volatile static EventBus instance;

    private volatile boolean dispatching = false;

    /**
     * One core thread and one maximum thread, so at most one DispatchLoop runs at a time, on a
     * thread named EventBus.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 60L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "EventBus");
                }
            });
   
    /**
     * Strong references here keep each Subscription alive while it is registered; messages hold
     * only weak ones, so after unregister a pending entry can be collected and is then skipped.
     */
    private final ConcurrentLinkedQueue<Subscription> subscriptions = new ConcurrentLinkedQueue<Subscription>();

    private final LinkedBlockingQueue<QueuedEvent> eventQueue = new LinkedBlockingQueue<QueuedEvent>();
   
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
   

    protected EventBus() {

    }

    private void enqueue(EventMessage source) {
    	
        QueuedEvent event = new QueuedEvent();

        event.event = source;

        event.subscriptions = source.subscribers;

        // A message with no recipients at construction time is dropped and never queued.
        if (event.subscriptions == null || event.subscriptions.size() <= 0) {
           return;
        }

        try {
            eventQueue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null)
                    instance = new EventBus();
            }
        }

        return instance;
    }

    /**
     * Posted messages are not delivered until this is called, because only DispatchLoop consumes
     * eventQueue; repeat calls while the loop runs do nothing.
     */
    public synchronized void startDispatching() {
    	
        if (!dispatching) {
            dispatching = true;
            executor.execute(new DispatchLoop());
        }
    }

    class DispatchLoop implements Runnable {

        @Override
        public void run() {
        	
            try {
                while (true) {
                	
                	// 从队列中取一个事件
                    QueuedEvent event = eventQueue.take();

                    // 遍历事件的所有订阅者
                    for (WeakReference<Subscription> subwr : event.subscriptions) {

                        // Null once the subscription has been unregistered and garbage-collected.
                        Subscription subscription = subwr.get();
                        
                        // subscription被回收则忽略
                        if(subscription == null){
                        	continue;
                        }
                        
                        // 在UI中处理事件
                        if (subscription.active) {

                            // Each recipient gets its own task, posted in list order, so
                            // recipients run in separate main-thread turns.
                            DeliveryTask deliver = new DeliveryTask(subscription.subscriber,
                                    event.event);
                            deliver.subscription = subscription;

                            mainHandler.post(deliver);

                        }

                    }

                }
            } catch (InterruptedException e) {
                Log.w("EventDispatcher", Thread.currentThread().getName()
                        + " was interruppted", e);
            } finally {
                // Lets a later startDispatching call start a new loop after this one is
                // interrupted.
                dispatching = false;
            }

        }

    }

    private void collectSubscribers(EventMessage source) {
        source.subscribers = new ArrayList<WeakReference<Subscription>>();

        // Example: a subscription with codes {3, 5} is added for a message with code 5 but not for
        // one with code 4.
        for (Subscription subscription : subscriptions) {

            if (subscription.codes != null && subscription.codes.contains(source.code)) {
                source.subscribers.add(new WeakReference<Subscription>(subscription));
            }
        }
    }

    /**
     * Besides registering for future messages, this adds the new subscription to each
     * already-built message in sources whose code matches, so those messages reach it once posted.
     */
    public void register(EventSubscriber subscriber,
            ArrayList<EventMessage> sources, int... codes) {

        Subscription subscription = new Subscription(subscriber, true, codes);
        
        subscriptions.add(subscription);

        for (EventMessage source : sources) {

            if (source == null) {
                continue;
            }

            if (subscription.codes != null && subscription.codes.contains(source.code)) {
            	source.subscribers.add(new WeakReference<Subscription>(subscription));
            }
        }
    }
    
    public void register(EventSubscriber subscriber, int... codes) {

        Subscription subscription = new Subscription(subscriber, true, codes);
        
        subscriptions.add(subscription);

    }

    /**
     * Matches by identity and stops at the first match, so one call deactivates only one
     * subscription. Setting active to false before removal lets messages already queued and
     * DeliveryTasks already posted skip this subscriber.
     */
    public void unregister(EventSubscriber subscriber) {
    	
        // 按顺序遍历
        for (Subscription subscription : subscriptions) {

        	// 当找到注册订阅者时
            if (subscription.subscriber == subscriber) {
            	// 标记为不可用
            	subscription.active = false;
            	// 从队列中移除
            	subscriptions.remove(subscription);
            	break;
            }
        }
    }

    /**
     * 
     * @param source 事件源
     */
    public void post(EventMessage source) {
        // Returns at once; delivery happens later on the main thread.
        enqueue(source);
    }
    
    private static class QueuedEvent {
    	
    	EventMessage event;
        ArrayList<WeakReference<Subscription>> subscriptions;
    }
}
