package com.elrero.centaur.android;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.elrero.common.MiLog;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Singleton that runs relays. Each blocking relay gets its own thread. Each non-blocking relay is
 * attached to a shared looper thread as a file descriptor listener. mapLooper holds each looper
 * thread and the relays on it; mapRelay holds every started relay, blocking or not, and its
 * thread. Both maps change only inside this object's synchronized methods.
 */
public class RelayManager {
  private static final String TAG =  "RelayManager";
  private static final RelayManager SINTANCE = new RelayManager();

  private static final int UNREGISTER_LISTENER = 0;

  /**
   * Poll interval in ms for createRLThread while it waits for the new looper's Handler. The loop
   * re-checks every 100 ms even if the notify is missed.
   */
  private static final long    WAIT_TIMEOUT    = 100L;

  private ThreadFactory 					threadFactory = Executors.defaultThreadFactory();
  private Map<RLThread,Set<RelayThread>>	mapLooper = new HashMap<>();
  private Map<RelayThread,RLThread>		mapRelay = new HashMap<>();

  /**
   * With a relay, this runs that relay's blocking loop. With null, it becomes a looper thread that
   * owns a Handler.
   */
  class RLThread implements Runnable{
    private Handler myHandler;
    private RelayThread  myRelay;
    private int   myTid;

    RLThread( RelayThread rt ) {
      myRelay = rt;
    }

    /**
     * Stays null for blocking threads, and for looper threads until run() has prepared the looper.
     */
    Handler getHandler() {
      if( myHandler == null ) {
        MiLog.v( TAG, "RLThread myHandler is null" );
      }
      return myHandler;
    }

    int getTid() {
      return myTid;
    }

    @Override
    public void run() {
      // Zero until the thread has actually started running.
      myTid = android.os.Process.myTid();

      if( myRelay != null ) { // run in blocking mode
        MiLog.v( TAG, "Entering blocking RLThread " + myTid +
          ", remaining " + (Thread.activeCount()) );
        myRelay.onThreadStart();
        // If isBlocking() is false here, the loop is skipped, but onThreadStart and onThreadStop
        // are still called. Otherwise the loop runs until runOnce returns false.
        boolean keepRunning = myRelay.isBlocking();
        while (keepRunning && myRelay.runOnce()) {
          ;
        }
        myRelay.onThreadStop();
      }else {    // run as non-blocking looper thread
        MiLog.v( TAG, "Entering RLThread " + myTid + ", remaining " +
          (Thread.activeCount()) );
        Looper.prepare();
        // The Handler must be created after Looper.prepare on this thread so it binds to this
        // thread's looper. The notify wakes createRLThread, which waits on this object.
        myHandler = new Handler();
        synchronized( this ) {
          notify();
        }
        // Blocks until the looper is quit, which stopRelayThread does when the last relay on it is
        // removed.
        Looper.loop();
      }
      MiLog.v( TAG, "Exiting RLThread " + myTid + ", remaining " +
        (Thread.activeCount() - 1) );
    }
  }


  /**
   * create an RLThread and wait until the Handler created before returning
   * @return  the newly created RLThread
   * @throws InterruptedException
   */
  private RLThread createRLThread() throws InterruptedException {
    // Starts a looper thread and returns only after its Handler exists. Callers can then post to
    // it at once.
    RLThread result = new RLThread(null);
    Thread thrd = threadFactory.newThread(result);
    thrd.start();
    synchronized (result){
      while (result.getHandler() == null){
        result.wait(WAIT_TIMEOUT);
      }
    }
    // Registered with an empty relay set; the caller adds the relay.
    mapLooper.put(result, new HashSet<RelayThread>());
    return result;
  }

  /**
   *   simulate starting thread
   *
   *      if (blocking){
   *        put <rt, new thread>
   *        call rt.onThreadStart in the new thread
   *        call rt.onThreadStop in the new thread
   *      } else{
   *        select an RLThread called fselected if it is selected
   *        post rt.onThreadStart on selected thread
   *        put <rt, selected>
   *      }
   * @param rt  the relay thread to start
   * @param holder   the IVPNConfigHolder
   * @throws InterruptedException
   */
  public synchronized void startRelayThread(final RelayThread rt, IVPNConfigHolder holder) throws InterruptedException {
    // A null relay, or one already started, is logged and ignored.
    if( rt == null ||
      mapRelay.containsKey(rt) ) {
      MiLog.e( TAG, "startRelayThread invalid params" );
      return;
    }

    SocketTunnelInterface instv = rt.getInSocket();
    final Object tag = rt.getTag();

    // Blocking relays are never added to mapLooper, so their RLThread has no Handler.
    if( rt.isBlocking() ) {
      RLThread myLime = new RLThread(rt);
      Thread thrd = threadFactory.newThread(myLime);
      thrd.start();
      mapRelay.put(rt, myLime);
      MiLog.v( TAG, "Added blocking RelayThread for " + tag );

      return;
    }

    RLThread fselected = null;
    // mapRelay.size() is an upper bound on any looper's relay count, so the first eligible looper
    // always qualifies.
    int size = mapRelay.size();

    // try to put RelayThread on a dedicated MessageQueue.
    // For opening speed, limit only TAG_OS_TUN, MTD and sentry only
    // for less memory, limit only < cores
    if( tag == VpnConfiguration.TAG_OS_TUN ||
      tag == VpnConfiguration.TAG_MTD ||
      tag == VpnConfiguration.TAG_SENTRY ) {
      // These tags always get a new looper of their own.
      fselected = createRLThread();
    } else {
      // Adds loopers until there are half as many as cores, counting dedicated ones. With 8 cores
      // that is up to 4; with 1 core it is 0, so one is added here only when none exists yet.
      if( mapLooper.isEmpty() ||
        mapLooper.size() < Runtime.getRuntime().availableProcessors()/2 ) {
        fselected = createRLThread();
      }
      // Picks the looper with the fewest relays, skipping any that holds a TAG_OS_TUN or TAG_MTD
      // relay. Sentry loopers are not skipped. Ties go to whichever looper comes later in HashMap
      // order.
      for( RLThread rlt : mapLooper.keySet() ) {
        Set<RelayThread> hs = mapLooper.get(rlt);
        boolean contain = false;
        for( RelayThread r : hs ) {
          if( r.getTag() == VpnConfiguration.TAG_OS_TUN ||
            r.getTag() == VpnConfiguration.TAG_MTD ) {
            contain = true;
          }
        }
        if( contain ) {
          continue;
        }

        if( hs.size() > size ) {
          continue;
        }

        size = hs.size();
        fselected = rlt;
      }

      // can not be added to a dedicated MessageQueue, select a handler
      // with minimum relays
      if( fselected == null ) {
        // Fallback when every looper holds TUN or MTD: take the one with the fewest relays
        // regardless.
        size = mapRelay.size();
        for( RLThread rlt : mapLooper.keySet() ) {
          Set<RelayThread> hs = mapLooper.get(rlt);

          if( hs.size() > size ) {
            continue;
          }
          size = hs.size();
          fselected = rlt;
        }
      }
    }

    final RLThread selected = fselected;
    final long splitIdleTmoMs = holder.getVpnConfig().getUdpIdleTmoMs();
    // onThreadStart and onLooperPrepared run on the selected looper thread, not on the caller's.
    selected.getHandler().post( new Runnable(){
      @Override
      public void run() {
        rt.onThreadStart();
        rt.onLooperPrepared();
      }
    });

    // MTD relays get no FD listener; they are only recorded in both maps.
    if( tag != VpnConfiguration.TAG_MTD ) {
      MessageQueue.OnFileDescriptorEventListener listener = new MessageQueue.OnFileDescriptorEventListener() {
        @Override
        public int onFileDescriptorEvents( FileDescriptor fd, int events ) {
          // Error events are only logged; the relay is still run below.
          if( ( events & EVENT_ERROR ) != 0 ) {
            MiLog.w( tag, tag + " get error event on FD " + fd +
              " event listener - startRelayThread" );
          }

          // Returning 0 unregisters this listener once the relay has been stopped.
          if( !isAlive(rt) ) {
            MiLog.i( tag, tag +
              " has been removed from RelayManager, exit. fd = " +
              FileDescriptor.in );
            return UNREGISTER_LISTENER;
          }

          // for TAG_SPLIT, the pending idle timeout is cancelled here and
          // re-armed after traffic is relayed; if no traffic is relayed within
          // the idle timeout, the channel is closed.
          if( ((VpnTag) tag).isFrom(VpnConfiguration.TAG_SPLIT) ) {
            // Cancels everything posted with rt as token, which includes the pending idle timeout.
            selected.getHandler().removeCallbacksAndMessages(rt);
          }

          // Returning EVENT_INPUT keeps the listener registered. A false from runOnce unregisters
          // it.
          if( rt.runOnce() ) {
            // re-arm the idle timeout for this relay
            if( ((VpnTag) tag).isFrom(VpnConfiguration.TAG_SPLIT) ) {
              Runnable timeoutHandler = new Runnable() {
                @Override
                public void run() {
                  rt.closeInSocket(new RelayThreadException(true,
                                                            tag + " idle timeout"));
                }
              };

              // Token rt lets the next event cancel this timeout. uptimeMillis does not advance in
              // deep sleep, so sleep time does not count as idle.
              selected.getHandler().postAtTime(timeoutHandler, rt,
                                               SystemClock.uptimeMillis() + splitIdleTmoMs);
            }

            return EVENT_INPUT;
          }

          return UNREGISTER_LISTENER;
        }
      };

      instv.getFD();
      MiLog.d( tag, "set event listener for fd " + FileDescriptor.in );
      // rt must be in mapRelay before the listener is added. Otherwise the check above would
      // unregister it on the first event.
      mapRelay.put(rt, selected);
      mapLooper.get(selected).add(rt);
      selected.getHandler().getLooper().getQueue().addOnFileDescriptorEventListener(
        instv.getFD(), MessageQueue.OnFileDescriptorEventListener.EVENT_INPUT, listener);
    } else {
      mapRelay.put(rt, selected);
      mapLooper.get(selected).add(rt);
    }
    instv.getFD();
    MiLog.v( TAG, "Added non-blocking thread for *" + tag
      + "* on FD " + FileDescriptor.in );
    MiLog.v( TAG, "after start, " + mapRelay.size() + " relays and " +
      mapLooper.size() + " loopers!" );
  }

  /**
   * simulate stopping the thread
   *      if (blocking) {
   *          just remove rt
   *      } else{
   *          remove the event listener
   *          post rt.onThreadStop() to selected thread
   *          remove rt from the looper's relays, quit the looper if none is left
   *      }
   *      remove rt from mapRelay
   *
   * @param rt  the relay thread to stop
   */
  public synchronized void stopRelayThread(RelayThread rt) {
    if( rt == null ) {
      return;
    }
    SocketTunnelInterface instv = rt.getInSocket();
    final Object tag = rt.getTag();

    RLThread selected = mapRelay.get(rt);

    // Unknown or already stopped relays are a no-op.
    if( selected == null ) {
      return;
    }

    MiLog.d( tag, "stopping relay thread" );

    Handler h = selected.getHandler();

    // A null Handler means a blocking relay. It is only dropped from the map, and its thread ends
    // when runOnce returns false.
    if( h != null ) {
      // Removing the listener first stops any further events for this relay.
      if( instv.getFD() != null ) {
        h.getLooper().getQueue()
          .removeOnFileDescriptorEventListener(
            instv.getFD());
      }
      Set<RelayThread> myList = mapLooper.get(selected);
      h.post( new Runnable() {
        @Override
        public void run() {
          rt.onThreadStop();
        }
      });
      myList.remove(rt);
      // quitSafely still delivers messages already due, including the onThreadStop just posted.
      // Delayed messages due later, such as idle timeouts, are dropped.
      if (myList.size() == 0){
        mapLooper.remove(selected);
        h.getLooper().quitSafely();
      }
    } else {
      MiLog.v( TAG, "Removed blocking thread for *" + tag + "*" );
    }
    mapRelay.remove(rt);
    MiLog.v( TAG, "after stop " + mapRelay.size() + " relays and " +
      mapLooper.size() + " loopers!" );
  }

  /**
   * True from start until stop, whether or not the relay's thread is still running.
   */
  public synchronized boolean isAlive(RelayThread rt) {
    return mapRelay.containsKey(rt);
  }

  public static RelayManager  sInstance() {
    return SINTANCE;
  }

  /**
   * This method is only for debugging!
   *
   * It locks the RelayManager while dumping.
   */
  public static void dumpToLog() {
    if( !MiLog.isVerboseEnabled() ) {
      return;
    }
    StringBuilder sb = new StringBuilder();

    RelayManager rm = sInstance();
    sb.append(rm.mapRelay.size()).append(" relays and ")
      .append(rm.mapLooper.size()).append(" loopers and ")
      .append(Runtime.getRuntime().availableProcessors()).append(" CPU cores.");

    synchronized(rm) {
      for (RLThread rlt: rm.mapLooper.keySet()){
        sb.append("\n  Looper tid=").append(rlt.getTid()).append(" : ");
        sb.append(sInstance().mapLooper.get(rlt).size()).append(" -> ");
        for (RelayThread rtd: sInstance().mapLooper.get(rlt)){
          sb.append(rtd.getTag()).append(",");
        }
      }
    }
    MiLog.v(TAG, sb.toString());
  }
}
