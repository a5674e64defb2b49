/*
 * Reads a key=value resource into a Hashtable and answers lookups by lowercased key, splitting
 * comma-separated values into String or int arrays. The constructor loads at once, and lookup
 * reloads when entries is null. The bytes of each input line are paired into 16-bit characters
 * before the key and value are split out.
 */
import java.io.InputStream;
import java.util.Hashtable;

public class StringTable {
   private Hashtable entries;
   private String resourcePath;

   public StringTable(String resource) {
      this.resourcePath = resource;
      this.load(resource);
   }

   public String get(String key) {
      return this.lookup(key.toLowerCase());
   }

   /**
    * A missing key yields {-1}; a non-numeric part throws NumberFormatException.
    */
   public int[] getIntArray(String key) {
      String[] strings = this.getStringArray(key);
      int[] result = new int[strings.length];

      for(int i = 0; i < strings.length; ++i) {
         result[i] = Integer.parseInt(strings[i]);
      }

      return result;
   }

   /**
    * The part count is commas + 1, so "a,,b" gives "a", "" and "b", and a trailing comma gives an
    * empty last part. A missing key gives {"-1"}.
    */
   public String[] getStringArray(String key) {
      String value = this.lookup(key.toLowerCase());
      if(value != null) {
         char[] chars = value.toCharArray();
         int count = 1;

         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] == ',') {
               ++count;
            }
         }

         String[] result = new String[count];
         int idx = 0;
         int start = 0;

         for(int i = 0; i < value.length(); ++i) {
            if(value.charAt(i) == ',') {
               result[idx] = value.substring(start, i);
               ++idx;
               start = i + 1;
            } else if(idx == count - 1) {
               result[idx] = value.substring(start, value.length());
               break;
            }
         }
         // The text after the last comma is stored here, which also covers a value with no comma.
         result[count - 1] = value.substring(start, value.length());

         return result;
      } else {
         return new String[]{"-1"};
      }
   }

   private String lookup(String key) {
      if(this.entries == null) {
         this.load(this.resourcePath);
      }

      return (String)this.entries.get(key.toLowerCase());
   }

   public int getInt(String key) {
      String value = this.lookup(key.toLowerCase());
      return value != null?Integer.parseInt(value):-1;
   }

   public void load(String resourcePath) {
      // The table is replaced before reading, so a failed read leaves it empty or only partly
      // filled.
      this.entries = new Hashtable();
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream(resourcePath);
         boolean atEnd = false;
         // One byte is read at a time and '\n' ends a line, so text after the final newline is
         // never stored.
         byte[] buffer = new byte[1];
         StringBuffer line = new StringBuffer();

         while(!atEnd) {
            if(stream.read(buffer) != -1) {
               if(buffer[0] == '\n') {
                  String s = line.toString().trim();
                  StringBuffer decoded = new StringBuffer("");
                  char[] chars = new char[s.length()];
                  byte[] raw = new byte[s.length()];
                  s.getChars(0, s.length(), chars, 0);

                  for(int i = 0; i < chars.length; ++i) {
                     raw[i] = (byte)chars[i];
                  }

                  // Each pair of bytes forms one little-endian 16-bit character.
                  try {
                     int i = 0;

                     int r;
                     int g;
                     // E.g. bytes 0x41, 0x00 give 'A'; with an odd count, the last byte gets a
                     // high byte of 0.
                     for(; i < raw.length; decoded.append((char)(r + (g << 8)))) {
                        r = raw[i++];
                        if(r < 0) {
                           r += 256;
                        }

                        if(i >= raw.length) {
                           g = 0;
                        } else {
                           g = raw[i++];
                           if(g < 0) {
                              g += 256;
                           }
                        }
                     }

                     s = decoded.toString();
                  } catch (Exception ex) {
                     System.out.println(ex);
                  }

                  // A line is kept only if it has no leading '#', more than two decoded characters
                  // and an '='. The split is at the first '=', and a repeated key keeps the later
                  // value.
                  if(!s.startsWith("#") && decoded.length() > 2 && s.indexOf('=') != -1) {
                     String key = s.substring(0, s.indexOf('=')).trim().toLowerCase();
                     String value = s.substring(s.indexOf('=') + 1).trim();
                     this.entries.put(key, value);
                  }

                  line.setLength(0);
               } else {
                  line.append((char)buffer[0]);
               }
            } else {
               atEnd = true;
            }
         }
      } catch (Exception e) {
         System.out.println("Error loading " + resourcePath + e);
         // The finally block still closes the stream after this early return.
         return;
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
            System.out.println("Error closing " + resourcePath + e);
         }

      }

   }
}
