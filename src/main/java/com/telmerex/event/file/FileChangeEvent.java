package com.telmerex.event.file;

import java.io.File;
import java.io.IOException;

/**
 * Event containing the details of file change.
 *
 */
public class FileChangeEvent
{
   /**
    * Event type raised on the creating of a new file in a watched directory.
    */
   public static final int FILE_CREATED = 0x0001;

   /**
    * Event type raised on the modification of an existing file in a watched directory.
    */
   public static final int FILE_CHANGED = 0x0002;

   /**
    * Event type raised on the removal of a file from a watched directory.
    */
   public static final int FILE_REMOVED = 0x0003;

   /**
    * The file that this event is describing the change occurrences for.
    */
   private File file = null;

   /**
    * The type of file change that has occurred.
    */
   private int eventType = 0;

   /**
    * Constructor creates the instance and sets the type of the file change event and the file
    * that the event is detailing.
    * @param file the file that has changed.
    * @param eventType the type of event occurred.
    */
   public FileChangeEvent(File file, int eventType)
   {
      // The type is not checked. A value other than the three constants still builds an event.
      this.eventType = eventType;
      this.file = file;
   }

   /**
    * Generates a string representation of this event.
    * @return the string representation of this event.
    */
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      buffer.append("[FileChangeEvent type=");
      switch(eventType)
      {
         case FILE_CREATED:
            buffer.append("FILE_CREATED");
            break;

         case FILE_CHANGED:
            buffer.append("FILE_CHANGED");
            break;

         case FILE_REMOVED:
            buffer.append("FILE_REMOVED");
            break;

         // An unknown type leaves the text after "type=" empty.
         default:
            break;
      }
      buffer.append(" file=");
      try
      {
         // If the canonical path cannot be resolved, the path is left out and the rest of the
         // string is still built.
         buffer.append(file.getCanonicalPath());
      }
      catch (IOException ioe)
      {}
      buffer.append(" lastModified=");
      // For a removed file this prints 0, since File.lastModified returns 0 for a missing file.
      buffer.append(file.lastModified());
      buffer.append(']');

      return buffer.toString();
   }

   /**
    * Gets the file that this event was sent for.
    * @return the file that this event was dispatched for.
    */
   public File getFile()
   {
      return file;
   }

   /**
    * Gets the type of event that this instance describes.
    * @return the event type for this event.
    */
   public int getEventType()
   {
      return eventType;
   }
}
