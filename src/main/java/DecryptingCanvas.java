/*
 * Shows a black full-screen canvas with an optional centred image for a fixed run of frames, and
 * decrypts byte streams with a hand-written RC4 cipher and SHA-1 digest. decryptStream reads the
 * whole stream, builds a 16-byte key from decoded strings and hands both to decryptPayload.
 * decryptPayload hashes the header and key into a session key, seeds RC4 with it, decrypts, then
 * rehashes the output to check the trailing digest. The RC4 fields must be set by initKeyState
 * before crypt, and the digest fields must go through resetDigest, then updateDigest, then digest
 * in that order. Each method first compares a static guard against IntegrityTable.checksums and
 * returns early (null, 0 or nothing) on mismatch.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DecryptingCanvas extends Canvas implements Runnable {

  /**
   * Drawn centred by paint; while null, only the black fill appears.
   */
  private Image image;
 
  // Shown for duration ms, a frame every frameDelay ms as in GameScreen's loop.
  private int frameDelay = 62;
  private long duration = 3000L;
  /**
   * Counts frame budget rather than wall-clock time: each shown frame adds frameDelay even when
   * the frame took longer.
   */
  private long elapsed;

  /**
   * decryptPayload rejects any input whose first byte differs from this value.
   */
  private byte headerMarker = (byte)2;

  // RC4 stream cipher state
  private final byte[] sbox = new byte[256];
  /**
   * Kept between crypt calls so consecutive calls continue one keystream instead of restarting it.
   */
  private int rc4I, rc4J;

  // SHA-1 digest state (manually implemented; no external crypto library)
  private int hash0;
  private int hash1;
  private int hash2;
  private int hash3;
  private int hash4;
  /**
   * Counts bits of completed 64-byte blocks only (512 per processBlock); writeDigest adds the
   * bytes still pending.
   */
  private long bitCount;
  /**
   * Number of bytes waiting in buffer for a full block, always below 64 between calls.
   */
  private int bufferLength;
  private byte[] buffer;
  private int[] schedule;

  // Encoded key parts, decoded with decodeString
  private static String[] keyStrings = {
      "",
      "",
      "",
  };

  // === RC4 stream cipher ===

  private final void initKeyState(byte[] keyData) {
    // If the guard does not match, sbox is left as it was and the later crypt output depends on
    // stale state.
    if (guardKey11 != IntegrityTable.checksums[11]) {
      return;
    }
    int i = 0;
    while (i < 256) {
      sbox[i] = (byte) i;
      i = i + 1;
    }
    int j = 0;
    i = 0;
    while (i < 256) {
      // The bytes are signed, but & 0xff reduces the sum mod 256, so a byte of -1 plus a byte of 3
      // still gives index 2.
      j = (j + sbox[i] + keyData[i % keyData.length]) & 0xff;
      byte t = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = t;
      i = i + 1;
    }
    rc4I = 0;
    rc4J = 0;
  }

  private final void crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
    if (guardCrypt9 != IntegrityTable.checksums[9]) {
      return;
    }
    int i = rc4I;
    int j = rc4J;
    int n = 0;
    while (n < length) {
      i = (i + 1) & 0xff;
      j = (j + sbox[i]) & 0xff;
      byte t = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = t;
      // The keystream byte indexes sbox by the sum of the two swapped entries; XOR makes
      // encryption and decryption the same operation.
      byte streamByte = sbox[(sbox[i] + sbox[j]) & 0xff];
      output[outputOffset + n] = (byte) (input[inputOffset + n] ^ streamByte);
      n = n + 1;
    }
    rc4I = i;
    rc4J = j;
  }

  // === SHA-1 digest ===

  private final void resetDigest() {
    if (guardDigest8 != IntegrityTable.checksums[8]) {
      return;
    }
    // Standard SHA-1 initial chaining values; fresh buffer and schedule arrays are allocated
    // because writeDigest discards them.
    hash0 = 1732584193;
    hash1 = -271733879;
    hash2 = -1732584194;
    hash3 = 271733878;
    hash4 = -1009589776;
    bitCount = 0;
    bufferLength = 0;
    buffer = new byte[64];
    schedule = new int[80];
  }

  private final void updateDigest(byte[] data, int offset, int length) {
    if (guardDigest8 != IntegrityTable.checksums[8]) {
      return;
    }
    // Tops up a partial block first: with 50 bytes pending and 20 new, 14 complete the block and 6
    // remain to be stored.
    if (bufferLength > 0) {
      int remaining = 64 - bufferLength;
      if (length >= remaining) {
        System.arraycopy(data, offset, buffer, bufferLength, remaining);
        processBlock(buffer, 0);
        bufferLength = 0;
        offset = offset + remaining;
        length = length - remaining;
      }
    }
    while (length >= 64) {
      processBlock(data, offset);
      offset = offset + 64;
      length = length - 64;
    }
    if (length > 0) {
      System.arraycopy(data, offset, buffer, bufferLength, length);
      bufferLength = bufferLength + length;
    }
  }

  private final byte[] digest() {
    if (guardBlock10 != IntegrityTable.checksums[10]) {
      return null;
    }
    byte[] result = new byte[20];
    writeDigest(result, 0);
    return result;
  }

  private final void writeDigest(byte[] output, int outputOffset) {
    if (guardString12 != IntegrityTable.checksums[12]) {
      return;
    }
    byte[] buf = buffer;
    if (buf != null) {
      int pos = bufferLength;
      // Length in bits of all data hashed, needed for the final padding block.
      long totalBits = bitCount + (long) (pos << 3);
      buf[pos++] = (byte) 0x80;
      // After the 0x80 byte the 8-byte length must fit at 56: 55 pending bytes fit in one block,
      // while 56 or more need an extra zero block.
      if (pos <= 56) {
        while (pos < 56) {
          buf[pos++] = 0;
        }
      } else {
        while (pos < 64) {
          buf[pos++] = 0;
        }
        processBlock(buf, 0);
        pos = 0;
        while (pos < 56) {
          buf[pos++] = 0;
        }
      }
      writeInt(buf, 56, (int) (totalBits >> 32));
      writeInt(buf, 60, (int) totalBits);
      processBlock(buf, 0);
      // Nulling buffer means a second call skips padding and re-emits the same hash; resetDigest
      // must run before hashing anything new.
      buffer = null;
      schedule = null;
    }
    writeInt(output, outputOffset, hash0);
    writeInt(output, outputOffset + 4, hash1);
    writeInt(output, outputOffset + 8, hash2);
    writeInt(output, outputOffset + 12, hash3);
    writeInt(output, outputOffset + 16, hash4);
  }

  private final void processBlock(byte[] data, int offset) {
    if (guardBlock10 != IntegrityTable.checksums[10]) {
      return;
    }
    int[] w = schedule;
    int idx = 0;
    while (idx < 16) {
      // Reads 16 big-endian words; the first byte needs no mask because its sign bits are shifted
      // out past bit 31.
      w[idx] = (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
      offset = offset + 4;
      idx = idx + 1;
    }
    while (idx < 80) {
      int xor = w[idx - 3] ^ w[idx - 8] ^ w[idx - 14] ^ w[idx - 16];
      // Message schedule expansion: XOR of four earlier words rotated left by one.
      w[idx] = (xor << 1) | (xor >>> 31);
      idx = idx + 1;
    }

    int a = hash0;
    int b = hash1;
    int c = hash2;
    int d = hash3;
    int e = hash4;

    int step = 0;
    while (step < 20) {
      // Each of the four 20-step stages uses its own boolean function and additive constant; a, b,
      // c, d, e rotate through one 5-word pipeline.
      int val = (a << 5) | (a >>> 27);
      int tmp = val + ((b & c) | (~b & d)) + e + w[step] + 1518500249;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
      step = step + 1;
    }
    while (step < 40) {
      int val = (a << 5) | (a >>> 27);
      int tmp = val + (b ^ c ^ d) + e + w[step] + 1859775393;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
      step = step + 1;
    }
    while (step < 60) {
      int val = (a << 5) | (a >>> 27);
      int tmp = val + ((b & c) | (b & d) | (c & d)) + e + w[step] - 1894007588;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
      step = step + 1;
    }
    while (step < 80) {
      int val = (a << 5) | (a >>> 27);
      int tmp = val + (b ^ c ^ d) + e + w[step] - 899497514;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
      step = step + 1;
    }

    hash0 = hash0 + a;
    hash1 = hash1 + b;
    hash2 = hash2 + c;
    hash3 = hash3 + d;
    hash4 = hash4 + e;
    // Every processed block, whether from data or from buffer, adds exactly 512 bits.
    bitCount = bitCount + 512;
  }

  private static void writeInt(byte[] output, int offset, int value) {
    if (guardPayload13 != IntegrityTable.checksums[13]) {
      return;
    }
    output[offset] = (byte) (value >>> 24);
    output[offset + 1] = (byte) (value >>> 16);
    output[offset + 2] = (byte) (value >>> 8);
    output[offset + 3] = (byte) value;
  }

  // Reads the input stream into a buffer and builds a 16-byte key from the decoded key strings, then delegates to decryptPayload.
  public final byte[] decryptStream(InputStream inputStream) {
    if (guardPayload13 != IntegrityTable.checksums[13]) {
      return null;
    }
    byte[] buffer = new byte[1024];
    int available = -1;
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Loops until read returns 0 or -1, collecting the entire stream in memory before any
      // decryption.
      while ((available = inputStream.read(buffer)) > 0) {
        output.write(buffer, 0, available);
      }
      byte[] key = new byte[16];
      // Key bytes 0..7 come from keyStrings[1] and 8..15 from keyStrings[0]; a decoded string
      // shorter than 8 bytes makes the copy throw, which returns null.
      System.arraycopy(decodeString(keyStrings[1]).getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeString(keyStrings[0]).getBytes(), 0, key, 8, 8);
      return decryptPayload(key, output.toByteArray());
    } catch (Exception e) {
      return null;
    }
  }

  // Derives the RC4 key as SHA-1 over header bytes 1..7 and the given key, decrypts everything after the 8-byte header, then verifies the trailing SHA-1 digest
  private final byte[] decryptPayload(byte[] key, byte[] buffer) {
    if (guardPayload13 != IntegrityTable.checksums[13]) {
      return null;
    }
    int contentLength = buffer.length;
    // 36 is the minimum: 8 header bytes, 8 bytes of size and marker, and a 20-byte digest.
    if (contentLength < 36 || buffer[0] != headerMarker) {
      throw new IllegalArgumentException(); // caught above
    }
    // Session key: SHA-1 over header bytes 1..7 followed by the key
    resetDigest();
    updateDigest(buffer, 1, 7);
    updateDigest(key, 0, key.length);
    byte[] sessionKey = digest();

    // Initialize RC4 sbox with the session key
    initKeyState(sessionKey);

    // Decrypt content with the remaining buffer 
    byte[] decrypted = new byte[contentLength - 8];
    crypt(buffer, 8, decrypted, 0, contentLength - 8);

    // Verify integrity, then return content
    resetDigest();
    updateDigest(buffer, 0, 8);
    // The check covers the plaintext header and the decrypted bytes before the digest, not the
    // digest itself.
    updateDigest(decrypted, 0, contentLength - 28);

    byte[] expected = digest();
    int i = 0;
    while (i < 20) {
      if (expected[i] != decrypted[contentLength - 28 + i]) {
        throw new IllegalArgumentException();
      }
      i = i + 1;
    }
    // Output length comes from the declared size, but the copy always moves contentLength - 36
    // bytes; a smaller declared size makes arraycopy throw, caught in decryptStream.
    int originalSize = readInt(decrypted, 0);
    int end = readInt(decrypted, 4);
    byte[] output = new byte[originalSize];
    // The second word must be -1; any other value rejects the payload even after the digest
    // matched.
    if (end == -1) {
      System.arraycopy(decrypted, 8, output, 0, contentLength - 36);
      return output;
    } else {  // caught above
      throw new IllegalArgumentException();
    }
  }

  private static int readInt(byte[] data, int offset) {
    if (guardDigest8 != IntegrityTable.checksums[8]) {
      return 0;
    }
    return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
  }

  // === Game loop ===

  public final void run() {
      if (guardCrypt9 != IntegrityTable.checksums[9]) {
          return;
      }
      // With 62 ms frames and a 3000 ms budget, the loop stops after the 49th shown frame (49 × 62
      // = 3038); time while not shown is never counted.
      while(elapsed <= duration){
          if(isShown()){
              long start = System.currentTimeMillis();
              tick();
              repaint();
              serviceRepaints();
              // Sleep only fills the rest of the frame; a frame slower than frameDelay runs the
              // next one immediately.
              int delta = (int)(System.currentTimeMillis() - start);
              if (delta < frameDelay) {
                  try {
                      Thread.sleep(frameDelay - delta);
                  } catch(Exception e){}
                  elapsed += frameDelay;
              } else {
                  elapsed += frameDelay;
              }
          }
      }
      cleanup();
      try {
          release();
      } catch (Exception e){}
  }

  private final void cleanup(){
      if (guardCrypt9 != IntegrityTable.checksums[9]) {
          return;
      }
  }

  private final void tick(){
      if (guardString12 != IntegrityTable.checksums[12]) {
          return;
      }
  }

  public final void release() throws Exception{
      if (guardCrypt9 != IntegrityTable.checksums[9]) {
          return;
      }
  }

  protected final void paint(Graphics graphics){
      if (guardCrypt9 != IntegrityTable.checksums[9]) {
          return;
      }
      // Clears to black every frame before optionally drawing the image.
      graphics.setColor(0);
      graphics.fillRect(0,0,this.getWidth(),this.getHeight());
      graphics.setColor(16777215);
      if(image != null){
          graphics.drawImage(image, this.getWidth()/2, this.getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
      }
  }

  // === XOR string decoding ===

  public static String decodeString(String encoded) {
    if (guardString12 != IntegrityTable.checksums[12]) {
      return null;
    }
    char[] chars = new char[encoded.length()];
    encoded.getChars(0, encoded.length(), chars, 0);
    char key = 0;
    for (int i = 0; i < chars.length; i++) {
      // Subtraction binds tighter than XOR, so each char becomes (c - 1) ^ i: a 'b' at index 0
      // becomes 'a'.
      chars[i] = (char) (chars[i] - 1 ^ key++);
    }
    return new String(chars);
  }

  // === Integrity tables ===

  public static int guardDigest8 = 39109;
  public static int guardCrypt9 = 33389;
  public static int guardBlock10 = 56480;
  public static int guardKey11 = 12728;
  public static int guardString12 = 30344;
  public static int guardPayload13 = 18386;

}
