package com.telmerex.event;

import com.telmerex.monitor.heartbeat.generator.HeartbeatGenerator;
import com.telmerex.util.LoggingThread;

import java.util.LinkedList;

/**
 * Monitor class contains a thread that dispatches EventDispatchers when they become due for dispatching.
 * When dispatchers are inserted into the monitor they are maintained in a schedule list in which they are
 * dispatched at the appropriate interval. The monitor sleeps until the time of first schedule and is notified
 * if dispatchers are added/removed to the list schedule list.
 *
 */
public class EventMonitor
   implements Runnable
{
   /**
    * Internally maintains a list of all scheduled dispatchers.
    */
   private LinkedList scheduledItems = new LinkedList();

   /**
    * Terminate flag is checked to see if this monitor should attempt to terminate.
    */
   private boolean terminate = false;

   /**
    * The monitor thread that the monitor instance runs in.
    */
    private Thread scheduleThread = new LoggingThread(this, "EventMonitor");

   /**
    * The item being dispatched, out of the schedule until it is rescheduled.
    */
   private ScheduledItem dispatchingItem = null;

   /**
    * Constructor finishes by starting the schedule thread.
    */
   public EventMonitor()
   {
      // The thread runs from construction until stop, so dispatchers can be registered at any time
      // after this.
      scheduleThread.start();
   }

   /**
    * Monitor thread main execution which checks for the scheduled item to have past the scheduled time
    * and dispatches the dispatcher. The dispatcher is rescheduled for the next dispatching if it is an
    * interval dispatcher. The scheduled item is removed from the list as part of the check.
    */
   public void run()
   {
      long waitTime = 0;
      ScheduledItem currentItem = null;
      long heartbeatuDelta = 0;

      while(!terminate)
      {
         currentItem = null;
         synchronized (scheduledItems)
         {
            // The head is re-read on every pass, because inserts and unregisters notify and may
            // change which item is first. stop ends the wait through terminate.
            while(!terminate && (currentItem == null || currentItem.eventTime > System.currentTimeMillis()))
            {
               // 100000 ms, so an empty schedule wakes every 100 seconds.
               waitTime = 100000;

               // If scheduled items waiting for dispatching then get the one that is next to be dispatched otherwise
               // if no items on the list just wait for say 100 seconds at a time.
               if(!scheduledItems.isEmpty())
               {
                  currentItem = (ScheduledItem)scheduledItems.getFirst();
                  waitTime = currentItem.eventTime - System.currentTimeMillis();
               }

               // If there is still time to wait for it then do it otherwise just continue to dispatching the scheduled
               // item.
               if(waitTime > 0)
               {
                  // Five times the wait, divided by 1000: a wait of 100000 gives 500, and a wait
                  // of 2000 gives 10.
                  heartbeatuDelta = (int)(5 * waitTime) / 1000;
                  // register the heartbeat telling we are not ready yet to stop collecting (wakeup every 20% of delay)
                  HeartbeatGenerator.registerThreadHeartbeat((int)heartbeatuDelta);
                  try
                  {
                     // Releases the lock while waiting, so insertScheduledItem and
                     // unregisterDispatcher can run. An early wake recomputes the wait; the
                     // interrupt from stop ends it.
                     scheduledItems.wait(waitTime);
                  }
                  catch(InterruptedException ex)
                  {
                  }
               }
            }
         }

        // the heartbeat telling we are not ready yet to stop collecting
        HeartbeatGenerator.registerThreadHeartbeat(900);
         // If there is still an event to process and all elements in the schedule have past the schedule time
        if(currentItem != null && currentItem.eventTime <= System.currentTimeMillis())
         {
            // Get rid of the scheduled item and dispatch it.
            synchronized (scheduledItems)
            {
               // Removed under the lock, then dispatched outside it, so other threads can register
               // or unregister while dispatch runs.
               scheduledItems.remove(currentItem);
               dispatchingItem = currentItem;
            }
            currentItem.dispatcher.dispatch(this);

            // Register the item again if its an interval dispatcher
            if(currentItem.interval > 0)
            {
               // Only interval items come back; an item from scheduleDispatcher has interval 0 and
               // runs once.
               reschedule(currentItem);
            }
         }
      }

      // Reached only after stop has set terminate.
      HeartbeatGenerator.registerThreadTerminating();
   }

   /**
    * Stops this monitor and all scheduled dispatches will be halted.
    */
   public void stop()
   {
      // terminate is checked at the top of the loop; the interrupt cuts short a wait in progress.
      terminate = true;
      scheduleThread.interrupt();
   }

   /**
    * Reschedules a scheduling item, only applicable for interval scheduling items.
    * @param item the item to reschedule for its next dispatch.
    */
   private void reschedule(ScheduledItem item)
   {
      // Based on the previous due time, not the current time, so slow dispatches do not drift.
      // With eventTime 1000 and interval 500, the next time is 1500, even if dispatch ended at
      // 1700, and it then runs at once.
      synchronized (scheduledItems)
      {
         // unregisterDispatcher set the interval to 0 if it ran during the dispatch
         if(item.interval > 0)
         {
            item.eventTime += item.interval;

            insertScheduledItem(item);
         }
      }
   }

   /**
    * Registers an event dispatcher with the monitor. The event dispatcher will start receiving dispatch calls
    * from the monitor at the interval specified.
    * @param dispatcher the dispatcher to register with the monitor.
    * @param interval the dispatcher interval is the amount of time to elapse between dispatcher calls.
    */
   public void registerDispatcher(EventDispatcher dispatcher, long interval)
   {
      // The first dispatch is due immediately.
      ScheduledItem item = new ScheduledItem(System.currentTimeMillis(), dispatcher, interval);

      insertScheduledItem(item);
   }

   /**
    * Schedules an dispatcher with the monitor for a single schedule.
    * @param dispatcher the dispatcher to register with the monitor.
    * @param eventTime the time for which the receiver of this event should be sent to the dispatcher.
    */
   public void scheduleDispatcher(EventDispatcher dispatcher, long eventTime)
   {
      ScheduledItem item = new ScheduledItem(eventTime, dispatcher);

      insertScheduledItem(item);
   }

   /**
    * <p>Inserts a ScheduledItem into the internal schedule. This is done by iterating
    * the list and comparing the event time of the existing entries with the event time of the new
    * entry to find the location it belongs in the list.</p>
    * @param item the item that should be inserted into the maintained schedule.
    */
   private void insertScheduledItem(ScheduledItem item)
   {
      ScheduledItem currentItem = null;
      int insertIndex = 0;
      boolean inserted = false;

      synchronized (scheduledItems)
      {
         while(!inserted)
         {
            currentItem = null;

            // Reading past the end of the list throws, in which case the
            // item is inserted at the end.
            try
            {
               currentItem = (ScheduledItem)scheduledItems.get(insertIndex);
            }
            catch(IndexOutOfBoundsException ioobe)
            {
               currentItem = null;
            }

            if(currentItem != null)
            {
               // Strictly greater, so a new item goes after existing items with the same time,
               // keeping their insertion order.
               if(currentItem.eventTime > item.eventTime)
               {
                  scheduledItems.add(insertIndex, item);
                  inserted = true;
               }
               else
               {
                  insertIndex++;
               }
            }
            else
            {
               scheduledItems.add(item);
               inserted = true;
            }
         }

         // Only if the item has been inserted as the first item in the schedule
         if(insertIndex == 0)
         {
            // Notify to change wait time
            scheduledItems.notifyAll();
         }
      }
   }

   /**
    * Removes dispatcher from scheduling.
    * @param dispatcher to be removed
    */
   public void unregisterDispatcher(EventDispatcher dispatcher)
   {
      ScheduledItem item = null;

      synchronized (scheduledItems)
      {
         // Walks backwards so that removing by index does not shift entries not yet visited.
         for(int i = scheduledItems.size() - 1; i >= 0 ; i--)
         {
            item = (ScheduledItem)scheduledItems.get(i);
            if(item.dispatcher == dispatcher)
            {
               // run may hold the item already; interval 0 keeps it from being rescheduled
               item.interval = 0;
               scheduledItems.remove(i);
            }
         }
         // An item out of the schedule while it is dispatched is not rescheduled.
         if(dispatchingItem != null && dispatchingItem.dispatcher == dispatcher)
         {
            dispatchingItem.interval = 0;
         }

         // Wakes run so it re-reads the head in case the removed item was first.
         scheduledItems.notifyAll();
      }
   }

   /**
       * Implements a class that contains information associated to each item that is scheduled for dispatching.
    */
   private class ScheduledItem
   {
      /**
       * The time in which this item should be dispatched.
       */
      public long eventTime;

      /**
       * The dispatcher to dispatch the event scheduling occurred for.
       */
      public EventDispatcher dispatcher;

      /**
       * The interval at which this item should be dispatched until unregistered.
       */
       public long interval = 0;

      /**
       * Creates an event dispatcher scheduled dispatched with the time of dispatch supplied.
       * @param eventTime the time at which the event should be dispatched.
       * @param dispatcher the dispatcher to dispatch when the specified time occurs.
       */
       public ScheduledItem(long eventTime, EventDispatcher dispatcher)
      {
         // interval stays 0, which marks a one-shot item.
         this.eventTime = eventTime;
         this.dispatcher = dispatcher;
      }

      /**
       * Creates an event dispatcher interval dispatched with the time of first schedule and the schedule interval.
       * @param eventTime the time at which the first scheduled event should be dispatched.
       * @param dispatcher the dispatcher to dispatch when the specified time occurs.
       * @param interval the interval at which additional scheduled events should occur.
       */
       public ScheduledItem(long eventTime, EventDispatcher dispatcher, long interval)
      {
         this.eventTime = eventTime;
         this.dispatcher = dispatcher;
         this.interval = interval;
      }
   }

}
