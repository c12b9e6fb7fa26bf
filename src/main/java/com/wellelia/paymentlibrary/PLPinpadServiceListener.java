package com.wellelia.paymentlibrary;

/**
 * Receives pinpad prompts during a card transaction. transactionFinish carries a success flag and
 * an error text.
 */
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
	void processTransactionOnline(byte[] track2, byte[] pin, byte[] emv, String date, String time, String transactionID, String rrn, int operation, byte pan, String transactionType, String transactionKey, String serialNumber, String binName);
}
