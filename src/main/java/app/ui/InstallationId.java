/*
 * Gives the app installation a stable random ID. The first call writes a UUID to an INSTALLATION
 * file in the app's files directory, and the value read back is kept in a static cache. The method
 * is synchronized, so concurrent first calls do not both create the file.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/*
    Provides an ID for this installation of the app.
*/
public final class InstallationId {
   /**
    * Stays null after a failed read or write, so the method returns null and the next call tries
    * the file again.
    */
   private static String cachedId;

   /**
    * Installation ID represented as a random UUID stored in the app's files directory
    */
   public synchronized static String getInstallationId(Context context) {
      if (cachedId == null) {
         File installation = new File(context.getFilesDir(), "INSTALLATION");
         try {
            if (!installation.exists()) {
               writeNewIdFile(installation);
            }
            cachedId = readIdFile(installation);
         } catch (Exception e) {
         }
      }

      return cachedId;
   }

   private static String readIdFile(File installation) throws IOException {
      final RandomAccessFile f = new RandomAccessFile(installation, "r");
      final byte[] bytes = new byte[(int) f.length()];
      f.readFully(bytes);
      f.close();
      return new String(bytes);
   }

   private static void writeNewIdFile(File installation) throws IOException {
      final FileOutputStream out = new FileOutputStream(installation);
      final String id = UUID.randomUUID().toString();
      out.write(id.getBytes());
      out.close();
   }
}
