/*
 * Wires the push client together. start() registers a channel hook with AndroidInterceptor,
 * creates the TransactionHandler transport, subscribes this agent to hop, network, auth, heartbeat
 * and watcher events, and loads the services into the event core. onEvent keeps the latest
 * selected hop and turns heartbeat timer ticks into PING requests. It also closes and reconnects
 * the transport on a failed heartbeat or a watcher tick. Transaction state changes and server
 * pushes from the transport are fanned out to the listeners registered per signal type, under a
 * lock on listenersByType. sendMessage and the reconnect path use the transport, so they expect
 * start() to have run.
 */
package com.meizu.nebula.agent;

import com.google.protobuf.Message;
import com.meizu.nebula.proto.FrameHeader;
import com.meizu.nebula.proto.PushMessage;
import com.meizu.nebula.serviceable.AuthService;
import com.meizu.nebula.serviceable.DeviceInfoPushService;
import com.meizu.nebula.serviceable.HeartbeatService;
import com.meizu.nebula.serviceable.HopRacerService;
import com.meizu.nebula.serviceable.PushRegisterService;
import com.meizu.nebula.serviceable.Redirector;
import com.meizu.nebula.serviceable.Watcher;
import com.meizu.nebula.transaction.Transaction;
import com.meizu.nebula.transaction.TransactionHandler;
import com.meizu.platform.base.AndroidInterceptor;
import com.meizu.platform.event.DeviceInfoService;
import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Listener;
import com.meizu.platform.event.NetService;
import com.meizu.platform.net.Channel;
import com.meizu.platform.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NebulaAgent 
  implements Listener
{
  /**
   * Key that start() registers with AndroidInterceptor. reconnectIfNeeded invokes it to decide
   * whether a reconnect may be posted at all.
   */
  public static String connectChannelKey = "TransportManager.connectChannel";
  
  /**
   * Null until start() runs. sendMessage and the event handlers use it without a null check, so
   * they expect start() first.
   */
  private TransactionHandler transport;
  private EventCore eventCore;
  private boolean started = false;
  
  /**
   * Last hop chosen by HopRacerService. Reconnects go to its hop and are skipped while it or its
   * hop is null.
   */
  private HopRacerService.SelectHopEvent.SelectHopData hopInfo;

  /**
   * Maps each signal type to the listeners registered for it, with no duplicates per type. The map
   * is also the lock for both registration and dispatch.
   */
  private final HashMap<FrameHeader.SignalType, ArrayList<TransactionHandler.TransactionListener>> listenersByType;
  
  public NebulaAgent(EventCore paramEventCore)
  {
    this.eventCore = paramEventCore;
    this.listenersByType = new HashMap();
    // The single listener handed to the transport in start(). It only routes callbacks to the
    // per-type lists.
    this.transportListener = new TransactionHandler.TransactionListener()
    {
      public void onStateChanged(Transaction paramAnonymousTransaction)
      {
        // Listeners are called while the lock is held, so a registration from another thread waits
        // until dispatch ends. A listener must not add or remove listeners of the same type from
        // inside its callback, because that list is being iterated.
        synchronized (NebulaAgent.this.listenersByType)
        {
          // Routing uses the transaction's own signal, and a signal with no registered list is
          // dropped.
          ArrayList localArrayList = NebulaAgent.this.listenersByType.get(paramAnonymousTransaction.getSignal());
          if (localArrayList != null)
          {
            Iterator localIterator = localArrayList.iterator();
            while (localIterator.hasNext())
            {
              TransactionHandler.TransactionListener localTransactionListener = (TransactionHandler.TransactionListener)localIterator.next();
              localTransactionListener.onStateChanged(paramAnonymousTransaction);
            }
          }
          return;
        }
      }
      
      public void onPushMessage(PushMessage.Message.Content.MsgType msgType, Message message, String seqId)
      {
        synchronized (NebulaAgent.this.listenersByType)
        {
          // Every server push goes to the SERVER_MESSAGE listeners, whatever its msgType.
          ArrayList localArrayList = NebulaAgent.this.listenersByType.get(FrameHeader.SignalType.SERVER_MESSAGE);
          if (localArrayList != null)
          {
            Iterator localIterator = localArrayList.iterator();
            while (localIterator.hasNext())
            {
              TransactionHandler.TransactionListener localTransactionListener = (TransactionHandler.TransactionListener)localIterator.next();
              localTransactionListener.onPushMessage(msgType, message, seqId);
            }
          }
          return;
        }
      }
    };
  }
  
  private TransactionHandler.TransactionListener transportListener;
  
  /**
   * The started flag makes a second call a no-op. Event listeners are registered before the
   * services load, so any event a service raises while loading already reaches onEvent.
   */
  public void start()
  {
    if (!this.started) 
    {
      AndroidInterceptor.get(eventCore).register(connectChannelKey, 8);
      // A fresh transport is built on each start, so a start after stop() does not reuse the
      // closed one.
      transport = new TransactionHandler(eventCore);
      transport.setListener(transportListener);
      eventCore.registerListener(HopRacerService.SelectHopEvent.ID, this);
      eventCore.registerListener(NetService.NetworkEvent.ID, this);
      eventCore.registerListener(AuthService.AuthEvent.ID, this);
      eventCore.registerListener(HeartbeatService.HeartbeatEvent.ID, this);
      eventCore.registerListener(HeartbeatService.HeartbeatTimerEvent.ID, this);
      eventCore.registerListener(Watcher.WatcherTimerEvent.eventId, this);
      
      eventCore.loadService(DeviceInfoService.get(eventCore));
      eventCore.loadService(NetService.get(eventCore));
      eventCore.loadService(AuthService.getInstance(eventCore, this));
      eventCore.loadService(HeartbeatService.getInstance(eventCore));
      eventCore.loadService(HopRacerService.getInstance(eventCore));
      eventCore.loadService(DeviceInfoPushService.getInstance(eventCore));
      eventCore.loadService(Redirector.getInstance(eventCore));
      eventCore.loadService(Watcher.getInstance(eventCore));
      eventCore.loadService(PushRegisterService.getInstance(eventCore));
      this.started = true;
    }
  }
  
  /**
   * Undoes start(): the agent stops listening and its channel is closed. The loaded services stay
   * with the event core.
   */
  public void stop()
  {
    if (this.started)
    {
      eventCore.unregisterListener(HopRacerService.SelectHopEvent.ID, this);
      eventCore.unregisterListener(NetService.NetworkEvent.ID, this);
      eventCore.unregisterListener(AuthService.AuthEvent.ID, this);
      eventCore.unregisterListener(HeartbeatService.HeartbeatEvent.ID, this);
      eventCore.unregisterListener(HeartbeatService.HeartbeatTimerEvent.ID, this);
      eventCore.unregisterListener(Watcher.WatcherTimerEvent.eventId, this);
      transport.close();
      this.started = false;
    }
  }
  
  /**
   * Checks the interceptor first, then posts the connect to the reactor thread. There, the hop and
   * channel state are checked when the task runs, not when it is posted. Only OPEN, DISCONNECTED
   * or CLOSED lead to a connect; any other state is left alone.
   */
  private void reconnectIfNeeded()
  {
    if (AndroidInterceptor.get(eventCore).invoke(NebulaAgent.connectChannelKey)) {
    	transport.post2(new Runnable()
      {
        public void run()
        {
        	if (hopInfo != null && hopInfo.getHop() != null && (transport.getState() == Channel.State.OPEN || 
            transport.getState() == Channel.State.DISCONNECTED || transport.getState() == Channel.State.CLOSED)) {
        		transport.connect(hopInfo.getHop());
          }
        }
      });
    }
  }

  public void onEvent(Event<?> event)
  {
    if (event.getId() == HopRacerService.SelectHopEvent.ID) 
    {      
      // Only stores the hop and does not connect. A connection waits for the next watcher tick or
      // a failed heartbeat.
      hopInfo = ((HopRacerService.SelectHopEvent.SelectHopData)event.getData());
    } 
    else if (event.getId() == HeartbeatService.HeartbeatTimerEvent.ID)
    {
      // Each heartbeat timer tick becomes a PING request with no call id and no body.
      sendMessage(FrameHeader.SignalType.PING, null, null);
    } 
    else if (event.getId() == HeartbeatService.HeartbeatEvent.ID)
    {
      boolean ok = ((HeartbeatService.HeartbeatEvent.HeartbeatData)event.getData()).isOk();
      if (!ok) 
      {
        // Closes the current channel before the reconnect check.
        transport.close();
        reconnectIfNeeded();
      } 
    } 
    else if (event.getId() == Watcher.WatcherTimerEvent.eventId) 
    {
      // When the hop asks for an immediate reconnect, the live connection is dropped before the
      // usual reconnect check below.
      if(hopInfo != null && hopInfo.reconnectImmediately){
          Logger.e("NebulaAgent", "force connect hop " + hopInfo);
          transport.close();
      }
      reconnectIfNeeded();
    }
  }

  /**
   * Passes signal, string and message through unchanged and returns the transport's result.
   */
  public String sendMessage(FrameHeader.SignalType paramSignalType, String paramString, Message paramMessage)
  {
    return transport.sendRequest(paramSignalType, paramString, paramMessage);
  }

  /**
   * Wraps the single type in a list and delegates, so the duplicate rule of addListeners applies.
   */
  public void addListener(TransactionHandler.TransactionListener paramTransactionListener, FrameHeader.SignalType paramSignalType)
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(paramSignalType);
    addListeners(paramTransactionListener, localArrayList);
  }
  
  public void removeListener(TransactionHandler.TransactionListener paramTransactionListener, FrameHeader.SignalType paramSignalType)
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(paramSignalType);
    removeListeners(paramTransactionListener, localArrayList);
  }
  
  /**
   * One listener may cover many types. A type that already holds it is skipped, so repeated calls
   * never cause double delivery. An empty list changes nothing.
   */
  public void addListeners(TransactionHandler.TransactionListener paramTransactionListener, ArrayList<FrameHeader.SignalType> paramArrayList)
  {
	synchronized (this.listenersByType)
    {
      Iterator localIterator1 = paramArrayList.iterator();
      
      while (localIterator1.hasNext())
      {
        FrameHeader.SignalType localSignalType = (FrameHeader.SignalType)localIterator1.next();
        ArrayList localArrayList = this.listenersByType.get(localSignalType);
        if (localArrayList == null)
        {
          // Lists are created lazily on the first registration for a type.
          localArrayList = new ArrayList();
          this.listenersByType.put(localSignalType, localArrayList);
        }
        if (!localArrayList.contains(paramTransactionListener)) {
          localArrayList.add(paramTransactionListener);
        }
      }
    } 
  }
  
  /**
   * Removing a listener that is not registered does nothing. Emptied lists stay in the map, so
   * dispatch just iterates nothing.
   */
  public void removeListeners(TransactionHandler.TransactionListener paramTransactionListener, ArrayList<FrameHeader.SignalType> paramArrayList)
  {
	synchronized (this.listenersByType)
    {
      Iterator localIterator = paramArrayList.iterator();
      
      while (localIterator.hasNext())
      {
        FrameHeader.SignalType localSignalType = (FrameHeader.SignalType)localIterator.next();
        ArrayList localArrayList = this.listenersByType.get(localSignalType);
        if (localArrayList != null) {
          localArrayList.remove(paramTransactionListener);
        }
      }
    }
  }
}
