/*
 * Drives the sample app's MainActivity and BlueLiteActivity under Robolectric against the StandIns
 * server and pinpad. The MainActivity tests click buttons, wait for a new dialog and a re-enabled
 * payment button, then read the dialog text. They also cover rotation, closing, the status line
 * and ignored input. The BlueLiteActivity tests call onHandleIntent on the test thread and read
 * the newest response broadcast, covering each action, permission-limited delivery, and the
 * failure path that shows a toast and kills the process.
 */
package su.cyradex.libusagesample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.waitFor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SampleAppTest {
    @Rule
    public final StandIns standIns = new StandIns();

    @Before
    public void freshManager() {
        // The app keeps one PLManager for its process; each test is a new process.
        ReflectionHelpers.setStaticField(ServiceLocator.class, "paylib", null);
    }

    /**
     * The previous dialog is kept so the wait can see a new one. The wait also requires the
     * payment button to be enabled again, since it stays disabled while an operation runs. The
     * cast fails if the newest dialog is not a support AlertDialog.
     */
    private static String pressAndReadDialog(MainActivity activity, int buttonId) throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(buttonId).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before
                && activity.findViewById(R.id.paymentButton).isEnabled());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Only the prefix is compared because the dialog adds details after it. The full text is the
     * failure message.
     */
    private static void assertDialog(String start, String text) {
        assertTrue(text, text.startsWith(start));
    }

    @Test
    public void mainScreenRunsEachOperation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertDialog("Update settings success", pressAndReadDialog(activity, R.id.updateSettingsButton));
        assertDialog("signOn success", pressAndReadDialog(activity, R.id.signOnButton));
        ((EditText) activity.findViewById(R.id.amountEditText)).setText("12,50");
        String payment = pressAndReadDialog(activity, R.id.paymentButton);
        assertDialog("Payment success", payment);
        assertTrue(payment.contains("amount: 12.50"));
        // The payment fills the reference field with the server's reference. The reversal that
        // follows succeeds with the fields left as the payment set them.
        String reference = ((EditText) activity.findViewById(R.id.referenceNumberEditText)).getText().toString();
        assertEquals(standIns.server.payments.get(0).referenceNumber, reference);
        assertDialog("Reversal success", pressAndReadDialog(activity, R.id.reversalButton));
        assertDialog("Close day success", pressAndReadDialog(activity, R.id.closeDayButton));
        // After an operation, the status line is reset to a single space.
        assertEquals(" ", ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void resultAfterRotationAndNoneAfterClose() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.updateSettingsButton).performClick();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange returns the same instance, so the activity is not recreated on
        // rotation, and the settings result still reaches it.
        assertSame(activity, controller.configurationChange(landscape).get());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && activity.findViewById(R.id.paymentButton).isEnabled());
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // Sign-on starts and the activity is destroyed. Once the operation ends, the newest dialog
        // is still the earlier one, so no result dialog appears after close.
        activity.findViewById(R.id.signOnButton).performClick();
        controller.pause().stop().destroy();
        waitFor(() -> activity.findViewById(R.id.paymentButton).isEnabled());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusLineFollowsTheOperation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pressAndReadDialog(activity, R.id.updateSettingsButton);
        // No card is presented and the timeout is 3 s. The prompt shows while the payment button
        // is disabled, and when the timeout ends, the button returns and the status goes blank.
        standIns.pinpad.next(standin.pinpad.Pinpad.Action.NONE);
        standIns.pinpad.cardTimeoutMillis = 3000;
        ((EditText) activity.findViewById(R.id.amountEditText)).setText("5");
        activity.findViewById(R.id.paymentButton).performClick();
        TextView status = activity.findViewById(R.id.statusTextView);
        waitFor(() -> status.getText().toString().equals("Вставьте карту оплаты"));
        assertFalse(activity.findViewById(R.id.paymentButton).isEnabled());
        waitFor(() -> activity.findViewById(R.id.paymentButton).isEnabled());
        assertEquals(" ", status.getText().toString());
    }

    @Test
    public void invalidInputDoesNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The non-numeric and zero amounts, and a reversal with only a transaction number, never
        // create the manager, so paylib stays null.
        for (String amount : new String[] { "abc", "0" }) {
            ((EditText) activity.findViewById(R.id.amountEditText)).setText(amount);
            activity.findViewById(R.id.paymentButton).performClick();
        }
        ((EditText) activity.findViewById(R.id.transactionNumberEditText)).setText("1000");
        activity.findViewById(R.id.reversalButton).performClick();
        assertNull(activity.paylib);
        assertTrue(activity.findViewById(R.id.paymentButton).isEnabled());
    }

    /**
     * Extras are key and value pairs, and an odd count throws ArrayIndexOutOfBoundsException. The
     * broadcast list covers the whole test, so it is scanned from the newest entry to skip earlier
     * responses.
     */
    private Intent serve(String action, String... extras) {
        Intent intent = action == null ? new Intent() : new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        BlueLiteActivity service = Robolectric.buildService(BlueLiteActivity.class, intent).create().get();
        service.onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(standIns.app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (BlueLiteActivity.ACTION_INTENTSERVICE_RESPONSE.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no response");
    }

    @Test
    public void blueLiteServiceAnswersIntents() {
        assertEquals("000", serve("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS.bluelite").getStringExtra("transaction_response_code"));
        assertEquals("000", serve("com.sccp.gpb.emv.SIGN_ON.bluelite").getStringExtra("transaction_response_code"));
        // The result reports the amount_ne and ref_1_ne values, not amount and ref_1.
        Intent payment = serve("com.sccp.gpb.emv.MAKE_PAYMENT.bluelite", "amount", "1", "amount_ne", "20.00",
                "ref_1", "a", "ref_1_ne", "order-7");
        assertEquals("000", payment.getStringExtra("transaction_response_code"));
        assertEquals("20.00", payment.getStringExtra("amount"));
        assertEquals("order-7", payment.getStringExtra("ref_1"));
        assertEquals("411111******1111", payment.getStringExtra("cc_number"));
        assertTrue(shadowOf(standIns.app).getBroadcastIntents().stream().anyMatch(i ->
                BlueLiteActivity.ACTION_INTENTSERVICE_TOAST.equals(i.getAction())));
        Intent recalculated = serve("com.sccp.gpb.emv.MAKE_PAYMENT.bluelite", "amount", "20.00",
                "url_for_amount_recalculation", "https://127.0.0.1:48080/recalculate");
        // This is the server's second payment, and its recalculated amount is returned.
        assertEquals(standIns.server.payments.get(1).amount, recalculated.getStringExtra("amount"));
        Intent reversal = serve("com.sccp.gpb.emv.MAKE_PAYMENT.bluelite",
                "original_transaction_ref", payment.getStringExtra("transaction_ref"),
                "original_transaction_number", payment.getStringExtra("transaction_number"));
        assertEquals("000", reversal.getStringExtra("transaction_response_code"));
        assertEquals("000", serve("com.sccp.gpb.emv.CUTOVER.bluelite").getStringExtra("transaction_response_code"));
        // A run of successful actions leaves the process alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void blueLiteResponseReachesOnlyReceiversWithThePermission() {
        List<Intent> received = new ArrayList<>();
        standIns.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(BlueLiteActivity.ACTION_INTENTSERVICE_RESPONSE), Context.RECEIVER_EXPORTED);
        serve(null);
        // Delivery runs on the main looper, so it is idled before checking. Without the
        // permission, nothing arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        // Once the permission is granted, the next response is delivered exactly once.
        shadowOf(standIns.app).grantPermissions(BlueLiteActivity.PERMISSION_INTENTSERVICE_RESPONSE);
        serve(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void blueLiteFailureShowsToastAndEndsTheProcess() {
        // Without an action, the response is "-1" with the no-action text. An unknown action gives
        // "-1" with its own text, then a toast and a killed process.
        assertEquals("-1", serve(null).getStringExtra("transaction_response_code"));
        assertEquals("Intent has no action", serve(null).getStringExtra("error_description"));
        Intent unknown = serve("com.sccp.gpb.emv.UNKNOWN.bluelite");
        assertEquals("-1", unknown.getStringExtra("transaction_response_code"));
        assertEquals("Intent has unknown action", unknown.getStringExtra("error_description"));
        assertEquals("Включите устройство BlueLite или проверьте настройки его подключения!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
