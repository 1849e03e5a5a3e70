package com.telmerex.event;

/**
 * <p>Implements an abstract class that is used to implement a listener mask allowing the developer
 * to implement the filter to pluck out only messages that it is interested in.</p>
 */
public abstract class EventMask implements EventListener
{
   /**
    * Contains the real listener to publish to if accepted filter
    */
   protected EventListener listener = null;

   /**
    * Called on receiving of an event by the EventChannel this mask is subscribed to and the masks real
    * listener is notified of the event if it is not rejected.
    * @param event the event received from the Event Channel.
    * @param channelId the id of the channel that has received the event.
    */
   public abstract void handleEvent(Object event, String channelId);

   /**
    * Gets the real listener wrapped by this mask or <code>null</code> if none is set.
    * @return the real listener.
    */
   public EventListener getListener()
   {
      // EventChannel finds a listener's registration by comparing this value by identity.
      return listener;
   }

   /**
    * Sets the real listener that should have methods called on acceptance of an event.
    * @param listener the real listener.
    */
   protected void setListener(EventListener listener)
   {
      // Set by EventChannel.register. Each registration overwrites it, so one mask instance wraps
      // one listener at a time.
      this.listener = listener;
   }
}
