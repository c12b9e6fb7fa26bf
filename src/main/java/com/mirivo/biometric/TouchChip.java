package com.mirivo.biometric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class contains API commands for working with TouchChip sensors.
 */
public abstract class TouchChip 
{
    /**
     * Each of these constants is sent to the module as a single command byte. getIdentity treats
     * only format value 1 (IMAGE_FORMAT_ISO) as an ISO record.
     */
    public static final int IMAGE_COMPRESSION_NONE = 0;
    public static final int IMAGE_COMPRESSION_WSQ = 1;
    public static final int IMAGE_FORMAT_ANSI = 0;
    public static final int IMAGE_FORMAT_ISO = 1;
    public static final int IMAGE_FORMAT_RAW = 2;
    public static final int IMAGE_SIZE_SMALL = 0;
    public static final int IMAGE_SIZE_LARGE = 1;
    public static final int TEMPLATE_FORMAT_NATIVE = 0;
    public static final int TEMPLATE_FORMAT_ANSI = 1;
    public static final int TEMPLATE_FORMAT_ISO_FMR = 2;
    public static final int TEMPLATE_FORMAT_ISO_FMC_N = 3;
    public static final int TEMPLATE_FORMAT_ISO_FMC_C = 4;

    protected TouchChip()
    {
    }

    /**
     * A reply is a decimal status, one separator byte, then the payload. Any non-digit bytes
     * before the status are skipped, so a '-' sign is dropped and the positive value is negated
     * when thrown. For example, "1043," throws code -1043, and "0,12" returns the bytes "12".
     */
    private byte [] parseResponse(byte [] response) throws TouchChipException, IOException 
    {
        int i = 0;

        // Offset to the first number.
        while (i < response.length && ((response[i] & 0xFF) < 0x30 || (response[i] & 0xFF) > 0x39))
            i++;

        // Parse integer.
        int value = 0;
        for (; i < response.length; i++) {
            if ((response[i] & 0xFF) >= 0x30 && (response[i] & 0xFF) <= 0x39) {
                value = value * 10 + (response[i] & 0xFF) - 0x30;
            } else {
                // Consumes the separator, so the payload starts after it.
                i++;
                break;
            }
        }
        
        // Error.
        if (value != 0)
            throw new TouchChipException(-value);
        
        // Allocate buffer for remaining response.
        byte [] tmp = new byte[response.length - i];
        // With no digits at all, or digits running to the end of the reply, i equals
        // response.length and an empty array is returned.
        System.arraycopy(response, i, tmp, 0, tmp.length);

        return tmp;
    }
    
    private String parseResponseAsString(byte [] response) throws TouchChipException, IOException
    {
        byte [] result = parseResponse(response);
        
        // Decoded with the platform default charset.
        return new String(result);
    }

    /**
     * Adds new identity.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                             </td></tr>
     * <tr><td>Command  </td><td>Byte        </td><td>Command identifier                         </td></tr>
     * <tr><td>Length   </td><td>Byte        </td><td>Length of identity field                   </td></tr>
     * <tr><td>Identity </td><td>            </td><td>Identity text (max 100 byte length)        </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field   </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Result  </td><td>Text        </td><td>Slot number from 1 to 254 or -1  </td></tr>
     * </table>
     * 
     * @param identity identity byte array
     * 
     * @return slot number from 1 to 254
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public int enrolIdentity(byte [] identity) throws TouchChipException, IOException 
    {
        // The length goes out as a single byte, and the limit is checked before anything is
        // transmitted. A null identity throws NullPointerException.
        if  (identity.length > 100)
            throw new IllegalArgumentException("The parameter 'identity' contains too much data");
        
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Command layout: 0xA1, the identity length, then the identity bytes.
        buffer.write(0xA1);
        buffer.write(identity.length);
        buffer.write(identity);

        byte [] response = transmit(buffer.toByteArray());

        // The payload must be plain decimal text; anything else throws NumberFormatException.
        return Integer.parseInt(parseResponseAsString(response));
    }

    /**
     * Adds new identity.
     * 
     * @param identity identity string
     * 
     * @return slot number from 1 to 254
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public int enrolIdentity(String identity) throws TouchChipException, IOException {
        // Encoded with the platform default charset, so the 100-byte limit applies to the encoded
        // bytes, not to the characters.
        return enrolIdentity(identity.getBytes());
    }

    /**
     * Deletes identity.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field  </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Command</td><td>Byte        </td><td>Command identifier               </td></tr>
     * <tr><td>Slot   </td><td>Byte        </td><td>Slot number from 1 to 254 or -1  </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field   </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Result  </td><td>Text        </td><td>Returns decimal number 0         </td></tr>
     * </table>
     * 
     * @param slot slot number from 1 to 254
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public void deleteIdentity(int slot) throws TouchChipException, IOException 
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA2);
        // write(int) keeps only the low 8 bits, so slot -1 goes out as 0xFF.
        buffer.write(slot);
        
        byte [] response = transmit(buffer.toByteArray());
        // The payload is ignored; only a non-zero status matters, and that throws.
        parseResponse(response);
    }

    /**
     * Check if any identity exist.
     *  
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Command  </td><td>Byte        </td><td>Command identifier               </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Slot     </td><td>Number      </td><td>Slot number from 1 to 254        </td></tr>
     * <tr><td>Identity </td><td>Text        </td><td>Identity text                    </td></tr>
     * </table>
     * 
     * @return if identity exist for the current user then return the identity object
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public Identity checkIdentity() throws TouchChipException , IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA3);

        byte [] response = transmit(buffer.toByteArray());
        // The payload holds the slot digits, one separator byte, then the identity bytes, which
        // Identity splits.
        byte[] array = parseResponse(response);

        return new Identity(array);
    }

    /**
     * Lists slot numbers.
     *  
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Command  </td><td>Byte        </td><td>Command identifier               </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type     </td><td>Mean of values                   </td></tr>
     * <tr><td>Slots    </td><td>Text list</td><td>Array of slot numbers            </td></tr>
     * </table>
     * 
     * @return slot list
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public int [] listSlots() throws TouchChipException, IOException 
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA4);

        byte [] response = transmit(buffer.toByteArray());

        // The payload is comma-separated decimals, for example "1,5,9". An empty payload splits
        // into one empty string, and Integer.parseInt throws NumberFormatException on it.
        String [] array = parseResponseAsString(response).split(",");
        int [] tmp = new int[array.length];
        
        for (int i = 0; i < array.length; i++) {
            tmp[i] = Integer.parseInt(array[i]);
        }
        
        return tmp;
    }

    /**
     * Identify finger.
     * 
     * @param imageSize image size
     * @param imageFormat image format
     * @param imageCompression image compression
     * @param receiver image data receiver
     * 
     * @return AnsiIso image object
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public AnsiIso getIdentity(int imageSize, int imageFormat, int imageCompression,
            ImageReceiver receiver) throws TouchChipException, IOException 
    {
        // This runs in two phases: first a capture that reports the total image size, then chunked
        // reads into one buffer. A size of 0 skips the reads entirely.
        int totalBytes = getIdentity(imageSize, imageFormat, imageCompression);
        byte [] imageBuffer = new byte[totalBytes];
        int offset = 0;

        // The receiver is called first with currentBytes 0 and an empty array. After that, each
        // call carries the running byte count and only the latest chunk.
        if (receiver != null)
            receiver.onDataReceived(totalBytes, offset, new byte[]{});

        while (offset < totalBytes) {
            // Each read asks for at most 2044 bytes. For 5000 bytes the requests are 2044, 2044
            // and 912.
            int length = Math.min(totalBytes - offset, 2044);
            byte [] data = getImageData(offset, length);
            System.arraycopy(data, 0, imageBuffer, offset, data.length);
            // The offset advances by the bytes actually returned, so a shorter reply just leads to
            // another request starting from there.
            offset += data.length;

            if (receiver != null)
                receiver.onDataReceived(totalBytes, offset, data);
        }
        
        // Only IMAGE_FORMAT_ISO marks the container as ISO; every other format value is read with
        // ANSI offsets.
        return new AnsiIso(imageBuffer, imageFormat == IMAGE_FORMAT_ISO);
    }

    /**
     * Waits for finger and prepares slot image.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field            </td><td>Type (size)</td><td>Mean of values            </td></tr>
     * <tr><td>Command          </td><td>Byte        </td><td>Command identifier        </td></tr>
     * <tr><td>Size             </td><td>Byte        </td><td>Image size                </td></tr>
     * <tr><td>Image format     </td><td>Byte        </td><td>Image format              </td></tr>
     * <tr><td>Image compression</td><td>Byte        </td><td>Image compression         </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field   </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Result  </td><td>Uint32      </td><td>Returns image length in bytes    </td></tr>
     * </table>
     * 
     * @param imageSize image size
     * @param imageFormat image format
     * @param imageCompression image compression
     * 
     * @return image length in bytes
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    private int getIdentity(int imageSize, int imageFormat, int imageCompression) throws TouchChipException, IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Command layout: 0xA6, then the size, format and compression, one byte each.
        buffer.write(0xA6);
        buffer.write(imageSize);
        buffer.write(imageFormat);
        buffer.write(imageCompression);

        byte [] response = transmit(buffer.toByteArray());
        byte [] tmp = parseResponse(response);
        
        // The first four payload bytes are an unsigned big-endian size, for example 00 00 13 88 =
        // 5000. A payload shorter than four bytes throws ArrayIndexOutOfBoundsException, and
        // values of 2^31 or more come out negative.
        return  (tmp[0] & 0xFF) << 24 |
                (tmp[1] & 0xFF) << 16 |
                (tmp[2] & 0xFF) << 8 |
                (tmp[3] & 0xFF) << 0;
    }

    /**
     * Returns slot image.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field       </td><td>Type       </td><td>Mean of values                   </td></tr>
     * <tr><td>Command     </td><td>Byte       </td><td>Command identifier               </td></tr>
     * <tr><td>Offset      </td><td>Uint32     </td><td>Offset for first bytes to read   </td></tr>
     * <tr><td>Length      </td><td>Uint32     </td><td>Bytes count to read              </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>    Field      </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>    Data       </td><td>Byte array  </td><td>Image data for given offset      </td></tr>
     * </table>
     *  
     * @param offset offset
     * @param length length
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    private byte [] getImageData(int offset, int length) throws TouchChipException, IOException 
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Command layout: 0xA7, the offset and the length, both as 4-byte big-endian values.
        buffer.write(0xA7);
        // write(int) keeps only the low 8 bits, so these shifts need no mask. Offset 2044 goes out
        // as 00 00 07 FC.
        buffer.write(offset >> 24);
        buffer.write(offset >> 16);
        buffer.write(offset >> 8);
        buffer.write(offset >> 0);
        buffer.write(length >> 24);
        buffer.write(length >> 16);
        buffer.write(length >> 8);
        buffer.write(length >> 0);

        byte [] response = transmit(buffer.toByteArray());
        
        return parseResponse(response);
    }

    /**
     * Deletes all slots.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field            </td><td>Type (size)</td><td>Mean of values            </td></tr>
     * <tr><td>Command          </td><td>Byte        </td><td>Command identifier        </td></tr>
     * </table>
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public void wipeIdentity() throws TouchChipException, IOException 
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA8);
        
        byte [] response = transmit(buffer.toByteArray());
        // Only the status is checked; the payload is discarded.
        parseResponse(response);
    }
    
    /**
     * Return library informations.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field  </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Command</td><td>Byte        </td><td>Command identifier               </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>    Field      </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Info separated </td><td>string list </td><td>The string contains information   </td></tr>
     * </table>
     *  
     * @throws TouchChipException
     * @throws IOException
     */
    public String getLibraryInformation() throws TouchChipException, IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xA9);

        byte [] response = transmit(buffer.toByteArray());
        
        byte [] tmp = parseResponse(response);
        // Decoded with the platform default charset.
        return new String(tmp);
    }
    
    /**
     * Returns slot template of specified format.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                    </td></tr>
     * <tr><td>Command  </td><td>Byte        </td><td>Command identifier                </td></tr>
     * <tr><td>Format   </td><td>Byte        </td><td>Template format identifier        </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field   </td><td>Type (size)</td><td>Mean of values                    </td></tr>
     * <tr><td>Template</td><td>Byte array  </td><td>Template                          </td></tr>
     * </table>
     * 
     * @param format template format identifier
     * 
     * @return slot template
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public byte [] getTemplate(int format) throws TouchChipException, IOException 
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAA);
        buffer.write(format);

        byte [] response = transmit(buffer.toByteArray());

        return parseResponse(response);
    }
    
    /**
     * Returns slot template of specified format.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                    </td></tr>
     * <tr><td>Command  </td><td>Byte        </td><td>Command identifier                </td></tr>
     * <tr><td>Slot     </td><td>Byte        </td><td>Slot number                       </td></tr>
     * <tr><td>Format   </td><td>Byte        </td><td>Template format identifier        </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field   </td><td>Type (size)</td><td>Mean of values                    </td></tr>
     * <tr><td>Template</td><td>Byte array  </td><td>Template                          </td></tr>
     * </table>
     * 
     * @param format template format identifier
     * @param slot slot number
     * 
     * @return slot template
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    
    public byte [] getTemplate(int format, int slot) throws TouchChipException, IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(0xAB);
        // The slot byte goes out before the format byte, which is the opposite of the parameter
        // order.
        buffer.write(slot);
        buffer.write(format);

        byte [] response = transmit(buffer.toByteArray());

        return parseResponse(response);
    }
    
    /**
     * Proccess import template and returns slot number.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field          </td><td>Type (size)</td><td>Mean of values                        </td></tr>
     * <tr><td>Command        </td><td>Byte        </td><td>Command identifier                    </td></tr>
     * <tr><td>Template format</td><td>Byte        </td><td>Template format identifier            </td></tr>
     * <tr><td>Length         </td><td>UInt32      </td><td>Template length                       </td></tr>
     * <tr><td>Template       </td><td>Byte array  </td><td>Template                              </td></tr>
     * </table>

     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field    </td><td>Type (size)</td><td>Mean of values                   </td></tr>
     * <tr><td>Slot     </td><td>Text        </td><td>Slot number from 1 to 254        </td></tr>
     * </table>
     * 
     * @param format template format identifier
     * @param data template bytes
     * 
     * @return slot number from 1 to 254
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public int setTemplate(int format, byte [] data) throws TouchChipException, IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        buffer.write(0xAC);
        buffer.write(format);
        // The template length goes out as a 4-byte big-endian value, followed by the template
        // bytes.
        buffer.write(data.length >> 24);
        buffer.write(data.length >> 16);
        buffer.write(data.length >> 8);
        buffer.write(data.length >> 0);
        buffer.write(data);

        byte [] response = transmit(buffer.toByteArray());
        // The payload is the decimal slot number; non-numeric text throws NumberFormatException.
        return Integer.parseInt(parseResponseAsString(response));
    }

    /**
     * Proccess consolidation or optimisation of given templates.
     * 
     * <p>Command input buffer:
     * 
     * <table>
     * <tr><td>Field          </td><td>Type (size)      </td><td>Mean of values        </td></tr>
     * <tr><td>Command        </td><td>Byte             </td><td>Command identifier    </td></tr>
     * <tr><td>Template format</td><td>Byte             </td><td>Template format id    </td></tr>
     * <tr><td>Templates count</td><td>Byte             </td><td>Count of templates    </td></tr>
     * <tr><td>Templates list </td><td>Template struct[]</td><td>Templates            </td></tr>
     * </table>
     * 
     * <p> Command output buffer:
     * 
     * <table>
     * <tr><td>Field         </td><td>Type (size)</td><td>Mean of values                    </td></tr>
     * <tr><td>New template  </td><td>Byte array  </td><td>Consolidated or optimised template</td></tr>
     * </table>
     * 
     * @param format template format identifier
     * @param templates array of templates
     * 
     * @return consolidated or optimised template
     * 
     * @throws TouchChipException
     * @throws IOException
     */
    public byte [] getTemplate(int format, Template [] templates) throws TouchChipException, IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        buffer.write(0xAD);
        buffer.write(format);
        // Only the low 8 bits of the count are sent, so the count byte no longer matches the list
        // above 255 templates.
        buffer.write(templates.length);

        for (int i = 0; i < templates.length; i++) {
            // Each entry is a format byte, a 4-byte big-endian length and the data. Null entries
            // or null data throw NullPointerException before anything is transmitted.
            buffer.write(templates[i].getFormat());
            buffer.write(templates[i].getData().length >> 24);
            buffer.write(templates[i].getData().length >> 16);
            buffer.write(templates[i].getData().length >> 8);
            buffer.write(templates[i].getData().length >> 0);
            buffer.write(templates[i].getData());
        }
        
        byte [] response = transmit(buffer.toByteArray());

        return parseResponse(response);
    }

    /**
     * TouchChip's template container.
     * 
     * <p>Template for match operation container.
     * 
     */
    public static class Template 
    {
        private final int mFormat;
        private final byte [] mData;

        /**
         * Initialize template with specified format and bytes.
         * 
         * @param format template format
         * @param data template bytes
         */
        public Template(int format, byte [] data) 
        {
            // Both values are stored as given; the data array is not copied.
            mFormat = format;
            mData = data;
        }

        /**
         * Gets format identifier of the template.
         * 
         * @return template format
         */
        public int getFormat() 
        {
            return mFormat;
        }

        /**
         * Gets the bytes of the template.
         * 
         * @return template bytes
         */
        public byte [] getData() 
        {
            return mData;
        }
    }

    /**
     * TouchChip's identity container.
     */
    public static class Identity 
    {
        private int mSlot;
        private byte [] mIdentity;

        /**
         * Initializes a new Identity object from a response holding the slot number followed by the identity.
         * 
         * @param response response bytes
         */
        Identity(byte [] response) {
            
            // Unlike parseResponse, no leading non-digit bytes are skipped here. A response
            // starting with a non-digit gives slot 0 and loses that first byte.
            int i = 0;
            
            // Parse integer.
            for (; i < response.length; i++) {
                if ((response[i] & 0xFF) >= 0x30 && (response[i] & 0xFF) <= 0x39) {
                    mSlot = mSlot * 10 + (response[i] & 0xFF) - 0x30;
                } else {
                    // Drops the separator after the digits.
                    i++;
                    break;
                }
            }
            
            // Allocate buffer for remaining response.
            mIdentity = new byte[response.length - i];
            // For "12,ABC" the slot is 12 and the identity is "ABC". An empty response gives slot
            // 0 and an empty identity.
            System.arraycopy(response, i, mIdentity, 0, mIdentity.length);
        }

        /**
         * Gets the slot associated with the identity.
         * 
         * @return the slot associated with the identity
         */
        public int getSlot() 
        {
            return mSlot;
        }

        /**
         * Gets the identity of the slot.
         * 
         * @return the identity of the slot
         */
        public byte [] getIdentity() 
        {
            // Returns the stored array itself, not a copy.
            return mIdentity;
        }
        
        /**
         * Gets the identity of the slot as string.
         * 
         * @return the identity of the slot
         */
        public String getIdentityAsString()
        {
            // Decoded with the platform default charset.
            return new String(mIdentity);
        }

        @Override
        public String toString() 
        {
            return "Identity [slot=" + getSlot() + ",identity=" + getIdentityAsString() + "]";
        }
    }
    
    /**
     * TouchChip's ImageReceiver interface.
     * 
     * <p>Used for handling the image data.
     */
    public interface ImageReceiver 
    {
        /**
         * Receives image data.
         * 
         * @param totalBytes the length of the image
         * @param currentBytes the current offset of the received data
         * @param data byte array of received data
         */
        void onDataReceived(int totalBytes, int currentBytes, byte [] data);
    }
    
    /**
     * Sends raw data to the idendity module and reads it's response.
     * 
     * @param data raw data to be transmitted
     * 
     * @return The response to the transmitted data from the identity module
     */
    protected abstract byte [] transmit(byte [] data) throws IOException;
}
