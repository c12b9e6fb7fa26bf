package standin.pinpad;

/** STAND-IN data: a payment card that the run presents to the pinpad stand-in. */
public class Card {
    public static final int INTERFACE_CONTACT = 1;
    public static final int INTERFACE_CONTACTLESS = 2;

    public final String pan;
    public final String expiry;
    public final String cardholderName;
    public final String aid;
    public final String appLabel;
    public final int cardInterface;
    /** The PIN the cardholder enters, null for a card read without a PIN. */
    public final String pin;

    public Card(String pan, String expiry, String cardholderName, String aid, String appLabel,
            int cardInterface, String pin) {
        this.pan = pan;
        this.expiry = expiry;
        this.cardholderName = cardholderName;
        this.aid = aid;
        this.appLabel = appLabel;
        this.cardInterface = cardInterface;
        this.pin = pin;
    }

    public static Card visa() {
        return new Card("4111111111111111", "2712", "IVANOV/IVAN", "A0000000031010", "VISA", INTERFACE_CONTACT, "1234");
    }

    public static Card mir() {
        return new Card("2200123456789010", "2812", "PETROVA/ANNA", "A0000006581010", "MIR", INTERFACE_CONTACTLESS, null);
    }
}
