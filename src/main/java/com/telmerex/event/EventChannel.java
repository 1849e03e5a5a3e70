package com.telmerex.event;

import com.telmerex.licensing.LicenseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a communication channel that allows other classes to register for events. When an event is dispatched
 * all subscribers of the channel will be notified.
 */
public class EventChannel
{
   /**
    * Shared by all channels for debug and error output during broadcasts.
    */
   private static Logger log = LoggerFactory.getLogger(EventChannel.class);
   /**
    * A map of all channels indexed on and accessable by their channel id.
    */
   private static HashMap channels = new HashMap();

   /**
    * A collection of all subscribed event listeners
    */
   private ArrayList listeners = new ArrayList();

   /**
    * The channel id of this EventChannel
    */
   protected String channelId = "";

   /**
    * Protected constructor enforces that external objects must use the Factory methods to retrieve channel instances.
    * @param channelId the channel id for this channel
    */
   protected EventChannel(String channelId)
   {
      this.channelId = channelId;
   }

   /**
    * Retrieves a channel from the internal channel mapping.
    * @param channelId the channel id for which the instances should be retrieved.
    * @return the channel instance or null if no channel exists with the id.
    */
   public static synchronized EventChannel getChannel(String channelId)
   {
      return (EventChannel)channels.get(channelId);
   }

   /**
    * Retrieves a channel from the internal channel mapping if the channel exists,
    * otherwise the channel is created and returned.
    * @param channelId the channel id for which the instances should be retrieved.
    * @return the channel instance newly created or if one already existed the existing instance.
    */
   public static synchronized EventChannel createChannel(String channelId)
   {
      EventChannel result = null;

      result = getChannel(channelId);
      if(result == null)
      {
         result = new EventChannel(channelId);

         // Stored before returning, so later getChannel or createChannel calls with the same id
         // get this same instance.
         channels.put(channelId, result);
      }

      return result;
   }

   /**
    * Registers an event listener with this channel, the listener will be notified of all received events.
    * @param listener the event listener to register with this channel.
    */
   public void register(EventListener listener)
   {
      register(listener, null);
   }

   /**
    * Registers an event listener with this channel, the listener will be notified of all received events. An event
    * mask allows the listener to filter only those events in which it is interested in.
    * @param listener the event listener to register with this channel.
    * @param mask the event mask to filter out events that the listener is not interested in being notified about.
    */
   public synchronized void register(EventListener listener, EventMask mask)
   {
      EventMask currentMask = null;

      if(listener != null)
      {
         currentMask = getMask(listener);

         // If already registered, remove registration to associate with new mask if set
         if(currentMask != null)
         {
            // Drops the old mask, so a listener is wrapped by at most one mask after a masked
            // re-registration.
            listeners.remove(currentMask);
         }

         if(mask != null)
         {
            // Store the listener with the mask, the mask publically only knows about this EventChannel including the
            // Masks real listener behind the scenes.
            mask.setListener(listener);
            // A plain registration of the same listener gives way to the masked one.
            listeners.remove(listener);
            // The mask, not the listener, goes into the list. Broadcast calls the mask, and the
            // mask decides whether to forward to the real listener.
            listeners.add(mask);
         }
         else
         {
            // Only add the listener if it was not already registered
            if(!listeners.contains(listener))
            {
               listeners.add(listener);
            }
         }
      }
   }

   /**
    * Unregisters an event listener from this channel, the listener will no longer be notified of received events.
    * @param listener the event listener to unregister from this channel.
    */
   public synchronized void unregister(EventListener listener)
   {
      // A masked registration is found and removed first; otherwise the plain listener entry is
      // removed, if present.
      EventMask mask = getMask(listener);
      if(mask != null)
      {
         listeners.remove(mask);
      }
      else
      {
         listeners.remove(listener);
      }
   }

   /**
    * Dispatches the supplied event to all listeners of this channel.
    *
    * @param event the event to dispatch to listeners of this channel.
    */
   public synchronized void broadcast(Object event)
   {
      EventListener listener = null;

      if (log.isDebugEnabled())
      {
         log.debug("Broadcasting " + event);
      }
      // Listeners are called in registration order. size() is read on every pass, so an entry
      // added re-entrantly from handleEvent on this thread is reached in the same broadcast.
      for(int i = 0; i < listeners.size(); i++)
      {
         listener = (EventListener)listeners.get(i);

         try
         {
            listener.handleEvent(event, channelId);
         }
         catch (LicenseException e)
         {
            log.error("Licensing Exception Encountered!", e);
            // Stops the broadcast, so later listeners are not notified. It must be unchecked,
            // since broadcast declares no exceptions.
            throw e;
         }
         catch (Throwable t)
         {
            // Any other failure is only logged, and the loop moves on to the next listener.
            log.error("Something went wrong during the processing of the event " + event + " for listener " + listener, t);
         }
      }
   }

   /**
    * Gets the event listener "mask"
    * @param listener the real listener wrapped by the mask
    * @return the event listener "mask"
    */
   private EventMask getMask(EventListener listener) {
      // Matches by identity and returns the first mask wrapping the listener. Returns null when
      // the listener is registered plainly or not at all.
      Iterator iterator = listeners.iterator();
      EventMask result = null;
      Object registeredListener = null;
      EventMask mask;
      boolean foundListener = false;

      while(iterator.hasNext() && !foundListener)
      {
         registeredListener = iterator.next();
         if(registeredListener instanceof EventMask)
         {
            mask = (EventMask)registeredListener;
            if(mask.getListener() == listener)
            {
               foundListener = true;
               result = mask;
            }
         }
      }

      return result;
   }
}
