/*
 * Serializable holder of terminal state. PLOperationUpdateSettings reads it, changes some fields
 * and writes the whole object back through settingsService.
 */
package com.wellelia.paymentlibrary;

import java.io.Serializable;

class PLSettings implements Serializable
{
    public String serverURL;
    public byte[] contactConfiguration;
    public byte[] contactCAPK;
    public byte[] contactlessConfiguration;
    public byte[] contactlessCAPK;
    public String terminalID;
    public String merchantID;
    public byte[] PKCS12Container;
    public byte[] PKCS12ContainerPassphrase;
    public byte[] sessionKey;
    public String reconciliationAmount;
    public byte[] lastUnsendedMessage;
    public String pinpadAddress;
}
