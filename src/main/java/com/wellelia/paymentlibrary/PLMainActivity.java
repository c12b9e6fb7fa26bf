/*
 * Activity that runs one payment-library command chosen by the action of the Intent that started
 * it, and then finishes with the outcome packed into a result Intent. It builds its own PLManager
 * and listens to it for status text. The command runs on a separate thread, and each status change
 * is posted back to the UI thread to update a label and a progress bar. The result always carries
 * a transaction response code and, when there is one, an error description. A MAKE_PAYMENT request
 * also gets the full set of payment details.
 */
package com.wellelia.paymentlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PLMainActivity extends Activity implements PLManagerStatusListener {
    /**
     * Created in onCreate with BLE off, so the manager disconnects the pinpad after every command.
     */
    PLManager manager;

    private static final String KEY_AMOUNT = "amount";
    /**
     * Each key ending in _NE, when present in the Intent, replaces the value read under its plain
     * key, even if its value is null.
     */
    private static final String KEY_AMOUNT_NE = "amount_ne";
    private static final String KEY_CC_NUMBER = "cc_number";
    private static final String KEY_CC_NAME = "cc_name";
    private static final String KEY_CARD_TYPE = "card_type";
    private static final String KEY_TRANSACTION_NUMBER = "transaction_number";
    private static final String KEY_TRANSACTION_REF = "transaction_ref";
    private static final String KEY_REF_1 = "ref_1";
    private static final String KEY_REF_2 = "ref_2";
    private static final String KEY_REF_3 = "ref_3";
    private static final String KEY_REF_4 = "ref_4";
    private static final String KEY_REF_1_NE = "ref_1_ne";
    private static final String KEY_REF_2_NE = "ref_2_ne";
    private static final String KEY_REF_3_NE = "ref_3_ne";
    private static final String KEY_REF_4_NE = "ref_4_ne";
    private static final String KEY_CUSTOMER_EMAIL = "customer_email";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_EXTRA = "extra";
    private static final String KEY_AUTH_CODE ="auth_code";
    private static final String KEY_TRANSACTION_RESPONSE_CODE ="transaction_response_code";
    private static final String KEY_ORIGINAL_TRANSACTION_NUMBER ="original_transaction_number";
    private static final String KEY_ORIGINAL_TRANSACTION_REF ="original_transaction_ref";
    private static final String KEY_TSI ="TSI";
    private static final String KEY_TVR ="TVR";
    private static final String KEY_CVM_RESULT ="CVMResult";
    private static final String KEY_COMMAND ="command";
    private static final String KEY_CURRENCY ="currency";
    private static final String KEY_URL_FOR_AMOUNT_RECALCULATION ="url_for_amount_recalculation";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plmain);

        // The application context is used so the manager and its services do not hold this
        // Activity.
        manager = new PLManager(this.getApplicationContext(), false);
        manager.addStatusListener(this);

        // Each manager call blocks until its operation finishes, so it runs off the main thread;
        // performActionFromIntent also calls finish when done.
        new Thread(new Runnable() {
            public void run() {
                performActionFromIntent(getIntent());
            }
        }).start();
    }

    @Override
    public void plmanagerStatusChanged(final String newStatus) {
        // Every status the manager reports shows the progress bar, and it stays visible until the
        // Activity finishes.
        updateStatusIndicator(newStatus, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void updateStatusIndicator(final String message, final boolean progressVisible) {
        // Status callbacks arrive on the manager's worker thread, and views may only be changed on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progress = findViewById(R.id.progressView);
                progress.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);

                TextView label = findViewById(R.id.statusLabel);
                label.setText(message);
            }
        });
    }

    /**
     * Maps the Intent action to a manager call and returns the outcome to the caller. Any action
     * outside the four known strings, or a missing action, produces resultCode -1 with an error
     * description.
     */
    void performActionFromIntent(Intent argumentsIntent) {
        Intent intent = new Intent();
        PLOperationResult result;

        String argumentsAction = argumentsIntent.getAction();

        if (argumentsAction == null) {
            result = new PLOperationResult();
            result.resultCode = -1;
            result.errorDescription = "Intent has no action";
        }
        else if (argumentsAction.equals("com.sccp.gpb.emv.UPDATE_TERMINAL_SETTINGS")) {
            result = manager.updateSettings();
        }
        else if (argumentsAction.equals("com.sccp.gpb.emv.CUTOVER")) {
            result = manager.cutover();
        }
        else if (argumentsAction.equals("com.sccp.gpb.emv.SIGN_ON")) {
            result = manager.signOn();
        }
        else if (argumentsAction.equals("com.sccp.gpb.emv.MAKE_PAYMENT")) {
            // For example, amount "100" together with amount_ne "250.5" yields 250.5.
            String amount = argumentsIntent.getStringExtra(KEY_AMOUNT);

            if (argumentsIntent.hasExtra(KEY_AMOUNT_NE)) {
                amount = argumentsIntent.getStringExtra(KEY_AMOUNT_NE);
            }

            String ref_1 = argumentsIntent.getStringExtra(KEY_REF_1);
            String ref_2 = argumentsIntent.getStringExtra(KEY_REF_2);
            String ref_3 = argumentsIntent.getStringExtra(KEY_REF_3);
            String ref_4 = argumentsIntent.getStringExtra(KEY_REF_4);

            if (argumentsIntent.hasExtra(KEY_REF_1_NE)) {
                ref_1 = argumentsIntent.getStringExtra(KEY_REF_1_NE);
            }

            if (argumentsIntent.hasExtra(KEY_REF_2_NE)) {
                ref_2 = argumentsIntent.getStringExtra(KEY_REF_2_NE);
            }

            if (argumentsIntent.hasExtra(KEY_REF_3_NE)) {
                ref_3 = argumentsIntent.getStringExtra(KEY_REF_3_NE);
            }

            if (argumentsIntent.hasExtra(KEY_REF_4_NE)) {
                ref_4 = argumentsIntent.getStringExtra(KEY_REF_4_NE);
            }

            String customer_email = argumentsIntent.getStringExtra(KEY_CUSTOMER_EMAIL);
            String mobile = argumentsIntent.getStringExtra(KEY_MOBILE);
            String source = argumentsIntent.getStringExtra(KEY_SOURCE);
            String extra = argumentsIntent.getStringExtra(KEY_EXTRA);

            // Передан url - будет произведено получение суммы в процессе операции через этот url
            String urlString = argumentsIntent.getStringExtra(KEY_URL_FOR_AMOUNT_RECALCULATION);

            String originalNumber = argumentsIntent.getStringExtra(KEY_ORIGINAL_TRANSACTION_NUMBER);
            String originalRef = argumentsIntent.getStringExtra(KEY_ORIGINAL_TRANSACTION_REF);

            // Произведение операции реверсал
            if (originalNumber != null && originalRef != null) {
                result = manager.reversal(originalRef, originalNumber);
            }
            else {
                // NaN marks a failed parse. A missing amount makes Double.valueOf throw
                // NullPointerException, and text like "abc" makes it throw NumberFormatException;
                // both leave NaN and lead to the error below.
                double amountValue = Double.NaN;
                try {
                    amountValue = Double.valueOf(amount);
                }
                catch (NumberFormatException | NullPointerException e) { }

                // Сумма не передана или не является числом
                if (Double.isNaN(amountValue)) {
                    result = new PLOperationResult();
                    result.resultCode = -1;
                    result.errorDescription = "Некорректный формат входных данных";
                }
                else {
                    result = manager.payment(amountValue, urlString, ref_1,
                            ref_2, ref_3, ref_4, customer_email, mobile, source, extra);
                }
            }

            // Only MAKE_PAYMENT results get these detail extras; the other actions return just the
            // response code and any error description.
            intent.putExtra(KEY_COMMAND, result.command != null ? result.command : "");
            intent.putExtra(KEY_AMOUNT, result.amount != null ? result.amount : "");
            intent.putExtra("order_info", "");
            intent.putExtra("AID", result.aid != null ? result.aid : "");
            intent.putExtra("TID", result.tid != null ? result.tid : "");
            intent.putExtra("MID", result.mid != null ? result.mid : "");
            intent.putExtra(KEY_AUTH_CODE, result.authCode != null ? result.authCode : "");
            // When the card gave no application label, the card type is derived from the AID by
            // PLUtils.
            intent.putExtra(KEY_CARD_TYPE, result.appLabel != null ? result.appLabel :
                    PLUtils.descriptionFromAid(result.aid));
            intent.putExtra(KEY_CC_NAME, result.cardholderName != null ? result.cardholderName : "");
            intent.putExtra(KEY_CC_NUMBER, result.maskedNumber != null ? result.maskedNumber : "");
            // The currency is filled only when an authorization code came back, and is empty
            // otherwise.
            intent.putExtra(KEY_CURRENCY, result.authCode != null ? "643" : "");
            intent.putExtra(KEY_MOBILE, result.mobile != null ? result.mobile : "");
            intent.putExtra(KEY_CUSTOMER_EMAIL, result.customer_email != null ? result.customer_email : "");
            // This value is overwritten by the putExtra under the same key after the branches,
            // which always stores a string.
            intent.putExtra(KEY_TRANSACTION_RESPONSE_CODE, result.resultCode != null ? result.resultCode : "");
            intent.putExtra(KEY_TRANSACTION_NUMBER, result.transactionNumber != null ? result.transactionNumber : "");
            intent.putExtra(KEY_TRANSACTION_REF, result.referenceNumber != null ? result.referenceNumber : "");
            intent.putExtra(KEY_REF_1, result.ref_1 != null ? result.ref_1 : "");
            intent.putExtra(KEY_REF_2, result.ref_2 != null ? result.ref_2 : "");
            intent.putExtra(KEY_REF_3, result.ref_3 != null ? result.ref_3 : "");
            intent.putExtra(KEY_REF_4, result.ref_4 != null ? result.ref_4 : "");
            intent.putExtra(KEY_TSI, result.tsi != null ? result.tsi : "");
            intent.putExtra(KEY_TVR, result.tvr != null ? result.tvr : "");
            intent.putExtra(KEY_CVM_RESULT, result.cvmresult != null ? result.cvmresult : "");
            intent.putExtra(KEY_EXTRA, result.extra != null ? result.extra : "");
        }
        else {
            result = new PLOperationResult();
            result.resultCode = -1;
            result.errorDescription = "Intent has unknown action";
        }

        // The code is reported as text: null becomes "-1", 0 becomes "000", and any other value is
        // its decimal form, for example -1 gives "-1".
        if (result.resultCode == null) {
            intent.putExtra(KEY_TRANSACTION_RESPONSE_CODE, "-1");
        }
        else {
            intent.putExtra(KEY_TRANSACTION_RESPONSE_CODE, result.resultCode == 0 ? "000" :
                    String.valueOf(result.resultCode));
        }

        if (result.errorDescription != null) {
            intent.putExtra("error_description", result.errorDescription);
        }

        // Unsubscribes before finishing, so a late status callback cannot post updates to a
        // finishing Activity.
        this.manager.removeStatusListener(this);
        // RESULT_OK is sent even on failure, so callers must read transaction_response_code to
        // know the outcome.
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
