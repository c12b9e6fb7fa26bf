/*
 * Starts PLMainActivity under Robolectric with an action Intent and waits for it to finish. It
 * then reads the extras of the result Intent. One test runs a settings update, sign-on, payment,
 * reversal, cutover, an unknown action and bad amounts, each as a new activity, against the server
 * and pinpad that the StandIns rule sets up.
 */
package com.wellelia.paymentlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.waitFor;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PLMainActivityTest {
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * setup() runs the activity through create, start and resume. The operation ends later, so
     * waitFor idles the main looper until the activity is finishing. Each case, errors included,
     * must return RESULT_OK and report failures only through extras.
     */
    private Intent run(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(PLMainActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void intentsRunTheOperationsAndReturnExtras() throws Exception {
        assertEquals("000", run(new Intent("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS")).getStringExtra("transaction_response_code"));
        assertEquals("000", run(new Intent("com.sccp.gpb.emv.SIGN_ON")).getStringExtra("transaction_response_code"));
        // The ref_2 extra is expected back unchanged in the result.
        Intent payment = run(new Intent("com.sccp.gpb.emv.MAKE_PAYMENT").putExtra("amount", "30.00").putExtra("ref_2", "x"));
        assertEquals("000", payment.getStringExtra("transaction_response_code"));
        assertEquals("x", payment.getStringExtra("ref_2"));
        // A reversal uses the same MAKE_PAYMENT action. It is told apart by the original reference
        // and number extras, which are copied from the payment result.
        Intent reversal = run(new Intent("com.sccp.gpb.emv.MAKE_PAYMENT")
                .putExtra("original_transaction_ref", payment.getStringExtra("transaction_ref"))
                .putExtra("original_transaction_number", payment.getStringExtra("transaction_number")));
        assertEquals("000", reversal.getStringExtra("transaction_response_code"));
        assertEquals("000", run(new Intent("com.sccp.gpb.emv.CUTOVER")).getStringExtra("transaction_response_code"));
        // An unknown action still finishes with RESULT_OK and puts the reason in
        // error_description.
        assertEquals("Intent has unknown action", run(new Intent("com.sccp.gpb.emv.OTHER")).getStringExtra("error_description"));
        // Both a missing amount and the non-numeric "abc" give response code "-1".
        for (Intent noAmount : new Intent[] { new Intent("com.sccp.gpb.emv.MAKE_PAYMENT"),
                new Intent("com.sccp.gpb.emv.MAKE_PAYMENT").putExtra("amount", "abc") }) {
            assertEquals("-1", run(noAmount).getStringExtra("transaction_response_code"));
        }
    }
}
