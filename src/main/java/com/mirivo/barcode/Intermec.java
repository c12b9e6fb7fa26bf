/*
 * Queues scanner-engine configuration records and sends them as one batch, queries the engine, and
 * runs a firmware download over a transport that subclasses supply through write, read, init and
 * updateMode. The enable and set methods append three-byte records to the shared mSettings buffer,
 * which saveSymbology hands to init and then clears, so no record reaches the device until
 * saveSymbology is called. Replies collect in mReadBuffer through the private timed read, and
 * unconsumed bytes carry over to the next call. updateFirmware switches updateMode on, sends the
 * loader through downloadDriver, exchanges framed commands, streams the image in 256-byte chunks
 * and switches updateMode off again in a finally block.
 */
package com.mirivo.barcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Mirivo device symbology programming
 * 
 */
public abstract class Intermec {

  /**
	 * Write buffer to device
	 * 
	 * @param buffer
	 *          The buffer data.
	 * @throws IOException
	 */
	protected abstract void write(byte[] buffer) throws IOException;

  /**
	 * Read data from device
	 * 
	 * @throws IOException
	 */
	protected abstract byte[] read() throws IOException;

  /**
	 * Initialize the barcode device with specific command
	 */
	protected abstract void init(byte[] command) throws IOException;

  /**
	 * Send update mode data to the barcode device
	 */
	protected abstract void updateMode(byte[] command) throws IOException;
  
  /**
   * Builds a record of group byte, function byte and 1 or 0, and only queues it; for example
   * enableCode128(true) queues 43 40 01, which becomes 41 43 40 01 if it is the first record since
   * the last save.
   */
  public void enableSymbology(int gid, int fid, boolean enable) throws IOException {
    final byte[] data = new byte[] {
        (byte) gid, (byte) fid, (byte) ( enable ? 1 : 0 )
    };
    sendCommand(data);
  }

  public void sendCommand(byte[] data) throws IOException {
    // The 0x41 lead byte is written only while the buffer is empty, which holds at first use and
    // after each saveSymbology reset, so each batch carries it once.
    if (mSettings.size() == 0) {
      mSettings.write(0x41);
    }
    mSettings.write(data);
  }
  
  /**
   * Queues a 40 50 record whose third byte is the caller's value cut to its low eight bits.
   */
  public void setPredefinedImagerSettings(int predefined) throws IOException {
    final byte[] data = new byte[] {
        0x40, 0x50, (byte) predefined
    };
    sendCommand(data); 
  }
  
  public void enableGlareDetection(boolean enable) throws IOException {
    // The flag is inverted on the wire: enable queues 0 and disable queues 1.
    final byte[] data = new byte[] {
        0x7B, 0x58, (byte) ( enable ? 0 : 1)
    };
    sendCommand(data);
  }
  
  public void setIlluminationLevel(int level) throws IOException {
    final byte[] data = new byte[] {
        0x7B, 0x46, (byte) level
    };
    // Levels above 60 throw before anything is queued, so a rejected call leaves mSettings
    // unchanged.
    if(level > 60) {
      throw new IllegalArgumentException("Value is outside limits");
    }
    sendCommand(data);
  }

  /**
   * Each wrapper below fixes a group and function byte pair; symbologies sharing a group, as in
   * the 0x43, 0x4B, 0x4C, 0x4D, 0x4F and 0x56 families, differ only in the function byte.
   */
  public void enableAustralianPost(boolean enable) throws IOException {
    enableSymbology(0x34, 0x40, enable);
  }

  public void enableAztec(boolean enable) throws IOException {
    enableSymbology(0x53, 0x40, enable);
  }

  public void enableInfomail(boolean enable) throws IOException {
    enableSymbology(0x39, 0x40, enable);
  }

  public void enableCodabarl(boolean enable) throws IOException {
    enableSymbology(0x40, 0x40, enable);
  }

  public void enableCodablockA(boolean enable) throws IOException {
    enableSymbology(0x4D, 0x40, enable);
  }

  public void enableCodablockF(boolean enable) throws IOException {
    enableSymbology(0x4D, 0x41, enable);
  }

  public void enableCode11(boolean enable) throws IOException {
    enableSymbology(0x4A, 0x40, enable);
  }

  public void enableCode39(boolean enable) throws IOException {
    enableSymbology(0x42, 0x40, enable);
  }

  public void enableCode93(boolean enable) throws IOException {
    enableSymbology(0x41, 0x40, enable);
  }

  public void enableCode128(boolean enable) throws IOException {
    enableSymbology(0x43, 0x40, enable);
  }

  public void enableGS1(boolean enable) throws IOException {
    enableSymbology(0x43, 0x42, enable);
  }

  public void enableISBT(boolean enable) throws IOException {
    enableSymbology(0x43, 0x41, enable);
  }

  public void enableDataMatrix(boolean enable) throws IOException {
    enableSymbology(0x54, 0x40, enable);
  }

  public void enableDutchPost(boolean enable) throws IOException {
    enableSymbology(0x36, 0x40, enable);
  }

  public void enableUPCA(boolean enable) throws IOException {
    enableSymbology(0x4B, 0x40, enable);
  }

  public void enableUPCE(boolean enable) throws IOException {
    enableSymbology(0x4B, 0x41, enable);
  }

  public void enableEAN13(boolean enable) throws IOException {
    enableSymbology(0x4B, 0x43, enable);
  }

  public void enableEAN8(boolean enable) throws IOException {
    enableSymbology(0x4B, 0x42, enable);
  }

  public void enableGS1CompositeAorB(boolean enable) throws IOException {
    enableSymbology(0x56, 0x40, enable);
  }

  public void enableGS1CompositeC(boolean enable) throws IOException {
    enableSymbology(0x56, 0x41, enable);
  }

  public void enableRSS14(boolean enable) throws IOException {
    enableSymbology(0x4F, 0x40, enable);
  }

  public void enableGS1DatabarLimited(boolean enable) throws IOException {
    enableSymbology(0x4F, 0x41, enable);
  }

  public void enableGS1DatabarExpanded(boolean enable) throws IOException {
    enableSymbology(0x4F, 0x42, enable);
  }

  public void enableInterleaved2of5(boolean enable) throws IOException {
    enableSymbology(0x44, 0x40, enable);
  }

  public void enableJapanPost(boolean enable) throws IOException {
    enableSymbology(0x38, 0x40, enable);
  }

  public void enableMatrix2of5(boolean enable) throws IOException {
    enableSymbology(0x45, 0x40, enable);
  }

  public void enableMaxicode(boolean enable) throws IOException {
    enableSymbology(0x52, 0x40, enable);
  }

  public void enableMSICode(boolean enable) throws IOException {
    enableSymbology(0x46, 0x40, enable);
  }

  public void enableMulticode(boolean enable) throws IOException {
    enableSymbology(0x59, 0x40, enable);
  }

  public void enablePDF417(boolean enable) throws IOException {
    enableSymbology(0x4C, 0x40, enable);
  }

  public void enableMicroPDF417(boolean enable) throws IOException {
    enableSymbology(0x4C, 0x42, enable);
  }

  public void enablePlanet(boolean enable) throws IOException {
    enableSymbology(0x31, 0x40, enable);
  }

  public void enablePlesseyCode(boolean enable) throws IOException {
    enableSymbology(0x47, 0x40, enable);
  }

  public void enablePostnet(boolean enable) throws IOException {
    enableSymbology(0x30, 0x40, enable);
  }

  public void enableQRCode(boolean enable) throws IOException {
    enableSymbology(0x55, 0x40, enable);
  }

  public void enableStandard2of5(boolean enable) throws IOException {
    enableSymbology(0x48, 0x40, enable);
  }

  public void enableTelepen(boolean enable) throws IOException {
    enableSymbology(0x49, 0x40, enable);
  }

  /**
   * Like every wrapper above, this only queues a record, so saveSymbology must follow for it to
   * take effect.
   */
  public void enableTLC39(boolean enable) throws IOException {
    enableSymbology(0x4E, 0x40, enable);
  }

  /**
   * Sends the whole queued batch, lead byte included, in one init call and then empties the
   * buffer; if init throws, the reset is skipped and the batch stays queued.
   */
  public void saveSymbology() throws IOException {
    byte[] data = mSettings.toByteArray();
    init(data);
    mSettings.reset();
  }
  
  /**
   * Bytes 3 and 4 of the reply hold a big-endian length and the text starts at byte 5, so
   * r[3]=0x00, r[4]=0x0C yields 12 characters decoded with the platform default charset; a reply
   * shorter than 5 + len bytes throws an index exception.
   */
  public String getIdent() throws IOException {
    byte[] r = query(new byte[] {
        0x43, 0x30, (byte) 0xC0
    });
    int len = ((r[3] & 0xff) << 8) | (r[4] & 0xff);
    return new String(r, 5, len);
  }

  /**
   * Callback for updateFirmware, which reports Initializing at 0, Writing with a running
   * percentage after each chunk, and Complete at 100.
   */
  public interface ProgressListener {

	  /**
	   * Called when progress update received.
	   * 
	   * @param message
	   *          The progress message.
	   * @param percent
	   *          The progress percent.
	   */
	  public void onProgressUpdate(String message, int percent);

  }

  /**
   * Single-byte replies expected after a framed command: ACK on receipt, DONE when a command sent
   * with waitDone finishes.
   */
  private static final int INTERMEC_ACK = 50;
  private static final int INTERMEC_DONE = 49;
  
  /**
   * Holds bytes received from the transport but not yet consumed; mReadBufferLen counts the valid
   * prefix.
   */
  byte mReadBuffer[] = new byte[1024];
  int mReadBufferLen = 0;
  ByteArrayOutputStream mSettings = new ByteArrayOutputStream();
  
  private void write(byte[] buffer, int offset, int len) throws IOException {
    byte tmp[] = new byte[len];
    System.arraycopy(buffer, offset, tmp, 0, len);
    write(tmp);
  }
  
  /**
   * Polls until the deadline: with size > 0 it waits for at least size buffered bytes and returns
   * exactly size, keeping the rest, so read(4, 1000) with 6 buffered returns 4 and keeps 2; with
   * size 0 it returns everything buffered once anything arrives. Transport errors are swallowed
   * and retried, so the only failure is the Timeout exception.
   */
  private byte[] read(int size, int timeout) throws IOException {
    long endTime = System.currentTimeMillis() + timeout;
    while(System.currentTimeMillis() <= endTime) {
      if(mReadBufferLen >= size && size > 0 || size == 0 && mReadBufferLen > 0) {
        int toCopy = mReadBufferLen;
        if(toCopy > size && size > 0) {
          toCopy = size;
        }
        byte r[] = new byte[toCopy];
        System.arraycopy(mReadBuffer, 0, r, 0, toCopy);
        // Shifts the unconsumed tail to the front; when everything was taken the copy length is
        // zero.
        System.arraycopy(mReadBuffer, size, mReadBuffer, 0, mReadBufferLen - toCopy);
        mReadBufferLen -= toCopy;
        return r;
      }
      try {
        byte[] rcv = read();
        System.arraycopy(rcv, 0, mReadBuffer, mReadBufferLen, rcv.length);
        mReadBufferLen += rcv.length;
      } catch (IOException e) {
        // Ignored, keep polling until timeout
      }
    }
    throw new IOException("Timeout");
  }
  
  /**
   * Returns whatever is buffered as soon as any reply bytes arrive within one second, so a reply
   * delivered over several transport reads can come back in part.
   */
  public byte[] query(byte[] command) throws IOException {
    write(command);
    return read(0, 1000);
  }
  
  /**
   * A weighted sum: each byte is multiplied by its distance from the end, so {1, 2, 3} gives 1*3 +
   * 2*2 + 3*1 = 10; callers send the result as four big-endian bytes.
   */
  private int calcCRC(byte[] data, int offs, int len) {
    int chk = 0;
    for (int i = 0; i < len; i++) {
      chk += (data[i + offs] & 0xFF) * (len - i);
    }
    return chk;
  }
  
  /**
   * Handshake: send 0xAA and expect 0x88, then send the block count as one byte; the engine then
   * asks for each 1-based block with 0x80 and its index, receives 256 bytes, answers 0x7F,
   * receives the block's four-byte checksum, and ends with 0xBB.
   */
  private void downloadDriver(byte drv[]) throws IOException {
    write(new byte[] {
        (byte) 0xAA
    });
    byte b[] = read(1, 1000);
    if((b[0] & 0xff) != 0x88) {
      throw new IOException("Invalid data received from engine");
    }
    
    // Rounds up to whole 256-byte blocks: a 600-byte driver is 2 full blocks plus an 88-byte
    // remainder, so 3.
    final int blocks = drv.length / 256 + (drv.length % 256 > 0 ? 1 : 0); 
    write(new byte[] {
        (byte) blocks
    });
    // The engine chooses the next block: i is overwritten with the requested index, and the loop
    // ends once the block numbered blocks has been requested.
    for(int i = 1; i < blocks;) {
      b = read(2, 1000);
      if((b[0] & 0xff) != 0x80) {
        throw new IOException("Invalid data received from engine");
      }
      i = b[1] & 0xff;

      // A fresh zero-filled buffer pads the final partial block to 256 bytes, and the checksum
      // covers the padding too.
      byte block[] = new byte[256];
      int offs = (i - 1) * 256;
      int toWrite = drv.length - offs;
      if(toWrite > 256) {
        toWrite = 256;
      }
      System.arraycopy(drv, offs, block, 0, toWrite);
      write(block);
      
      b = read(1, 1000);
      if((b[0] & 0xff) != 0x7F) {
        throw new IOException("Invalid data received from engine");
      }
      int chk = calcCRC(block, 0, block.length);
      // The block buffer is reused for the four checksum bytes after the block itself has been
      // sent.
      block[0] = (byte) (chk >> 24);
      block[1] = (byte) (chk >> 16);
      block[2] = (byte) (chk >> 8);
      block[3] = (byte) (chk >> 0);
      write(block, 0, 4);
    }
    
    b = read(1, 1000);
    if((b[0] & 0xff) != 0xBB) {
      throw new IOException("Invalid data received from engine");
    }
  }

  /**
   * Frames a command as 0x00, the command byte, 8 data bytes and a four-byte checksum of those 10
   * bytes, 14 bytes in all; ACK must arrive within a second, and with waitDone a DONE must follow
   * within 30 seconds.
   */
  private void sendCommand(int command, byte[] data, boolean waitDone) throws IOException {
    int idx = 0;
    byte buf[] = new byte[512];
    buf[idx++] = (byte) 0;
    buf[idx++] = (byte) command;
    if(data != null && data.length != 0) {
      System.arraycopy(data, 0, buf, idx, data.length);
    }
    // The data area is fixed at 8 bytes whatever was supplied, so null or empty data still sends
    // eight zeros.
    idx += 8;

    int chk = calcCRC(buf, 0, idx);
    buf[idx++] = (byte) (chk >> 24);
    buf[idx++] = (byte) (chk >> 16);
    buf[idx++] = (byte) (chk >> 8);
    buf[idx++] = (byte) (chk >> 0);
    
    write(buf, 0, idx);
    byte[] b = read(1, 1000);
    if((b[0] & 0xff) != INTERMEC_ACK) {
      throw new IOException("Invalid data received from engine");
    }
    
    if(waitDone) {
      b = read(1, 30 * 1000);
      if((b[0] & 0xff) != INTERMEC_DONE) {
        throw new IOException("Invalid data received from engine");
      }
    }
  }

  /**
   * Sends a one-byte updateMode payload: 1 to enter download mode, 0 to leave it.
   */
  private void setDownloadMode(boolean on) throws IOException {
    if(on) {
      updateMode(new byte[]{1});
    } else {
      updateMode(new byte[]{0});
    }
  }
  
  /**
   * Each step's reply is read before the next command goes out, in this order: loader, 0x10, flash
   * size query 0x11, product id query 0x13, 0x14, 0x18, the chunked image, then 0x12.
   */
  public void updateFirmware(byte[] firmware, ProgressListener callback) throws IOException {
    int actualSize = firmware.length;

    // The first six bytes must match a fixed signature before the device is touched; an image
    // shorter than six bytes fails with an index exception instead.
    if((firmware[0] & 0xff) != 0x33 || 
       (firmware[1] & 0xff) != 0x05 || 
       (firmware[2] & 0xff) != 0x61 || 
       (firmware[3] & 0xff) != 0x39 || 
       (firmware[4] & 0xff) != 0x98 || 
       (firmware[5] & 0xff) != 0x58) {
      throw new IllegalArgumentException("Firmware file wrong");
    }
    
    if(callback != null) {
      callback.onProgressUpdate("Initializing", 0);
    }
    
    // From here on the finally block switches download mode off again whether the steps succeed or
    // throw.
    setDownloadMode(true);
    try {
      downloadDriver(IntermecBF4.LOADER);

      sendCommand(0x10, new byte[]{(byte) 0x01}, true);

      sendCommand(0x11, null, false);
      byte b[] = read(4, 1000);
      // Big-endian 32-bit flash capacity, compared later with the payload length; zero is rejected
      // as a wrong loader.
      int flashsize = ((b[0] & 0xff) << 24) 
                    | ((b[1] & 0xff) << 16) 
                    | ((b[2] & 0xff) << 8) 
                    | ((b[3] & 0xff) << 0);
      if(flashsize == 0) {
        throw new IOException("Incorrect loader for engine");
      }
      // Drains extra reply bytes for up to 100 ms so they are not taken as the answer to the next
      // command; the timeout when none arrive is expected.
      try {
        b = read(0, 100);
      } catch (IOException e) {
        // Ignored, no trailing data
      }
      // The header is 16 bytes plus 4 per product id, with the count big-endian in bytes 6 and 7:
      // 2 products make a 24-byte header with ids at offsets 8 to 15, and only the bytes after it
      // are sent and must fit in flash.
      int fwHeaderSize = 16;
      int nproducts = ((firmware[6] & 0xff) << 8) | (firmware[7] & 0xff);
      fwHeaderSize += nproducts * 4; // all products
      if(firmware.length - fwHeaderSize> flashsize) {
        throw new IOException("Firmware file wrong");
      }
      
      sendCommand(0x13, null, false);
      b = read(8, 1000);
      if(b.length < 8) {
        throw new IOException("Firmware version unable to read");
      }
      // Bytes 4 to 7 of the 8-byte reply hold the device's product id, big-endian; bytes 0 to 3
      // are not used.
      int devicepid = ((b[4] & 0xff) << 24)
                    | ((b[5] & 0xff) << 16)
                    | ((b[6] & 0xff) << 8)
                    | ((b[7] & 0xff) << 0);
      try {
        b = read(0, 100);
      } catch (IOException e) {
        // Ignored, no trailing data
      }
      boolean ok = false;
      // The device id must appear in the image's product list, otherwise nothing is written.
      for(int i = 0; i < nproducts; i++) {
        int offs = i * 4 + 8;
        int id = ((firmware[offs + 0] & 0xff) << 24)
               | ((firmware[offs + 1] & 0xff) << 16)
               | ((firmware[offs + 2] & 0xff) << 8)
               | ((firmware[offs + 3] & 0xff) << 0);
        if(devicepid == id) {
          ok = true;
          break;
        }
      }
      if(!ok) {
        throw new IOException("Device not found");
      }
      
      sendCommand(0x14, null, true);
      
      sendCommand(0x18, null, false);
      read(4, 1000);
      
      actualSize -= fwHeaderSize;
      // Sends the payload in chunks of up to 256 bytes: a 600-byte payload goes as 256, 256 and 88
      // bytes at offsets 0, 256 and 512.
      for(int i = 0; i < actualSize;) {
        int toWrite = actualSize - i;
        if(toWrite > 256) {
          toWrite = 256;
        }
        // Frame layout: 0x02 0x00 0x16, two-byte length, four-byte payload offset, two zero bytes,
        // a checksum over the 10 bytes after the leading 0x02, the data, then a checksum over the
        // data alone; 275 bytes at most.
        byte[] block = new byte[3 + 8 + 4 + 256 + 4];
        int idx = 0;
        
        block[idx++] = 0x02;
        block[idx++] = 0x00;
        block[idx++] = 0x16;
        block[idx++] = (byte) (toWrite >> 8); // length MSB
        block[idx++] = (byte) (toWrite >> 0); // length LSB
        block[idx++] = (byte) (i >> 24); // offset MSB
        block[idx++] = (byte) (i >> 16); // offset
        block[idx++] = (byte) (i >> 8); // offset
        block[idx++] = (byte) (i >> 0); // offset
        block[idx++] = (byte) 0x00;
        block[idx++] = (byte) 0x00;
        int chk = calcCRC(block, 1, idx - 1); // header checksum, skipping the first byte
        block[idx++] = (byte) (chk >> 24);
        block[idx++] = (byte) (chk >> 16);
        block[idx++] = (byte) (chk >> 8);
        block[idx++] = (byte) (chk >> 0);
        
        System.arraycopy(firmware, fwHeaderSize + i, block, idx, toWrite);
        idx += toWrite;
        
        chk = calcCRC(block, idx - toWrite, toWrite);
        block[idx++] = (byte) (chk >> 24);
        block[idx++] = (byte) (chk >> 16);
        block[idx++] = (byte) (chk >> 8);
        block[idx++] = (byte) (chk >> 0);
        
        // Trims the frame to its used length, so an 88-byte last chunk goes out as 11 + 4 + 88 + 4
        // = 107 bytes.
        byte tmp[] = new byte[idx];
        System.arraycopy(block, 0, tmp, 0, tmp.length);
        // Frames go through updateMode rather than write, and no reply is read per chunk.
        updateMode(tmp);
        
        i += toWrite;
        if(callback != null) {
          // The percentage is taken against the whole image length including the header, so 256
          // bytes of a 1000-byte image gives 25.
          callback.onProgressUpdate("Writing", (i * 100) / firmware.length);
        }
      }
      
      sendCommand(0x12, null, true);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        setDownloadMode(false);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    try {
      // Waits a second after leaving download mode before reporting completion; an interrupt only
      // ends the wait early and is logged.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    if(callback != null) {
      callback.onProgressUpdate("Complete", 100);
    }
  }
}
