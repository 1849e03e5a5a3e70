package com.telmerex.event.file;

import com.telmerex.event.EventChannel;
import com.telmerex.event.EventDispatcher;
import com.telmerex.event.EventMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatcher which allows file changes to be monitored.
 *
 */
public class FileChangeDispatcher
   extends EventDispatcher
{
   private static Logger log = LoggerFactory.getLogger(FileChangeDispatcher.class);
   /**
    * The directory or file which should be monitored.
    */
   private File monitorLocation = null;

   /**
    * A list of all files that are currently being monitor in the directory of monitorLocation.
    */
   private ArrayList monitoredFiles = new ArrayList();

   /**
    * Contains the time the registered files where last known to be modified.
    */
   private Map monitoredFilesLastModified = new HashMap();

   /**
    * Last seen time when monitorLocation is a single file. Starting at 0 makes the first dispatch
    * broadcast FILE_CHANGED, unless lastModified also reports 0.
    */
   private long fileMonitorLastModified = 0;

   /**
    * Constructor creates the dispatcher for a specific channel to dispatch file change events to. This dispatcher
    * requires a reference to the channel.
    * @param channel the channel this dispatcher should be dispatching file notifications to.
    * @param monitorLocation the location of the files to be monitored.
    */
   public FileChangeDispatcher(EventChannel channel, File monitorLocation)
   {
      super(channel);
      this.monitorLocation = monitorLocation;
   }

   /**
    * Called by a monitor when the dispatcher is due to dispatch an event. This results in a check
    * for change in the directory contents, if the contents have changed then a events will be
    * broadcast.
    * @param monitor the monitor that has called the dispatch of this EventDispatcher.
    */
   public void dispatch(EventMonitor monitor)
   {
      File[] files = null;
      ArrayList updatedFiles = null;
      long timeUpdated;

      // Only one FILE_REMOVED is sent, for the location itself, with no per-file events for its
      // previous contents. The dispatcher then removes itself from the monitor.
      if(!monitorLocation.exists())
      {
         channel.broadcast(new FileChangeEvent(monitorLocation, FileChangeEvent.FILE_REMOVED));
         monitor.unregisterDispatcher(this);
         return;
      }

      if(monitorLocation.isDirectory())
      {
         files = monitorLocation.listFiles();
         // Deleted or unreadable since the check above: the next dispatch looks again and
         // reports a deleted location as removed.
         if(files == null)
         {
            return;
         }

         updatedFiles = new ArrayList(files.length);
         for(int i = 0; i < files.length; i++)
         {
            updatedFiles.add(files[i]);
         }

         // Sort the file list so by last modified date first and also by suffix order if modified at same time
         Collections.sort(updatedFiles, new LastModifiedFileComparator());

         // Order matters. Created records timestamps for new files, changed reads timestamps for
         // files in both lists, and removed sorts by the stored timestamps before deleting them.
         dispatchFileCreatedEvents(monitoredFiles, updatedFiles);
         dispatchFileChangedEvents(monitoredFiles, updatedFiles);
         dispatchFileRemovedEvents(monitoredFiles, updatedFiles);

         // Update the list contents to reflect the new updated directory list
         monitoredFiles = updatedFiles;
      }
      else
      {
         // A single file is tracked by its timestamp alone.
         timeUpdated = monitorLocation.lastModified();
         if(fileMonitorLastModified != timeUpdated)
         {
            fileMonitorLastModified = timeUpdated;
            channel.broadcast(new FileChangeEvent(monitorLocation, FileChangeEvent.FILE_CHANGED));
         }
      }
   }

   /**
    * Dispatches all FILE_CREATED events by calculating the difference in the two lists. A new list is
    * created (since .removeAll modifies) and then the .removeAll (containsAll) method is used to rip out
    * all files that are the same between the lists. What remains are the new files or handle removal.
    * @param oldFiles
    * @param newFiles
    */
   private void dispatchFileCreatedEvents(ArrayList oldFiles, ArrayList newFiles)
   {
      // File equality is by path. A file replaced under the same name is reported as changed, not
      // as removed and then created.
      ArrayList createdFiles = (ArrayList)newFiles.clone();
      File newFile = null;

      createdFiles.removeAll(oldFiles);

      // Sort the returned files again to insure that the zip suffix order is respected
      Collections.sort(createdFiles, new LastModifiedFileComparator());

      for(int i = 0; i < createdFiles.size(); i++)
      {
         newFile = (File)createdFiles.get(i);

         // Recorded before broadcasting, so the next dispatch compares against this time.
         monitoredFilesLastModified.put(newFile.getAbsolutePath(), new Long(newFile.lastModified()));
         channel.broadcast(new FileChangeEvent(newFile, FileChangeEvent.FILE_CREATED));
      }
   }

   /**
    * Dispatches all FILE_CHANGED events by calculating the difference in the two lists. A new list is
    * created (since .retainAll modifies) and then the .retainAll (containsAll) method is used to remove
    * all files that are different between the lists. All that remain in the list are the files that also
    * exist in the new list. The last modified times are compared and if the last modified time differs
    * the a changed event is broadcast.
    * @param oldFiles
    * @param newFiles
    */
   private void dispatchFileChangedEvents(ArrayList oldFiles, ArrayList newFiles)
   {
      ArrayList commonFiles = (ArrayList)oldFiles.clone();
      File currentFile = null;
      long currentFileModified;
      long previousFileModified;

      commonFiles.retainAll(newFiles);

      // Sort the returned files again to insure that the zip suffix order is respected
      Collections.sort(commonFiles, new LastModifiedFileComparator());

      for(int i = 0; i < commonFiles.size(); i++)
      {
         currentFile = (File)commonFiles.get(i);
         currentFileModified = currentFile.lastModified();
         // Every file in both lists got an entry when it was first seen as created, so the lookup
         // does not come back null.
         previousFileModified = ((Long)monitoredFilesLastModified.get(currentFile.getAbsolutePath())).longValue();

         // Any difference counts, including a timestamp that moved backwards.
         if(currentFileModified != previousFileModified)
         {
            monitoredFilesLastModified.put(currentFile.getAbsolutePath(), new Long(currentFileModified));
            channel.broadcast(new FileChangeEvent(currentFile, FileChangeEvent.FILE_CHANGED));
         }
      }
   }

   /**
    * Dispatches all FILE_REMOVED events by calculating the difference in the two lists. A new list is
    * created (since .removeAll modifies) and then the .removeAll (containsAll) method is used to remove
    * all files that still exist in the new list. All that remain in the list are the files that have been
    * removed; they are sorted by their last known modified time and a removed event is broadcast for each.
    * @param oldFiles
    * @param newFiles
    */
   private void dispatchFileRemovedEvents(ArrayList oldFiles, ArrayList newFiles)
   {
      // Removed files no longer exist on disk, so they are sorted by the stored times rather than
      // by File.lastModified.
      ArrayList removedFiles = (ArrayList)oldFiles.clone();
      File removedFile = null;

      removedFiles.removeAll(newFiles);

      // Sort the returned files again to insure that the zip suffix order is respected
      Collections.sort(removedFiles, new LastModifiedComparator(monitoredFilesLastModified));

      for(int i = 0; i < removedFiles.size(); i++)
      {
         removedFile = (File)removedFiles.get(i);

         // Deleted only after sorting, because the comparator reads these entries.
         monitoredFilesLastModified.remove(removedFile.getAbsolutePath());
         channel.broadcast(new FileChangeEvent(removedFile, FileChangeEvent.FILE_REMOVED));
      }
   }

   /**
    * Among files with equal timestamps, Content sorts before Abort, and Abort before Commit.
    */
   private static String[] SUFFIX_ORDER = {".Content.zip", ".Abort.zip", ".Commit.zip"};

   private static int getFileOrder(String filename)
   {
      for(int i = 0; i < SUFFIX_ORDER.length; i++)
      {
         if(filename.endsWith(SUFFIX_ORDER[i]))
         {
            return i;
         }
      }

      // Any other name gets 3 and sorts after all listed suffixes: "a.Commit.zip" gives 2, and
      // "a.txt" gives 3.
      return SUFFIX_ORDER.length;
   }

   /**
    * Compares 2 files using their last known modified times from the supplied map. If they are equal then
    * the suffix is used to sort files with the desired order.
    */
   private class LastModifiedComparator implements Comparator
   {
      private final Map modifiedTimes;

      private LastModifiedComparator(Map modifiedTimes)
      {
         this.modifiedTimes = modifiedTimes;
      }

      public int compare(Object o1, Object o2)
      {
         File file1 = (File)o1;
         File file2 = (File)o2;
         String filename1 = file1.getAbsolutePath();
         String filename2 = file2.getAbsolutePath();
         // Each file compared must have an entry in the map.
         long lastModified1 = ((Long)modifiedTimes.get(filename1)).longValue();
         long lastModified2 = ((Long)modifiedTimes.get(filename2)).longValue();

         if(lastModified1 > lastModified2)
         {
            return 1;
         }
         else if(lastModified1 < lastModified2)
         {
            return -1;
         }
         else
         {
            // The full path is used, which gives the same suffix match as the name, since no
            // suffix contains a separator.
            int order1 = getFileOrder(filename1);
            int order2 = getFileOrder(filename2);

            // Both orders lie in 0..3, so the difference cannot overflow.
            return order1 - order2;
         }
      }
   }

   /**
    * Compares 2 files using the last modified date. If they have the same last modified date then
    * the suffix is used to sort files with the desired order.
    */
   private static class LastModifiedFileComparator implements Comparator
   {
      public int compare(Object o1, Object o2)
      {
         File file1 = (File)o1;
         File file2 = (File)o2;
         // Reads the disk, so this comparator only suits files that still exist.
         long lastModified1 = file1.lastModified();
         long lastModified2 = file2.lastModified();

         if(lastModified1 > lastModified2)
         {
            return 1;
         }
         else if(lastModified1 < lastModified2)
         {
            return -1;
         }
         else
         {
            int order1 = getFileOrder(file1.getName());
            int order2 = getFileOrder(file2.getName());

            return order1 - order2;
         }
      }
   }
}
