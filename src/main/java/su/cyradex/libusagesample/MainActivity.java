/*
 * A screen that lets the user run a settings update, a day close, a sign-on, a payment or a
 * reversal through the payment library manager and then shows the outcome. Each button handler
 * checks its input and calls a run method. That method disables the controls, which also fetches
 * the manager on first use, and makes the blocking call on a new thread. It then posts a result
 * dialog, re-enables the controls and blanks the status line on the UI thread. Manager status
 * strings appear in the status text view, and a successful payment fills the reversal fields.
 */
package su.cyradex.libusagesample;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.paymentlibrary.PLAmountRecalculationProvider;
import com.wellelia.paymentlibrary.PLManager;
import com.wellelia.paymentlibrary.PLManagerStatusListener;
import com.wellelia.paymentlibrary.PLOperationResult;

public class MainActivity extends AppCompatActivity implements PLManagerStatusListener {
    /**
     * Stays null until the first operation, so onDestroy unregisters only if an operation has run.
     */
    PLManager paylib = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (paylib != null) {
            paylib.removeStatusListener(this);
        }
    }

    /**
     * Fetches the manager and registers this activity only once, because later calls find paylib
     * already set.
     */
    public void InitPaylib() {
	    if (this.paylib == null) {
		    this.paylib = ServiceLocator.getPaylibInstance();
		    this.paylib.addStatusListener(this);
	    }
    }

    /**
     * update posts the text to the UI thread, so the status view is changed there whichever thread
     * the callback arrives on.
     */
    public void plmanagerStatusChanged(String status) {
        update(status);
    }

    public void updateSettingsButtonPressed(View v) {
        runUpdateSettings();
    }

    public void closeDayButtonPressed(View v) {
        runCloseDay();
    }

    public void signOnButtonPressed(View v) {
        runSignOn();
    }

    /**
     * A comma is accepted as the decimal separator, so "12,50" parses to 12.5; unparsable text
     * returns without effect, and zero or negative amounts are ignored.
     */
    public void paymentButtonPressed(View v) {
        EditText amountTextField = findViewById(R.id.amountEditText);
        double amount;
        try {
            amount = Double.parseDouble(amountTextField.getText().toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }

        if (amount > 0.00) {
            runPayment(amount);
        }
    }

    /**
     * Runs only when both fields are non-empty; a successful payment fills both fields.
     */
    public void reversalButtonPressed(View v) {
        EditText rrnEditText = findViewById(R.id.referenceNumberEditText);
        String referenceNumber = rrnEditText.getText().toString();

        EditText trnumEditText = findViewById(R.id.transactionNumberEditText);
        String transactionNumber = trnumEditText.getText().toString();

        if (referenceNumber.length() > 0 && transactionNumber.length() > 0) {
            runReversal(referenceNumber, transactionNumber);
        }
    }

    /**
     * Runs the blocking library call on a new thread, and the UI work goes back through
     * runOnUiThread.
     */
    private void runUpdateSettings() {
        disableAllControls();
        
        new Thread(new Runnable() {
            public void run() {
                PLOperationResult result = paylib.updateSettings();

                String resultMessage = "Update settings";
                
                // A call counts as a success only when the code is non-null and equals 0; a null
                // code is reported as a failure and shown as "null".
                if (result.resultCode != null && result.resultCode == 0) {
                    resultMessage += " success";

                    resultMessage += "\nresult code: " + result.resultCode;
                } else {
                    resultMessage += " failed";

                    resultMessage += "\nresult code: " + (result.resultCode != null ? String.valueOf(result.resultCode) : "null");
                    resultMessage += "\ndescription: " + (result.errorDescription != null ? result.errorDescription : "null");
                }
                
                showMessage(resultMessage);

                enableAllControls();

                // A single space replaces the last status message once the operation ends.
                update(" ");
            }
        }).start();
    }

    /**
     * Same flow as runUpdateSettings, but it calls the manager's cutover operation.
     */
    private void runCloseDay() {
        disableAllControls();
        
        new Thread(new Runnable() {
            public void run() {
                PLOperationResult result = paylib.cutover();

                String resultMessage = "Close day";
                
                if (result.resultCode != null && result.resultCode == 0) {
                    resultMessage += " success";

                    resultMessage += "\nresult code: " + result.resultCode;
                } else {
                    resultMessage += " failed";

                    resultMessage += "\nresult code: " + (result.resultCode != null ? String.valueOf(result.resultCode) : "null");
                    resultMessage += "\ndescription: " + (result.errorDescription != null ? result.errorDescription : "null");
                }
                
                showMessage(resultMessage);

                enableAllControls();

                update(" ");
            }
        }).start();
    }

    /**
     * Same flow as runUpdateSettings, but it calls the manager's sign-on operation.
     */
    private void runSignOn() {
        disableAllControls();

        new Thread(new Runnable() {
            public void run() {
                PLOperationResult result = paylib.signOn();

                String resultMessage = "signOn";

                if (result.resultCode != null && result.resultCode == 0) {
                    resultMessage += " success";

                    resultMessage += "\nresult code: " + result.resultCode;
                } else {
                    resultMessage += " failed";

                    resultMessage += "\nresult code: " + (result.resultCode != null ? String.valueOf(result.resultCode) : "null");
                    resultMessage += "\ndescription: " + (result.errorDescription != null ? result.errorDescription : "null");
                }

                showMessage(resultMessage);

                enableAllControls();

                update(" ");
            }
        }).start();
    }

    /**
     * Every optional payment argument is passed as null, so only the amount comes from the screen.
     */
    private void runPayment(final double amount) {
        disableAllControls();
        
        new Thread(new Runnable() {
            public void run() {
                PLAmountRecalculationProvider amountRecalculationProvider = null;
                String ref_1 = null;
                String ref_2 = null;
                String ref_3 = null;
                String ref_4 = null;
                String customer_email = null;
                String mobile = null;
                String source = null;
                String extra = null;
                PLOperationResult result = paylib.payment(amount, amountRecalculationProvider, ref_1, ref_2, ref_3, ref_4, customer_email, mobile, source, extra);

                String resultMessage = "Payment";

                if (result.resultCode != null && result.resultCode == 0) {
                    resultMessage += " success";

                    resultMessage += "\nresult code: " + result.resultCode;
                    if (result.authCode != null) resultMessage += "\nauth code: " + result.authCode;
                    if (result.amount != null) resultMessage += "\namount: " + result.amount;
                    if (result.appLabel != null) resultMessage += "\napp label: " + result.appLabel;
                    if (result.cardholderName != null) resultMessage += "\ncardholder name: " + result.cardholderName;
                    if (result.maskedNumber != null) resultMessage += "\ncard number: " + result.maskedNumber;
                    if (result.referenceNumber != null) resultMessage += "\nreference number: " + result.referenceNumber;
                    if (result.transactionNumber != null) resultMessage += "\ntransaction number: " + result.transactionNumber;

                    // Copies the new reference and transaction numbers into the reversal fields,
                    // so that payment can be reversed without typing them; this happens only on
                    // success.
                    update(result.referenceNumber, result.transactionNumber);
                } else {
                    resultMessage += " failed";

                    resultMessage += "\nresult code: " + (result.resultCode != null ? String.valueOf(result.resultCode) : "null");
                    resultMessage += "\ndescription: " + (result.errorDescription != null ? result.errorDescription : "null");
                }

                showMessage(resultMessage);
                
                enableAllControls();

                update(" ");
            }
        }).start();
    }

    /**
     * Same flow as the other run methods, but it uses the reference and transaction numbers the
     * user entered.
     */
    private void runReversal(final String referenceNumber, final String transactionNumber) {
        disableAllControls();
        
        new Thread(new Runnable() {
            public void run() {
                PLOperationResult result = paylib.reversal(referenceNumber, transactionNumber);

                String resultMessage = "Reversal";

                if (result.resultCode != null && result.resultCode == 0) {
                    resultMessage += " success";

                    resultMessage += "\nresult code: " + result.resultCode;
                } else {
                    resultMessage += " failed";
                    resultMessage += "\nresult code: " + (result.resultCode != null ? String.valueOf(result.resultCode) : "null");
                    resultMessage += "\ndescription: " + (result.errorDescription != null ? result.errorDescription : "null");
                }

                showMessage(resultMessage);
                
                enableAllControls();

                update(" ");
            }
        }).start();
    }

    /**
     * Lists the same eight views as disableAllControls; if a view is added to one list but not the
     * other, it would stay disabled or never be disabled.
     */
    private void enableAllControls() {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.amountEditText).setEnabled(true);
                findViewById(R.id.referenceNumberEditText).setEnabled(true);
                findViewById(R.id.transactionNumberEditText).setEnabled(true);
                findViewById(R.id.updateSettingsButton).setEnabled(true);
                findViewById(R.id.closeDayButton).setEnabled(true);
                findViewById(R.id.paymentButton).setEnabled(true);
                findViewById(R.id.reversalButton).setEnabled(true);
                findViewById(R.id.signOnButton).setEnabled(true);
            }
        });
    }

    /**
     * Called on the UI thread before each worker thread starts, so InitPaylib has set paylib
     * before the worker reads it.
     */
    private void disableAllControls() {
        InitPaylib();

        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.amountEditText).setEnabled(false);
                findViewById(R.id.referenceNumberEditText).setEnabled(false);
                findViewById(R.id.transactionNumberEditText).setEnabled(false);
                findViewById(R.id.updateSettingsButton).setEnabled(false);
                findViewById(R.id.closeDayButton).setEnabled(false);
                findViewById(R.id.paymentButton).setEnabled(false);
                findViewById(R.id.reversalButton).setEnabled(false);
                findViewById(R.id.signOnButton).setEnabled(false);
            }
        });
    }

    /**
     * Posts the dialog to the UI thread, because it is called from the worker threads.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The screen may have been closed while the operation ran
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Инфо");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Both fields are set on the UI thread; a null value empties the field.
     */
    private void update(final String referenceNumber, final String transactionNumber) {
        runOnUiThread(new Runnable() {
            public void run() {
                EditText rrnEditText = findViewById(R.id.referenceNumberEditText);
                rrnEditText.setText(referenceNumber);

                EditText trnumEditText = findViewById(R.id.transactionNumberEditText);
                trnumEditText.setText(transactionNumber);
            }
        });
    }
    
    /**
     * Posts to the UI thread, because the manager callbacks and the worker threads both call this.
     */
    private void update(final String status) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView statusTextView = findViewById(R.id.statusTextView);
                statusTextView.setText(status);
            }
        });
    }
}
