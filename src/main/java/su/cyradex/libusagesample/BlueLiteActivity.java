/*
 * An IntentService that turns incoming intents into operations on the payment library manager and
 * broadcasts their outcome. onCreate gets the manager from ServiceLocator and registers the
 * service as a status listener, and each status string is rebroadcast as a toast-action intent.
 * onHandleIntent runs on the service's worker thread: it picks the operation from the intent
 * action, copies result fields into extras of a response intent, and sends that intent under the
 * response permission. When the result code is null or -1, it shows a toast and kills the process.
 */
package su.cyradex.libusagesample;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.wellelia.paymentlibrary.PLManager;
import com.wellelia.paymentlibrary.PLManagerStatusListener;
import com.wellelia.paymentlibrary.PLOperationResult;

import java.io.Serializable;

public final class BlueLiteActivity extends IntentService implements PLManagerStatusListener {
    /**
     * Action of the broadcast carrying an operation's outcome; one is sent for each handled
     * intent.
     */
    public static final String ACTION_INTENTSERVICE_RESPONSE = "su.cyradex.libusagesample.BlueLiteActivity.RESPONSE";
    /**
     * Action of the broadcasts that carry the manager's status messages for display.
     */
    public static final String ACTION_INTENTSERVICE_TOAST = "su.cyradex.libusagesample.BlueLiteActivity.TOAST";
    /** Held by the apps that receive the response, which carries the card and customer data */
    public static final String PERMISSION_INTENTSERVICE_RESPONSE = "su.cyradex.libusagesample.permission.BLUELITE_RESPONSE";
    /**
     * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call that
     * uses it.
     */
    PLManager manager;

    /**
     * The string passed to super names the IntentService's worker thread.
     */
    public BlueLiteActivity() {
        super("BlueLiteActivity");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.manager = ServiceLocator.getPaylibInstance();
        this.manager.addStatusListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the service so the manager stops calling back into it after destruction.
        if (this.manager != null) {
            this.manager.removeStatusListener(this);
        }
   }

    /**
     * Manager status callback; each status string goes straight out as a toast broadcast.
     */
    public void plmanagerStatusChanged(String status) {
        this.updateStatusIndicator(status, false);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sends the text under the "message" extra with ACTION_INTENTSERVICE_TOAST; the
     * progressVisible argument doesn't affect the broadcast.
     */
    private void updateStatusIndicator(final String message, final boolean progressVisible) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(ACTION_INTENTSERVICE_TOAST);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("message", message);
        sendBroadcast(responseIntent);
    }

    /**
     * Three actions map to no-argument manager calls; the payment action leads to either a payment
     * or a reversal, and a null or unrecognized action gets a local result with code -1. The
     * response extras beyond the code and error description are filled only for the payment
     * action.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        PLOperationResult result;
        Intent responseIntent = new Intent();
        // The listener is removed after each intent, and this instance may handle more of them
        this.manager.removeStatusListener(this);
        this.manager.addStatusListener(this);
        try {
            String action = intent.getAction();
            if (action == null) {
                result = new PLOperationResult();
                result.resultCode = -1;
                result.errorDescription = "Intent has no action";
            }
            else if (action.equals("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS.bluelite")) {
                result = this.manager.updateSettings();
            } else if (action.equals("com.sccp.gpb.emv.CUTOVER.bluelite")) {
                result = this.manager.cutover();
            } else if (action.equals("com.sccp.gpb.emv.SIGN_ON.bluelite")) {
                result = this.manager.signOn();
            } else if (action.equals("com.sccp.gpb.emv.MAKE_PAYMENT.bluelite")) {
                String amountString = intent.getStringExtra("amount");
                // "_ne" extras take precedence over the plain ones
                if (intent.hasExtra("amount_ne")) {
                    amountString = intent.getStringExtra("amount_ne");
                }

                String refNumber_1 = intent.getStringExtra("ref_1");
                String refNumber_2 = intent.getStringExtra("ref_2");
                String refNumber_3 = intent.getStringExtra("ref_3");
                String refNumber_4 = intent.getStringExtra("ref_4");
                if(intent.hasExtra("ref_1_ne")) {
                    refNumber_1 = intent.getStringExtra("ref_1_ne");
                }
                if(intent.hasExtra("ref_2_ne")) {
                    refNumber_2 = intent.getStringExtra("ref_2_ne");
                }
                if(intent.hasExtra("ref_3_ne")) {
                    refNumber_3 = intent.getStringExtra("ref_3_ne");
                }
                if(intent.hasExtra("ref_4_ne")) {
                    refNumber_4 = intent.getStringExtra("ref_4_ne");
                }

                String customer_email = intent.getStringExtra("customer_email");
                String mobile = intent.getStringExtra("mobile");
                String source = intent.getStringExtra("source");                 // источник
                String extra = intent.getStringExtra("extra");                   // доп. информация

                // Passed unchanged to the manager's payment call along with the reference,
                // contact, source and extra strings.
                String url_for_amount_recalculation = intent.getStringExtra("url_for_amount_recalculation");

                String originalTransactionNumber = intent.getStringExtra("original_transaction_number");
                String originalReferenceNumber = intent.getStringExtra("original_transaction_ref");

                // An original transaction given means a reversal, otherwise a payment
                if (originalTransactionNumber != null && originalReferenceNumber != null) {
                    result = this.manager.reversal(originalReferenceNumber, originalTransactionNumber);
                } else {
                    // A missing or non-numeric amount throws here, and the catch below then
                    // reports "-1".
                    double amount = Double.valueOf(amountString);
                    result = this.manager.payment(amount, url_for_amount_recalculation, refNumber_1, refNumber_2, refNumber_3, refNumber_4, customer_email, mobile, source, extra);
                }

                // Each extra gets "" in place of a null result field, so receivers find the key
                // present.
                responseIntent.putExtra("command", result.command != null ? result.command : "");
                responseIntent.putExtra("amount", result.amount != null ? result.amount : ""); // сумма
                responseIntent.putExtra("order_info", "");                                 // информация о заказе
                responseIntent.putExtra("AID", result.aid != null ? result.aid : "");          // AID
                responseIntent.putExtra("TID", result.tid != null ? result.tid : "");          // TID
                responseIntent.putExtra("MID", result.mid != null ? result.mid : "");                                            // MID
                responseIntent.putExtra("auth_code", result.authCode != null ? result.authCode : "");    // код авторизации
                // When there is no application label, the card type is derived from the AID
                // prefix, e.g. an AID starting "A000000004" gives "MasterCard".
                responseIntent.putExtra("card_type", result.appLabel != null ? result.appLabel : descriptionFromAid(result.aid));   // тип карты
                responseIntent.putExtra("cc_name", result.cardholderName != null ? result.cardholderName : "");                      // имя держателя карты
                responseIntent.putExtra("cc_number", result.maskedNumber != null ? result.maskedNumber : "");                        // маскированный номер карты
                // The currency extra is filled only when an auth code exists, and otherwise is "".
                responseIntent.putExtra("currency", result.authCode != null ? "643" : "");// валюта 643
                responseIntent.putExtra("mobile", result.mobile != null ? result.mobile : "");     // телефон
                responseIntent.putExtra("customer_email", result.customer_email != null ? result.customer_email : "");

                // Replaced after the branch by the string form of the code, because a second
                // putExtra with the same key overwrites the first.
                responseIntent.putExtra("transaction_response_code", result.resultCode != null ? (Serializable) result.resultCode : "");
                responseIntent.putExtra("transaction_number", result.transactionNumber != null ? result.transactionNumber : "");
                responseIntent.putExtra("transaction_ref", result.referenceNumber != null ? result.referenceNumber : "");

                responseIntent.putExtra("ref_1", result.ref_1 != null ? result.ref_1 : "");
                responseIntent.putExtra("ref_2", result.ref_2 != null ? result.ref_2 : "");
                responseIntent.putExtra("ref_3", result.ref_3 != null ? result.ref_3 : "");
                responseIntent.putExtra("ref_4", result.ref_4 != null ? result.ref_4 : "");

                responseIntent.putExtra("TSI", result.tsi != null ? result.tsi : "");             // TSI
                responseIntent.putExtra("TVR", result.tvr != null ? result.tvr : "");             // TVR
                responseIntent.putExtra("CVMResult", result.cvmresult != null ? result.cvmresult : "");// CVMResult
                responseIntent.putExtra("extra", result.extra != null ? result.extra : "");      // доп. данные
            } else {
                result = new PLOperationResult();
                result.resultCode = -1;
                result.errorDescription = "Intent has unknown action";
            }

            // код ответа: "000" при успехе, "-1" при локальной ошибке
            if (result.resultCode == null) {
                responseIntent.putExtra("transaction_response_code", "-1");
            } else {
                responseIntent.putExtra("transaction_response_code", result.resultCode == 0 ? "000" : String.valueOf(result.resultCode));
            }

        } catch (Exception ex) {
            result = new PLOperationResult();
            result.resultCode = -1;
            result.errorDescription = ex.getMessage();
            responseIntent.putExtra("transaction_response_code", "-1");
        }

        if (result.errorDescription != null) {
            responseIntent.putExtra("error_description", result.errorDescription); // описание ошибки
        }

        // The listener is detached after each intent and attached again at the start of the next
        // one.
        this.manager.removeStatusListener(this);

        responseIntent.setAction(ACTION_INTENTSERVICE_RESPONSE);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers holding PERMISSION_INTENTSERVICE_RESPONSE get this broadcast.
        sendBroadcast(responseIntent, PERMISSION_INTENTSERVICE_RESPONSE);

        // Each branch above assigns result, so this test turns on the code: a null code or -1,
        // which covers every local error and caught exception, leads to the toast and then to the
        // process being killed.
        if (result == null || result.resultCode == null || result.resultCode == -1) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Включите устройство BlueLite или проверьте настройки его подключения!",
                    Toast.LENGTH_SHORT);
            toast.show();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Compares the first 10 characters of the AID with a fixed table of prefixes and scheme names;
     * null, AIDs of 10 characters or fewer, and unmatched prefixes all return "".
     */
    static String descriptionFromAid(String aid) {
        if (aid == null)
            return "";

        // The length must be strictly greater than 10, so an AID of exactly 10 characters returns
        // "" even if it matches a prefix.
        if (aid.length() > 10) {
            String rid = aid.substring(0, 10);

            if (rid.equals("A000000003")) {
                return "Visa";
            } else if (rid.equals("A000000004")) {
                return "MasterCard";
            } else if (rid.equals("A000000025")) {
                return "American Express";
            } else if (rid.equals("A000000065")) {
                return "JCB";
            } else if (rid.equals("A000000333")) {
                return "UnionPay";
            } else if (rid.equals("A000000658")) {
                return "MIR";
            } else if (rid.equals("A000000524")) {
                return "RuPay";
            }
        }

        return "";
    }
}
