package com.mirivo.biometric;

/**
 * TouchChip's AnsiIso image container.
 * 
 * <p>Helper class for working with ANSI or ISO images.
 */
public class AnsiIso 
{
    /**
     * The array is kept as passed, not copied, and every getter reads from it. Getter offsets
     * follow the ANSI layout; subArray shifts them for ISO records.
     */
    private byte[] data;
    /**
     * True selects the 4-byte back shift in subArray, the 46-byte header and the all-zero product
     * identifier.
     */
    private boolean iso;
       
    /**
     * Package-private, so containers are built inside this package, as TouchChip.getIdentity does.
     */
    AnsiIso(byte[] data, boolean iso) 
    {
        this.data = data;
        this.iso = iso;
    }
    
    /**
     * Converts byte array to string in hex format.
     * 
     * @param data byte array
     * @param offset offset for converting bytes
     * @param length bytes size
     * 
     * @return string in hex format
     */
    private static final String byteArrayToHexString(byte [] data, int offset, int length) 
    {
        char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', 
                '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Two hex characters per byte; a length of 0 yields an empty string.
        char [] buf = new char[length * 2];
        int offs = 0;
        
        for (int i = 0; i < length; i++) {
            // The high nibble comes first and letters are uppercase. For (byte) 0xA5, the shift
            // sign-extends to 0xFFFFFFFA and the mask leaves 0xA, so the output is "A5".
            buf[offs++] = hex[((data[offset + i] >> 4) & 0xF)];
            buf[offs++] = hex[((data[offset + i] >> 0) & 0xF)];
        }

        return new String(buf, 0, offs);
    }
    
    /**
     * Returns a new array which contains copy of given byte array. 
     * 
     * @param offset the initial index of the range to be copied, inclusive
     * @param length number of bytes to be copied, inclusive
     * 
     * @return an array the same type as the original array
     */
    private byte [] subArray(int offset, int length) 
    {
        // Returns a fresh copy, so callers cannot alter data through it. A range past the end of
        // data makes System.arraycopy throw IndexOutOfBoundsException, and a negative length
        // throws NegativeArraySizeException.
        byte [] tmp = new byte[length];
        // ISO records have no 4-byte product identifier, so later fields are shifted back.
        int i = iso && offset >= 18 ? offset - 4 : offset;
        System.arraycopy(data, i, tmp, 0, length);
        
        return tmp;
    }
    
    /**
     * Reads the range as one unsigned big-endian number.
     */
    private int subArrayToInt(int offset, int length) 
    {
        byte [] tmp = subArray(offset, length);
        int value = 0;
        
        // The 0xFF mask stops negative bytes from sign-extending into the higher bits. For
        // example, {0x01, 0x2C} gives 0x012C = 300. An int holds four bytes, so for longer ranges
        // the leading bytes shift out.
        for (int i = 0; i < tmp.length; i++)
            value = (value << 8) | (tmp[i] & 0xFF);
        
        return value;
    }
    
    private String subArrayToString(int offset, int length)
    {
        byte [] tmp = subArray(offset, length);
        // Bytes are decoded with the platform default charset. trim() drops leading and trailing
        // characters up to U+0020, which includes space and NUL padding.
        return new String(tmp).trim();
    }

    /**
     * Gets the original image data as byte array.
     * 
     * @return original image data as byte array
     */
    public byte [] getData() 
    {
        // Returns the stored array itself, so changes made by the caller show up in every other
        // getter.
        return data;
    }
    
    /**
     * Gets header as byte array.
     * 
     * @return byte array which represent an AnsiIso header
     */
    public byte [] getHeader() 
    {
        // The two header sizes differ by the 4-byte product identifier that only ANSI records
        // carry. Offset 0 is below 18, so no shift applies.
        if (iso)
            return subArray(0, 46);
        else
            return subArray(0, 50);
    }

    /**
     * Gets header as string in hex format.
     * 
     * @return string which contains AnsiIso header in hex format
     */
    public String getHeaderAsHexString() 
    {
        byte [] tmp = getHeader();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }
    
    /**
     * Gets FormatIdentifier as string.
     * 
     * @return FormatIdentifier as string
     */
    public String getFormatIdentifierAsString()
    {
        return subArrayToString(0, 4);
    }

    /**
     * Gets FormatIdentifier as byte array.
     * 
     * @return FormatIdentifier as byte array
     */
    public byte [] getFormatIdentifier()
    {
        return subArray(0, 4);
    }
    
    /**
     * Gets VersionNumber as string.
     * 
     * @return version number as string
     */
    public String getVersionNumberAsString()
    {
        return subArrayToString(4, 4);
    }
    
    /**
     * Gets VersionNumber as byte array.
     * 
     * @return version number as byte array
     */
    public byte[] getVersionNumber()
    {
        return subArray(4, 4);
    }
    
    /**
     * Gets RecordLength
     * 
     * @return length of record
     */
    public int getRecordLength()
    {
        return (int) subArrayToInt(8, 6);
    }
    
    /**
     * Gets ProductIdentifier as byte array.
     * 
     * @return ProductIdentifier as byte array
     */
    public byte [] getProductIdentifier()
    {
        // ISO records have no such field, so a new zero-filled array is returned and the hex form
        // is "00000000".
        if (iso)
            return new byte[4];
        else
            return subArray(14, 4);
    }

    /**
     * Gets ProductIdentifier as string in hex format.
     * 
     * @return string which contains ProductIdentifier in hex format 
     */
    public String getProductIdentifierAsHexString() 
    {
        byte [] tmp = getProductIdentifier();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }

    /**
     * Gets CaptureDeviceID as byte array.
     * 
     * @return CaptureDeviceID as byte array
     */
    public byte [] getCaptureDeviceID()
    {
        // This is the first shifted field: for ISO it reads record bytes 14 and 15.
        return subArray(18, 2);
    }

    /**
     * Gets CaptureDeviceID as string in hex format.
     * 
     * @return string which contains CaptureDeviceID in hex format 
     */
    public String getCaptureDeviceIDAsHexString() 
    {
        byte [] tmp = getCaptureDeviceID();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }
    
    /**
     * Gets ImageAsquisitionLevel
     * 
     * @return ImageAsquisitionLevel
     */
    public int getImageAsquisionLevel()
    {
        return subArrayToInt(20, 2);
    }
    
    /**
     * Gets NumberOfFingers
     * 
     * @return number of fingers
     */
    public int getNumberOfFingers()
    {
        return subArrayToInt(22, 1);
    }
    
    /**
     * Gets ScaleUnits
     * 
     * @return ScaleUnits
     */
    public int getScaleUnits()
    {
        return subArrayToInt(23, 1);
    }
        
    /**
     * Gets ScanResolutionHorz
     * 
     * @return ScanResolutionHorz
     */
    public int getScanResolutionHorz()
    {
        return subArrayToInt(24, 2);
    }
    
    /**
     * Gets ScanResolutionVert
     * 
     * @return ScanResolutionVert
     */
    public int getScanResolutionVert()
    {
        return subArrayToInt(26, 2);
    }
    
    /**
     * Gets ImageResolutionHorz
     * 
     * @return ImageResolutionHorz
     */
    public int getImageResolutionHorz()
    {
        return subArrayToInt(28, 2);
    }
    
    /**
     * Gets ImageResolutionVert
     * 
     * @return ImageResolutionVert
     */
    public int getImageResolutionVert()
    {
        return subArrayToInt(30, 2);
    }

    /**
     * Gets PixelDepth
     * 
     * @return PixelDepth
     */
    public int getPixelDepth()
    {
        return subArrayToInt(32, 1);
    }
    
    /**
     * Gets ImageCompressionAlgorithm
     * 
     * @return ImageCompressionAlgorithm
     */
    public int getImageCompressionAlgorithm()
    {
        return subArrayToInt(33, 1);
    }
    
    /**
     * Gets FingerDataBlockLength
     * 
     * @return FingerDataBlockLength
     */
    public int getFingerDataBlockLength()
    {
        // The block length counts the 14-byte finger header at offsets 36 to 49 plus the image
        // bytes that follow it.
        return subArrayToInt(36, 4);
    }
    
    /**
     * Gets FingerPosition.
     * 
     * @return FingerPosition
     */
    public int getFingerPosition()
    {
        return subArrayToInt(40, 1);
    }

    /**
     * Gets CountOfViews.
     * 
     * @return CountOfViews
     */
    public int getCountOfViews()
    {
        return subArrayToInt(41, 1);
    }

    /**
     * Gets ViewNumber.
     * 
     * @return ViewNumber
     */
    public int getViewNumber()
    {
        return subArrayToInt(42, 1);
    }
    
    /**
     * Gets FingerImageQuality.
     * 
     * @return FingerImageQuality
     */
    public int getFingerImageQuality()
    {
        return subArrayToInt(43, 1);
    }

    /**
     * Gets ImpressionType.
     * 
     * @return ImpressionType
     */
    public int getImpressionType()
    {
        return subArrayToInt(44, 1);
    }
    
    /**
     * Gets HorizontalLineLength.
     * 
     * @return HorizontalLineLength
     */
    public int getHorizontalLineLength()
    {
        return subArrayToInt(45, 2);
    }
    
    /**
     * Gets VerticalLineLength.
     * 
     * @return VerticalLineLength
     */
    public int getVerticalLineLength()
    {
        return subArrayToInt(47, 2);
    }
    
    /**
     * Gets the image data as byte array.
     * 
     * @return image data as byte array
     */
    public byte [] getImageData() 
    {
        // The image starts right after the finger header, at 50 (46 for ISO). A block length of
        // 20014 gives 20000 image bytes.
        return subArray(50, getFingerDataBlockLength() - 14);
    }
    
    @Override
    public String toString() 
    {
        // The text depends only on the iso flag; the format identifier bytes are never checked.
        if (iso)
            return "ISO/IEC 19794-4-2005 Finger Image-Based Data Interchange Format Record";
        else
            return "ANSI INCITS 381-2004 Finger Image-Based Data Interchange Format Record";
    }
}
