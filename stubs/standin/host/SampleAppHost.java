package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import su.cyradex.libusagesample.MainActivity;
import su.cyradex.libusagesample.R;
import testsupport.StandIns;

/**
 * STAND-IN host, not a device: starts the sample app under Robolectric with the bank and pinpad
 * stand-ins, and does what its user does: presses Update settings, types an amount, presses
 * Payment, then Reversal on the numbers the screen filled in. It prints each dialog's text and
 * every change of the status line. Amount: -Damount=... (12.50 unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppHost {
    @Rule
    public final StandIns standIns = new StandIns();

    private String lastStatus = "";

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(activity, R.id.updateSettingsButton);
        ((EditText) activity.findViewById(R.id.amountEditText)).setText(System.getProperty("amount", "12.50"));
        press(activity, R.id.paymentButton);
        press(activity, R.id.reversalButton);
    }

    private void press(MainActivity activity, int button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        System.out.println("> " + ((TextView) activity.findViewById(button)).getText());
        activity.findViewById(button).performClick();
        TextView status = activity.findViewById(R.id.statusTextView);
        while (ShadowDialog.getLatestDialog() == before || !activity.findViewById(R.id.paymentButton).isEnabled()) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            if (!text.equals(lastStatus)) {
                System.out.println("  status: " + text);
                lastStatus = text;
            }
            Thread.sleep(10);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        System.out.println("  dialog: " + message.getText().toString().replace("\n", "\n          "));
        System.out.println("  status: " + status.getText());
    }
}
