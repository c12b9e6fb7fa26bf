/*
 * Carries a numeric device status together with a readable message. TouchChip.parseResponse reads
 * the leading decimal number of each response and, when it is not 0, throws this exception with
 * that number negated, so codes from that path are negative. The int constructor turns the code
 * into its message through getDescription and keeps the code for getErrorCode; the other
 * constructors take a message or nothing and leave the code at 0. Because the class extends
 * IOException, a caller that catches IOException around a TouchChip command also catches these
 * device errors.
 */
package com.mirivo.biometric;

import java.io.IOException;

/**
 * Exception that is thrown for errors while working with the TouchChip sensor. 
 *
 */
public final class TouchChipException extends IOException 
{
    /**
     * Fixed serial version, so serialized instances keep the same stream class identity.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 when the no-argument or message constructor is used, which is the same value
     * getDescription reports as success, so 0 alone does not tell whether a code was supplied.
     */
    private int mErrorCode = 0;

    /**
     * Constructs a new TouchChipException with null as its detail message.
     */
    public TouchChipException()
    {
        // No code is stored here, so getErrorCode returns 0 and the message is null.
        super();
    }

    /**
     * Constructs a new TouchChipException with the current stack trace and the 
     * specified detail message.
     * 
     * @param message the detailed message for the exception.
     */
    public TouchChipException(String message) 
    {
        // The message is taken as given and not mapped through getDescription, and the code stays
        // 0.
        super(message);
    }

    /**
     * Constructs a new TouchChipException with the specified error code.
     * 
     * @param errorCode error code
     */
    public TouchChipException(int errorCode) 
    {
        // The description must be computed inside the super call because that call has to come
        // first; this is allowed only because getDescription is static. For example, a response
        // starting with "7" makes parseResponse pass -7, which gives the message "Duplication
        // error".
        super(getDescription(errorCode));
        // Runs after the superclass constructor and the field initializer, so it replaces the
        // default 0 with the supplied code.
        mErrorCode = errorCode;
    }

    /**
     * Gets the error code.
     * 
     * @return error code
     */
    public int getErrorCode() 
    {
        // Returns the code exactly as passed in, without changing its sign; from parseResponse it
        // is the negated device number, for example -1043 for a response starting with "1043".
        return mErrorCode;
    }
    
    /**
     * Static so that the int constructor can call it in its super argument before the instance
     * exists.
     */
    private static String getDescription(int errorCode) 
    {
        // Matches only exact values. Codes fall into three groups, 0 to -7, -1001 to -1099 and
        // -30001 to -30099, with gaps, and any unlisted value goes to default.
        switch (errorCode) {
            // Can only come from calling the int constructor with 0 directly, since parseResponse
            // throws only for non-zero values.
            case 0:
                return "Success return status";

            case -1:
                return "Invalid command";

            case -2:
                return "Invalid command length";

            case -3:
                return "Identify error";

            case -4:
                return "Invalid command parameter";

            case -5:
                return "No data";

            case -6:
                return "Not enough internal memory for the requested operation";

            case -7:
                return "Duplication error";

            // From here the values are in the thousands, so a response number such as 1001 reaches
            // this case after parseResponse negates it.
            case -1001:
                return "General or unknown error status";

            case -1002:
                return "PerfectTrust API wasn't initialized";

            case -1003:
                return "PerfectTrust API has been already initialized";

            case -1004:
                return "Invalid parameter error";

            case -1005:
                return "Invalid handle error";

            case -1006:
                return "Not enough memory to process given operation";

            case -1007:
                return "Failure of external memory allocation function";

            case -1008:
                return "Passed data are too large";

            case -1009:
                return "Not enough permanent memory to store data";

            case -1010:
                return "There is more data to return than the supplied buffer can contain";

            case -1036:
                return "Invalid form of PT_INPUT_BIR structure";

            case -1037:
                return "TFM has returned wrong or unexpected response";

            case -1038:
                return "Not enough memory on TFM to process given operation";

            case -1039:
                return "Connection is already opened";

            case -1040:
                return "Cannot connect to TFM";

            case -1041:
                return "Timeout elapsed";

            case -1042:
                return "Bad biometric template";

            case -1043:
                return "Requested slot was not found";

            case -1044:
                return " Attempt to export anti spoofing info from TFM";

            case -1045:
                return "Attempt to import anti spoofing info to TFM";

            case -1046:
                return "Access to operation is denied";

            case -1049:
                return "No template was captured in current session";

            case -1050:
                return "Timeout for biometric operation has expired";

            case -1051:
                return "Failure of template consolidation";

            case -1052:
                return "Biometric operation canceled";

            case -1053:
                return "Authentication failed";

            case -1054:
                return "Unknown command";

            case -1055:
                return "Power off attempt failed";

            case -1056:
                return "Function or service is not implemented";

            case -1057:
                return "General communication error";

            case -1058:
                return "Session was terminated";

            case -1059:
                return "Touch chip error occurred";

            case -1060:
                return "I2C EEPROM error occurred";

            case -1061:
                return "Purpose parameter or BIR's purpose is invalid for given operation";

            case -1062:
                return "Finger swipe is too bad for image reconstruction";

            case -1063:
                return "Requested functionality or value of parameter is not supported";

            case -1064:
                return "Calibration failed";

            case -1065:
                return "Anti spoofing data were not captured";

            case -1066:
                return "Sensor latch-up event detected";

            case -1067:
                return "Diagnostics failed";

            case -1068:
                return "Attempt to upgrade to same firmware version";

            case -1069:
                return "No sensor";

            case -1070:
                return "The measured values are out of allowable limits";

            case -1071:
                return "Too many bad lines";

            case -1072:
                return "Sensor is not repairable";

            case -1073:
                return "Gain offset calibration error";

            case -1074:
                return "Asynchronous power shut down";

            case -1075:
                return "Attempt to upgrade to older firmware version";

            case -1076:
                return "Connection interrupted because of suspend request";

            case -1077:
                return "Device not found";

            case -1078:
                return "Device doesn't work as expected";

            case -1079:
                return "Host hardware doesn't support requested communication speed";

            case -1080:
                return "Sensor is not calibrated";

            case -1081:
                return "Firmware is missing or corrupted, device is running in safe mode";

            case -1082:
                return "Sensor hardware error occurred";

            case -1083:
                return "Session was not authenticated yet";

            case -1084:
                return "Secure channel has been already established";

            case -1085:
                return "Overflow of One Time Password sequence number";

            case -1086:
                return "General NVM error";

            case -1087:
                return "NVM write operation failed";

            case -1088:
                return "NVM read operation failed";

            case -1089:
                return "Attempt to access non-existing internal NVM file";

            case -1090:
                return "General crypto error";

            case -1091:
                return "Requested cryptographic mechanism is not supported";

            case -1092:
                return "Padding error detected during crypto operation";

            case -1093:
                return "Key too long case probably due to the export regulations";

            case -1094:
                return "Bad symmetric key used";

            case -1095:
                return "HW random number generator initialization failed";

            case -1096:
                return "Device is already opened for exclusive access by somebody else";

            case -1097:
                return "Used wrong finger data access rights";

            case -1098:
                return "Last match data don't exist";

            case -1099:
                return "No data found";

            // This group is listed from -30099 upward, unlike the earlier groups; the order of
            // cases does not affect which one a switch selects.
            case -30099:
                return "Internal error";

            case -30013:
                return "Templates or images cannot be combined";

            case -30012:
                return "Missing information";

            case -30011:
                return "Error in data format";

            case -30010:
                return "Error in output encoding";

            case -30009:
                return "Error in input decoding";

            case -30008:
                return "Unknown data type was provided or requested";

            case -30007:
                return "Unknown envelope type was provided or requested";

            case -30006:
                return "Provided buffer is too small";

            case -30005:
                return "Functionality is not supported by this library version";

            case -30003:
                return "Bad parameter was provided";

            case -30002:
                return "Memory allocation failure";

            case -30001:
                return "Generic error";

            // Listed after the -30000 group and away from its neighbours around -1033, but it
            // still matches -1033 exactly because case order plays no part in switch matching.
            case -1033:
                return "Function failed";

            default:
                // Catches every code without its own case, including positive values and gaps such
                // as -8 or -1034; the number is appended, so -8 gives "Unspecify error code -8"
                // and the raw value stays visible in the message.
                return "Unspecify error code " + errorCode;
        }
    }
}
