package com.telmerex.event;

/**
 * Implements an abstract event dispatcher. A concrete implementation should extend this base class and
 * implement the dispatch method in order to detect an event based on a polling system such as polling a database
 * table for new entries. The concrete dispatcher should be constructed with a reference to the channel that
 * will be broadcasted to on event.
 */
public abstract class EventDispatcher
{
   /**
    * Channel for events
    */
   protected EventChannel channel = null;

   /**
    * Constructor requires the channel that should receive the event dispatch when it occurs.
    * @param channel the channel that should receive the messages on the dispatch call.
    */
   public EventDispatcher(EventChannel channel)
   {
      // dispatch is called on the EventMonitor's own thread, so a subclass's broadcasts run on
      // that thread and are serialized by the channel's lock.
      this.channel = channel;
   }

   /**
    * Called on dispatching of this event, should attempt to retrieve events and if any such events are found
    * broadcast them to the channel.
    * @param monitor the monitor that has called the dispatch of this EventDispatcher.
    */
   public abstract void dispatch(EventMonitor monitor);
}
