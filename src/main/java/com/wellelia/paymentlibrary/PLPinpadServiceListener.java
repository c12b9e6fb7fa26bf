/*
 * Callbacks through which the pinpad side reports card-flow prompts, a processing notice, the data
 * for online processing and the final transaction outcome.
 */
package com.wellelia.paymentlibrary;

interface PLPinpadServiceListener
{
	void pinpadRequestsSelectApplication();
	void pinpadRequestsTryOtherCard();
	void pinpadRequestsTryAgainPresentCard();
	void pinpadRequestsPresentCard();
	void pinpadRequestsTryOtherInterface();
	void pinpadRequestsEnterPIN();
	void pinpadInProcessingState();
	void transactionFinish(boolean result, String error);
	void processTransactionOnline(byte[] emvTags, byte[] track, byte[] pinBlock, String appLabel, String aid, String cardholderName, String maskedPAN, int cardInterface, byte cvmResult, String tsi, String tvr, String cvm, String hash);
}
