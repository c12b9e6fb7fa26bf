package com.wellelia.paymentlibrary;

import static org.junit.Assert.*;

import android.app.Application;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.pinpad.Bluetooth;
import standin.pinpad.Pinpad;
import standin.server.BankServer;

@RunWith(RobolectricTestRunner.class)
public class PLManagerTest {
    BankServer server;
    Pinpad pinpad;
    PLManager manager;

    @Before
    public void setUp() throws Exception {
        server = new BankServer(Path.of("stubs/standin/server"));
        server.start(48080, 58070);
        Application app = RuntimeEnvironment.getApplication();
        pinpad = new Pinpad();
        pinpad.cardTimeoutMillis = 300;
        Bluetooth.attach(app, pinpad);
        manager = new PLManager(app, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateSettingsThenPayAndReverse() {
        PLOperationResult settings = manager.updateSettings();
        assertEquals(settings.errorDescription, 0, (int) settings.resultCode);
        assertNotNull(pinpad.configuration);
        PLOperationResult payment = manager.payment(150.0, (String) null, "order-1", null, null, null, null, null, null, null);
        assertEquals(payment.errorDescription, 0, (int) payment.resultCode);
        PLOperationResult reversal = manager.reversal(payment.referenceNumber, payment.transactionNumber);
        assertEquals(reversal.errorDescription, 0, (int) reversal.resultCode);
    }
}
