/*
 * Plays a card pinpad over a framed byte protocol. Each call to serve starts a reader thread that
 * parses type-and-length frames and answers each one with its type ORed with 0x80. Once a
 * configuration has been loaded, a payment request also starts a second thread that sends the
 * prompt, online and finish events. The card and the cardholder's action are copied when a
 * transaction starts, so later calls to present or next affect only the next transaction. The
 * online result and a cancel reach the transaction thread through two queues, which each new
 * transaction clears first.
 */
package standin.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN, not the real device: a plain card pinpad that speaks the framed protocol that
 * PLPinpadService defines (type, 16-bit length, data; fields are a 16-bit length and bytes). It
 * answers its serial number, decrypts the PKCS12 passphrase with its own key, keeps the EMV
 * configuration it is loaded with, and runs a transaction: it asks for a card, reads the card
 * that the run presents (or, with none, ends on the timeout; or the cardholder cancels), asks for
 * the PIN, sends the card's data online (track and EMV data encrypted with the session key when
 * one is given) and finishes on the online result. Bluetooth.java joins it to the app under
 * Robolectric.
 */
public class Pinpad {
    public static final String SERIAL_NUMBER = "PP0000123456";
    private static final byte[] DEVICE_KEY = hex("f2bd53f281df76987ef4cf6decbdecef");

    private static final int RESPONSE = 0x80;
    private static final int EVENT_PROMPT = 0x40, EVENT_ONLINE = 0x41, EVENT_FINISH = 0x42;
    private static final int PROMPT_PRESENT_CARD = 1, PROMPT_ENTER_PIN = 4, PROMPT_PROCESSING = 7;
    private static final int FINISH_SUCCESS = 0, FINISH_TIMEOUT = 1, FINISH_CANCELLED = 2, FINISH_DECLINED = 3;

    /** What the cardholder does at the next card prompt. */
    public enum Action { PRESENT, NONE, CANCEL }

    public volatile long cardTimeoutMillis = 1500;
    public volatile byte[][] configuration;
    public volatile int transactions;
    /** The online result that the app last sent (true approved). */
    public volatile Boolean lastOnlineResult;
    private volatile Action mAction = Action.PRESENT;
    private volatile Card mCard = Card.visa();

    private final BlockingQueue<Integer> mCardholder = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> mOnlineResults = new LinkedBlockingQueue<>();

    /** The next transaction reads this card. */
    public void present(Card card) {
        mCard = card;
        mAction = Action.PRESENT;
    }

    /** The next transaction sees no card (timeout) or the cardholder's cancel. */
    public void next(Action action) {
        mAction = action;
    }

    /** Serves one connection: reads the app's frames from in, hands frames to send. */
    public void serve(InputStream in, Consumer<byte[]> send) {
        Thread thread = new Thread(() -> {
            try {
                DataInputStream input = new DataInputStream(in);
                while (true) {
                    int type = input.readUnsignedByte();
                    byte[] data = new byte[input.readUnsignedShort()];
                    input.readFully(data);
                    handle(type, data, send);
                }
            } catch (IOException e) {
                // The app closed the connection.
            }
        }, "pinpad stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(int type, byte[] data, Consumer<byte[]> send) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        switch (type) {
        case 0x01:
            send.accept(frame(type | RESPONSE, cat(new byte[] { 0 }, SERIAL_NUMBER.getBytes(StandardCharsets.UTF_8))));
            break;
        case 0x02:
            byte[] plain = crypt(Cipher.DECRYPT_MODE, DEVICE_KEY, data);
            send.accept(frame(type | RESPONSE, plain == null ? new byte[] { 1 } : cat(new byte[] { 0 }, plain)));
            break;
        case 0x03:
            byte[][] config = new byte[4][];
            for (int i = 0; i < 4; i++) {
                config[i] = field(in);
            }
            configuration = config;
            send.accept(frame(type | RESPONSE, new byte[] { 0 }));
            break;
        case 0x04:
            in.readUnsignedByte(); // payment or reversal
            field(in); // the amount
            byte[] sessionKey = field(in);
            boolean ready = configuration != null;
            send.accept(frame(type | RESPONSE, new byte[] { (byte) (ready ? 0 : 1) }));
            if (ready) {
                mCardholder.clear();
                mOnlineResults.clear();
                transactions++;
                final Action action = mAction;
                final Card card = mCard;
                Thread transaction = new Thread(() -> transaction(action, card, sessionKey, send), "pinpad transaction");
                transaction.setDaemon(true);
                transaction.start();
            }
            break;
        case 0x05:
            lastOnlineResult = data.length > 0 && data[0] == 1;
            mOnlineResults.add(lastOnlineResult);
            send.accept(frame(type | RESPONSE, new byte[] { 0 }));
            break;
        case 0x06:
            mCardholder.add(FINISH_CANCELLED);
            mOnlineResults.add(false);
            send.accept(frame(type | RESPONSE, new byte[] { 0 }));
            break;
        default:
            send.accept(frame(type | RESPONSE, new byte[] { 1 }));
            break;
        }
    }

    private void transaction(Action action, Card card, byte[] sessionKey, Consumer<byte[]> send) {
        try {
            send.accept(frame(EVENT_PROMPT, new byte[] { PROMPT_PRESENT_CARD }));
            long wait = action == Action.PRESENT ? 50 : action == Action.CANCEL ? 100 : cardTimeoutMillis;
            Integer interrupted = mCardholder.poll(wait, TimeUnit.MILLISECONDS);
            if (interrupted != null || action == Action.CANCEL) {
                finish(send, FINISH_CANCELLED, "");
                return;
            }
            if (action == Action.NONE) {
                finish(send, FINISH_TIMEOUT, "");
                return;
            }
            byte[] pinBlock = new byte[0];
            if (card.pin != null) {
                send.accept(frame(EVENT_PROMPT, new byte[] { PROMPT_ENTER_PIN }));
                pinBlock = pinBlock(card, sessionKey);
            }
            send.accept(frame(EVENT_PROMPT, new byte[] { PROMPT_PROCESSING }));
            send.accept(frame(EVENT_ONLINE, online(card, pinBlock, sessionKey)));
            Boolean approved = mOnlineResults.poll(90, TimeUnit.SECONDS);
            if (approved == null || !approved) {
                finish(send, FINISH_DECLINED, "Операция отклонена");
            } else {
                finish(send, FINISH_SUCCESS, "");
            }
        } catch (InterruptedException e) {
            finish(send, FINISH_CANCELLED, "");
        }
    }

    private static void finish(Consumer<byte[]> send, int status, String error) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status);
        writeField(out, error.getBytes(StandardCharsets.UTF_8));
        send.accept(frame(EVENT_FINISH, out.toByteArray()));
    }

    /** The card's data in the order of processTransactionOnline. */
    private static byte[] online(Card card, byte[] pinBlock, byte[] sessionKey) {
        String track2 = card.pan + "=" + card.expiry + "2010000000000";
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.writeBytes(hex("5A08" + card.pan));
        tlv.writeBytes(hex("5F2403" + card.expiry + "31"));
        tlv.writeBytes(hex("4F07" + card.aid));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeField(out, protect(sessionKey, tlv.toByteArray()));
        writeField(out, protect(sessionKey, track2.getBytes(StandardCharsets.US_ASCII)));
        writeField(out, pinBlock);
        writeField(out, card.appLabel.getBytes(StandardCharsets.UTF_8));
        writeField(out, card.aid.getBytes(StandardCharsets.UTF_8));
        writeField(out, card.cardholderName.getBytes(StandardCharsets.UTF_8));
        writeField(out, (card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4)).getBytes(StandardCharsets.UTF_8));
        writeField(out, new byte[] { (byte) card.cardInterface });
        writeField(out, new byte[] { (byte) (card.pin != null ? 0x02 : 0x1F) });
        writeField(out, "E800".getBytes(StandardCharsets.UTF_8));
        writeField(out, "0000000000".getBytes(StandardCharsets.UTF_8));
        writeField(out, (card.pin != null ? "Online PIN" : "No CVM").getBytes(StandardCharsets.UTF_8));
        writeField(out, hash(card.pan).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /** The card hash: SHA-256 of the card number, in hex. */
    public static String hash(String pan) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pan.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ISO 9564 format 0 PIN block, encrypted with the session key when one is given. */
    private static byte[] pinBlock(Card card, byte[] sessionKey) {
        byte[] pin = hex(String.format("%02X%-14s", card.pin.length(), card.pin).replace(' ', 'F'));
        byte[] pan = hex("0000" + card.pan.substring(card.pan.length() - 13, card.pan.length() - 1));
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (pin[i] ^ pan[i]);
        }
        return protect(sessionKey, block);
    }

    private static byte[] protect(byte[] sessionKey, byte[] data) {
        if (sessionKey == null || sessionKey.length == 0) {
            return data;
        }
        return crypt(Cipher.ENCRYPT_MODE, sessionKey, data);
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    static byte[] frame(int type, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) type;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        return frame;
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) {
        out.write(value.length >> 8);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static byte[] field(DataInputStream in) throws IOException {
        byte[] field = new byte[in.readUnsignedShort()];
        in.readFully(field);
        return field;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
