package com.telmerex.event;

/**
 * Interface used to implement a class that wishes to be an event receiver.
 *
 */
public interface EventListener
{
   /**
    * Called by the EventChannel or EventMask on receiving of an event.
    * @param event the event received.
    * @param channelId the id of the channel that has received the event.
    */
   public void handleEvent(Object event, String channelId);
}
