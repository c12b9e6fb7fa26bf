/*
 * Static helpers for the payment library: checks URL and amount strings, maps the first ten
 * characters of an AID to a brand name, picks a link out of HTML by file extension, gives the
 * current Unix time, and converts arrays of simple values to and from MessagePack. The methods
 * share no state; serialize and deserialize work as a pair, though the decoder reads only the
 * first packed value.
 */
package com.wellelia.paymentlibrary;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

class PLUtils {

    /**
     * True only if both the URL parse and the URI conversion succeed; any exception, including
     * from null input, yields false.
     */
    static boolean isValidURL(String urlString) {
        try {
            URL url = new URL(urlString);
            url.toURI();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    static boolean isValidAmount(String amountString) {
        // Requires digits, a dot and exactly two decimals across the whole string: 12.50 passes,
        // while 12.5, .50 and 12 fail; Java's $ also accepts one trailing line terminator, and
        // null input throws.
        Pattern regex = Pattern.compile("^\\d+\\.\\d{2}$");
        Matcher matcher = regex.matcher(amountString);
        return matcher.find();
    }

    static String descriptionFromAid(String AID) {
        if (AID != null) {
            // The AID must be longer than its ten-character prefix, so an exactly ten-character
            // value returns an empty string; matching is case-sensitive, and A0000000031010 is
            // matched on A000000003.
            if (AID.length() > 10) {
                String RID = AID.substring(0, 10);
                if (RID.equals("A000000003")) {
                    return "Visa";
                } else if (RID.equals("A000000004")) {
                    return "MasterCard";
                } else if (RID.equals("A000000025")) {
                    return "American Express";
                } else if (RID.equals("A000000065")) {
                    return "JCB";
                } else if (RID.equals("A000000333")) {
                    return "UnionPay";
                } else if (RID.equals("A000000658")) {
                    return "MIR";
                } else if (RID.equals("A000000524")) {
                    return "RuPay";
                } else {
                    return "";
                }
            }
        }
        return "";
    }

    static String findFirstFilenameFromHTMLContentThatEndsWithString(String htmlContent, String fileExtension) {
        // Collects every double-quoted href value in document order, the lazy group stopping at
        // the first closing quote; single-quoted or unquoted links are not seen.
        Pattern p = Pattern.compile("href=\"(.*?)\"", Pattern.MULTILINE);
        List<String> filenames = new ArrayList<>();
        Matcher m = p.matcher(htmlContent);
        while (m.find()) {
            filenames.add(m.group(1));
        }
        for (String filename : filenames) {
            // Case is ignored on both sides, so .ZIP matches .zip; an empty extension returns the
            // first link, and no match returns null.
            if (filename.toLowerCase().endsWith(fileExtension.toLowerCase())) {
                return filename;
            }
        }
        return null;
    }

    static long getCurrentUnixTime() {
        // Whole seconds, with the milliseconds truncated.
        return System.currentTimeMillis() / 1000;
    }

    static byte[] serializeArrayOfObjectsToMessagePack(Object[] objectToPack, boolean useAddedInt) throws Exception {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        // The optional leading integer 0 is a separate value before the array, so the output then
        // holds two MessagePack values.
        if (useAddedInt) {
            packer.packInt(0);
        }
        packer.packArrayHeader(objectToPack.length);
        for (Object someObject : objectToPack) {
            // Types are matched by exact class; a null element throws a NullPointerException, and
            // any other type, such as Long or Boolean, throws the generic exception.
            if (someObject.getClass() == String.class) {
                String stringValue = (String) someObject;
                packer.packString(stringValue);
            }
            else if (someObject.getClass() == Integer.class) {
                Integer integerValue = (Integer) someObject;
                packer.packInt(integerValue);
            }
            else if (someObject.getClass() == Float.class) {
                Float floatValue = (Float) someObject;
                packer.packFloat(floatValue);
            }
            else if (someObject.getClass() == Double.class) {
                Double doubleValue = (Double) someObject;
                packer.packDouble(doubleValue);
            }
            else if (someObject.getClass() == byte[].class) {
                byte[] byteValue = (byte[]) someObject;
                packer.packBinaryHeader(byteValue.length);
                packer.writePayload(byteValue);
            } else {
                throw new Exception("Unsupported type for serialization");
            }
        }
        packer.close();
        return packer.toByteArray();
    }

    static Object[] deserializeMessagePackToArrayOfObjects(byte[] bytesToUnpack) throws Exception {
        Object[] result = null;
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(bytesToUnpack);
        // Only the first value is read: after the leading 0 from serialize that value is an
        // integer, so the method returns null, as it does for any non-array input.
        Value value = unpacker.unpackValue();
        ValueType valueType = value.getValueType();
        unpacker.close();
        if (valueType == ValueType.ARRAY) {
            ArrayValue array = value.asArrayValue();
            result = new Object[array.size()];
            for (int index = 0; index < result.length; index++) {
                result[index] = parseObjectFromMessagePackObject(array.get(index));
            }
        }
        return result;
    }

    private static Object parseObjectFromMessagePackObject(Value messagePackValue) {
        if (messagePackValue.getValueType() == ValueType.INTEGER) {
            // Integers come back as Integer; asInt throws if the packed value does not fit in 32
            // bits.
            return messagePackValue.asIntegerValue().asInt();
        }
        if (messagePackValue.getValueType() == ValueType.FLOAT) {
            // Floats always come back as Double, so a packed Float does not round-trip as Float.
            return messagePackValue.asFloatValue().toDouble();
        }
        if (messagePackValue.getValueType() == ValueType.STRING) {
            return messagePackValue.asStringValue().toString();
        }
        if (messagePackValue.getValueType() == ValueType.BOOLEAN) {
            return messagePackValue.asBooleanValue().getBoolean();
        }
        if (messagePackValue.getValueType() == ValueType.BINARY) {
            return messagePackValue.asBinaryValue().asByteArray();
        }
        if (messagePackValue.getValueType() == ValueType.ARRAY) {
            // Nested arrays are parsed element by element
            ArrayValue nested = messagePackValue.asArrayValue();
            Object[] items = new Object[nested.size()];
            for (int index = 0; index < items.length; index++) {
                items[index] = parseObjectFromMessagePackObject(nested.get(index));
            }
            return items;
        }
        // Nil and any type not handled above, such as maps, decode to null.
        if (messagePackValue.getValueType() == ValueType.NIL) {
            return null;
        }
        return null;
    }

}
