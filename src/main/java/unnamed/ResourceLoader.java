/*
 * Loads resources by integer index through the Drawable.paths table, as images, streams or byte
 * arrays. readBytes sizes its buffer from Drawable.sizes at the same index and reads exactly that
 * many bytes, while readBytesByIndex first translates its index through ResourceIndex.byteIndices.
 * loadImage returns null on any failure, and readBytes returns null when the stream is missing or
 * shorter than the recorded size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader implements ImageLoader, Drawable, ByteLoader, ResourceReader, ResourceIndex {
   public static Image loadImage(int index) {
      try {
         return Image.createImage(Drawable.paths[index]);
      } catch (Throwable e) {
         return null;
      }
   }

   public final InputStream openStream(int index) {
      return this.getClass().getResourceAsStream(Drawable.paths[index]);
   }

   public final byte[] readBytesByIndex(int index) {
      return this.readBytes(ResourceIndex.byteIndices[index]);
   }

   public final byte[] readBytes(int index) {
      byte[] bytes = new byte[Drawable.sizes[index]];

      try {
         DataInputStream stream = new DataInputStream(this.openStream(index));
         stream.readFully(bytes);
         stream.close();
         return bytes;
      } catch (Exception e) {
         return null;
      }
   }
}
