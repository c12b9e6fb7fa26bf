/*
 * Calls PLManager directly against the BankServer and Pinpad from the StandIns rule, and checks
 * each PLOperationResult. It covers settings, sign-on, payments with and without amount
 * recalculation, reversal, cutover, delayed payments, pinpad timeouts and cancels, and failure
 * paths. Settings are read back through a new PLSettingsService, so they outlive a single manager.
 * Where a test changes settings or system properties, it builds a new PLManager afterwards to pick
 * up the new state.
 */
package com.wellelia.paymentlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.pinpad.Card;
import standin.pinpad.Pinpad;
import standin.server.BankServer;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PLManagerTest {
    /**
     * Uses the server's first port. Payments made with this URL return an amount that differs from
     * the one requested.
     */
    private static final String RECALCULATION_URL = "https://127.0.0.1:48080/recalculate";

    @Rule
    public final StandIns standIns = new StandIns();
    private BankServer server;
    private Pinpad pinpad;
    private Application app;
    private PLManager manager;

    @Before
    public void setUp() {
        server = standIns.server;
        pinpad = standIns.pinpad;
        app = standIns.app;
        // The flag is false here. bluetoothLEWithoutSessionKey builds a manager with true and gets
        // settings without a session key.
        manager = new PLManager(app, false);
    }

    /**
     * resultCode 0 means success. The error description is the assertion message, so a failure
     * shows the library's own text.
     */
    private static void assertSuccess(PLOperationResult result) {
        assertEquals(result.errorDescription, 0, (int) result.resultCode);
    }

    /**
     * Only the amount and URL vary. The other arguments are fixed strings or nulls.
     */
    private PLOperationResult pay(PLManager manager, double amount, String url) {
        return manager.payment(amount, url, "order-1", null, null, null, "a@b.ru", null, null, null);
    }

    @Test
    public void settingsSignOnPaymentAndCutover() {
        assertSuccess(manager.updateSettings());
        // updateSettings stores a 16-byte session key and sends a configuration to the pinpad.
        assertEquals(16, new PLSettingsService().getCurrentTerminalSettings().sessionKey.length);
        assertNotNull(pinpad.configuration);
        assertSuccess(manager.signOn());
        // A CopyOnWriteArrayList tolerates listener calls that arrive on another thread while the
        // test reads the list.
        List<String> statuses = new CopyOnWriteArrayList<>();
        manager.addStatusListener(statuses::add);
        PLOperationResult payment = pay(manager, 150, null);
        assertSuccess(payment);
        assertEquals("150.00", payment.amount);
        assertEquals("411111******1111", payment.maskedNumber);
        // containsAll checks only that the three status texts arrived, not their order or any
        // others.
        assertTrue(statuses.containsAll(List.of("Вставьте карту оплаты", "Введите PIN", "Карта прочитана")));
        assertSuccess(manager.cutover());
        // The server records the closed day with one payment totalling 150.00.
        assertEquals(List.of("10000001: 1 / 150.00"), server.closedDays);
    }

    @Test
    public void reversalOnceOnly() {
        assertSuccess(manager.updateSettings());
        PLOperationResult payment = pay(manager, 150, null);
        // The first reversal succeeds and marks the server's payment reversed. Repeating it
        // returns 94 with the already-cancelled text.
        PLOperationResult reversal = manager.reversal(payment.referenceNumber, payment.transactionNumber);
        assertSuccess(reversal);
        assertEquals("150.00", reversal.amount);
        assertTrue(server.payments.get(0).reversed);
        PLOperationResult again = manager.reversal(payment.referenceNumber, payment.transactionNumber);
        assertEquals(94, (int) again.resultCode);
        assertEquals("Платёж уже отменён", again.errorDescription);
    }

    @Test
    public void amountRecalculationFromUrl() {
        assertSuccess(manager.updateSettings());
        PLOperationResult payment = pay(manager, 150, RECALCULATION_URL);
        assertSuccess(payment);
        // The recalculated amount differs from 150.00 and matches what the server stored.
        assertNotEquals("150.00", payment.amount);
        assertEquals(server.payments.get(0).amount, payment.amount);
        // An unknown path fails the recalculation, and the pinpad records a false online result.
        PLOperationResult failed = pay(manager, 150, "https://127.0.0.1:48080/unknown");
        assertEquals("Не удалось получить расчёт суммы операции", failed.errorDescription);
        assertEquals(Boolean.FALSE, pinpad.lastOnlineResult);
        // A plain payment right after the failure still succeeds.
        assertSuccess(pay(manager, 150, null));
        PLOperationResult delayed = manager.delayedPayment(150, "https://127.0.0.1:48080/unknown", null, null, null, null, null, null, null, null);
        assertEquals("Не удалось получить расчёт суммы операции", delayed.errorDescription);
        assertEquals(Boolean.FALSE, pinpad.lastOnlineResult);
    }

    @Test
    public void declinedAboveTheLimit() {
        assertSuccess(manager.updateSettings());
        // 200000 is over the server's limit, which gives code 51 and the limit text.
        PLOperationResult payment = pay(manager, 200000, null);
        assertEquals(51, (int) payment.resultCode);
        assertEquals("Отказ: превышен лимит", payment.errorDescription);
    }

    @Test
    public void delayedPaymentIsStoredThenSent() {
        assertSuccess(manager.updateSettings());
        // A delayed payment succeeds without reaching the server and is stored in gpb_db.bin under
        // the app's files directory.
        assertSuccess(manager.delayedPayment(99.5, (String) null, "order-2", null, null, null, null, null, null, null));
        assertTrue(server.payments.isEmpty());
        assertTrue(new java.io.File(app.getFilesDir(), "gpb_db.bin").isFile());
        // Sending delivers exactly one stored payment, whose result has code 0 and the server's
        // reference. A second send finds nothing, so sent entries leave the store.
        PLOperationResult sent = manager.sendDelayedTransactions();
        assertSuccess(sent);
        assertEquals(1, sent.sendDelayedTransactionsResults.size());
        assertEquals(0, (int) sent.sendDelayedTransactionsResults.get(0).responseCode);
        assertEquals(server.payments.get(0).referenceNumber, sent.sendDelayedTransactionsResults.get(0).referenceNumber);
        assertTrue(manager.sendDelayedTransactions().sendDelayedTransactionsResults.isEmpty());
    }

    @Test
    public void pinpadTimeoutAndCancels() throws Exception {
        assertSuccess(manager.updateSettings());
        // NONE presents no card, so with the rule's 300 ms card timeout the payment ends with 103.
        // CANCEL ends it with 104.
        pinpad.next(Pinpad.Action.NONE);
        assertEquals(103, (int) pay(manager, 10, null).resultCode);
        pinpad.next(Pinpad.Action.CANCEL);
        assertEquals(104, (int) pay(manager, 10, null).resultCode);
        pinpad.next(Pinpad.Action.NONE);
        pinpad.cardTimeoutMillis = 10000;
        // The pinpad counts transactions. The two payments above made it 2, so reaching 3 means
        // this third payment is waiting for a card. Cancelling then must give 104 well before the
        // 10 s timeout would give 103.
        new Thread(() -> {
            while (pinpad.transactions < 3) {
                Thread.yield();
            }
            manager.cancelCurrentTransaction();
        }).start();
        assertEquals(104, (int) pay(manager, 10, null).resultCode);
        assertTrue(server.payments.isEmpty());
    }

    @Test
    public void closedLinksDoNotEndTheNextTransaction() {
        assertSuccess(manager.updateSettings());
        // Ten sign-ons each open and close a pinpad link.
        for (int i = 0; i < 10; i++) {
            assertSuccess(manager.signOn());
        }
        pinpad.next(Pinpad.Action.NONE);
        pinpad.cardTimeoutMillis = 5000;
        // The payment must still wait the full 5000 ms and end with 103, so no close from an
        // earlier link ends it early.
        long start = System.currentTimeMillis();
        PLOperationResult payment = pay(manager, 10, null);
        assertEquals(payment.errorDescription, 103, (int) payment.resultCode);
        assertTrue(System.currentTimeMillis() - start >= 5000);
    }

    @Test
    public void bluetoothLEWithoutSessionKey() {
        // With the flag true, settings carry no session key, yet a payment with the presented Mir
        // card succeeds.
        PLManager blueLite = new PLManager(app, true);
        assertSuccess(blueLite.updateSettings());
        assertNull(new PLSettingsService().getCurrentTerminalSettings().sessionKey);
        pinpad.present(Card.mir());
        PLOperationResult payment = pay(blueLite, 75, null);
        assertSuccess(payment);
        assertEquals("220012******9010", payment.maskedNumber);
    }

    @Test
    public void unreachableServerStoresTheAutoReversal() throws Exception {
        assertSuccess(manager.updateSettings());
        // With the server down, the payment fails with 507 and leaves an unsent message in the
        // settings.
        server.stop();
        PLOperationResult payment = pay(manager, 150, null);
        assertEquals(507, (int) payment.resultCode);
        assertNotNull(new PLSettingsService().getLastUnsendedMessage());
        // After a restart on the same ports, the next payment succeeds and the unsent message is
        // cleared.
        server.start(48080, 58070);
        assertSuccess(pay(manager, 20, null));
        assertNull(new PLSettingsService().getLastUnsendedMessage());
    }

    @Test
    public void missingSettingsPinpadOrParseableReply() throws Exception {
        // Before any settings update, payment refuses with the update-settings text.
        assertEquals("Необходимо обновить настройки терминала", pay(manager, 10, null).errorDescription);

        assertSuccess(manager.updateSettings());
        // Points the server URL at the second port with a terminal path, and builds a new manager
        // after the change. The finally block restores the 48080 URL even if the assertion fails.
        System.setProperty("paymentlibrary.serverURL", "https://127.0.0.1:58070/terminals/PP0000123456/");
        try {
            PLOperationResult signOn = new PLManager(app, false).signOn();
            assertEquals(-1, (int) signOn.resultCode);
        } finally {
            System.setProperty("paymentlibrary.serverURL", "https://127.0.0.1:48080");
        }

        // Clearing the stored pinpad address and emptying Robolectric's bonded devices leaves no
        // pinpad to find. A new manager's signOn then reports that it could not connect.
        PLSettings settings = new PLSettingsService().getCurrentTerminalSettings();
        settings.pinpadAddress = null;
        new PLSettingsService().setCurrentTerminalSettings(settings);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setBondedDevices(Collections.emptySet());
        assertEquals("Не удалось подключиться к терминалу", new PLManager(app, false).signOn().errorDescription);
    }
}
