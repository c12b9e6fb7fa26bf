package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

/**
 * STAND-IN, not the bank: one small HTTPS server on 127.0.0.1 for the bank's processing server
 * (POST /, MessagePack), its initialisation server (GET /terminals/SERIAL/ and the terminal's
 * .p12) and a merchant's amount-recalculation URL (POST /recalculate, JSON). It knows its
 * terminals by the pinpad's serial number, hands out settings and session keys, approves payments
 * up to LIMIT and declines above it, keeps payments by reference and transaction number, reverses
 * them once (by trace number for an auto-reversal) and totals the day for cutover. Bank requests
 * must present a client certificate that it trusts (clients.p12).
 */
public class BankServer {
    public static final double LIMIT = 100000.00;
    public static final String TERMINAL_ID = "10000001";
    public static final String MERCHANT_ID = "000000000012345";
    private static final String PASSWORD = "standin";

    /** A payment the server approved. */
    public static final class Payment {
        public final String terminalId, referenceNumber, authCode, amount;
        public final int transactionNumber, traceId;
        public final List<String> references;
        public boolean reversed;

        Payment(String terminalId, String referenceNumber, String authCode, String amount,
                int transactionNumber, int traceId, List<String> references) {
            this.terminalId = terminalId;
            this.referenceNumber = referenceNumber;
            this.authCode = authCode;
            this.amount = amount;
            this.transactionNumber = transactionNumber;
            this.traceId = traceId;
            this.references = references;
        }
    }

    private static final class Terminal {
        final String terminalId, merchantId;
        final byte[][] configuration;
        byte[] sessionKey;
        int dayCount;
        double dayTotal;

        Terminal(String terminalId, String merchantId, byte[][] configuration) {
            this.terminalId = terminalId;
            this.merchantId = merchantId;
            this.configuration = configuration;
        }
    }

    private final Path mDirectory;
    private final Map<String, Terminal> mTerminals = new HashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<String> closedDays = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final List<HttpsServer> mServers = new ArrayList<>();
    private int mNextTransaction = 1000;
    public volatile int requests;

    /** directory holds server.p12, clients.p12 and terminals/SERIAL.p12. */
    public BankServer(Path directory) {
        mDirectory = directory;
        mTerminals.put("PP0000123456", new Terminal(TERMINAL_ID, MERCHANT_ID, new byte[][] {
                "9F1A0206439F350122".getBytes(StandardCharsets.US_ASCII),
                "A000000003|92|03|F8707B9BEDF031E58A9F843631B90C90D80ED69500C3".getBytes(StandardCharsets.US_ASCII),
                "9F6604B6C04000DF1906000000100000".getBytes(StandardCharsets.US_ASCII),
                "A000000658|01|03|C2B5B0E4A1B3F8D9E0A7C6B5D4E3F2A1".getBytes(StandardCharsets.US_ASCII) }));
    }

    /** Starts the processing server and the initialisation server on 127.0.0.1. */
    public void start(int processingPort, int initialisationPort) throws Exception {
        SSLContext context = sslContext();
        for (int port : new int[] { processingPort, initialisationPort }) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = context.getDefaultSSLParameters();
                    parameters.setWantClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            server.createContext("/", this::handle);
            server.start();
            mServers.add(server);
        }
    }

    public void stop() {
        for (HttpsServer server : mServers) {
            server.stop(0);
        }
        mServers.clear();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore keys = load("server.p12");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("clients.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private KeyStore load(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(mDirectory.resolve(name).toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] reply;
        try {
            if (path.equals("/recalculate")) {
                reply = recalculate(new String(body, StandardCharsets.UTF_8));
            } else if (!hasClientCertificate(exchange)) {
                status = 403;
                reply = new byte[0];
            } else if (path.startsWith("/terminals/")) {
                reply = initialisation(path);
            } else {
                reply = process(body);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException e) {
            status = 404;
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private static boolean hasClientCertificate(HttpExchange exchange) {
        try {
            Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            return chain.length > 0 && chain[0] instanceof X509Certificate;
        } catch (Exception e) {
            return false;
        }
    }

    /** The merchant's price for a card: 100 to 999.99, derived from the card hash. */
    private static byte[] recalculate(String json) {
        Matcher m = Pattern.compile("\"identifier\"\\s*:\\s*\"([0-9a-f]{64})\"").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("no card hash");
        }
        int cents = 10000 + Integer.parseInt(m.group(1).substring(0, 5), 16) % 90000;
        return String.format(java.util.Locale.ROOT, "{\"amount\":%d.%02d}", cents / 100, cents % 100)
                .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] initialisation(String path) throws IOException {
        Matcher m = Pattern.compile("/terminals/([A-Za-z0-9]+)/([A-Za-z0-9]+\\.p12)?").matcher(path);
        if (!m.matches() || !mTerminals.containsKey(m.group(1))) {
            throw new java.io.FileNotFoundException(path);
        }
        String serial = m.group(1);
        if (m.group(2) == null) {
            return ("<html><body><a href=\"../\">../</a><br><a href=\"" + serial + ".p12\">" + serial
                    + ".p12</a></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        return Files.readAllBytes(mDirectory.resolve("terminals").resolve(m.group(2)));
    }

    private synchronized byte[] process(byte[] body) throws IOException {
        List<Value> cells;
        try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(body)) {
            Value value = unpacker.unpackValue();
            if (value.getValueType() == ValueType.INTEGER && unpacker.hasNext()) {
                value = unpacker.unpackValue();
            }
            if (value.getValueType() != ValueType.ARRAY || value.asArrayValue().size() < 12) {
                throw new IllegalArgumentException("not a request");
            }
            cells = value.asArrayValue().list();
        } catch (org.msgpack.core.MessagePackException e) {
            throw new IllegalArgumentException("not MessagePack");
        }
        int type = cells.get(0).asIntegerValue().asInt();
        String terminalId = cells.get(3).asStringValue().asString();
        String merchantId = cells.get(4).asStringValue().asString();
        String serial = cells.get(8).asStringValue().asString();
        Terminal terminal = mTerminals.get(serial);
        if (terminal == null) {
            return pack(2, "Терминал не зарегистрирован");
        }
        if (type == 1100) {
            return pack(0, "", terminal.terminalId, terminal.merchantId, terminal.configuration[0],
                    terminal.configuration[1], terminal.configuration[2], terminal.configuration[3]);
        }
        if (!terminal.terminalId.equals(terminalId) || !terminal.merchantId.equals(merchantId)) {
            return pack(3, "Неверный идентификатор терминала");
        }
        switch (type) {
        case 801:
            terminal.sessionKey = new byte[16];
            mRandom.nextBytes(terminal.sessionKey);
            return pack(0, "", "00", "", "", terminal.sessionKey);
        case 800:
            return pack(0, "", "00");
        case 802:
            int count = terminal.dayCount;
            String total = String.format(java.util.Locale.ROOT, "%.2f", terminal.dayTotal);
            closedDays.add(terminal.terminalId + ": " + count + " / " + total);
            terminal.dayCount = 0;
            terminal.dayTotal = 0;
            return pack(0, "", "00", String.valueOf(count), total);
        case 200:
            return payment(terminal, cells);
        case 1400:
            return paymentInfo(cells);
        case 400:
            return reversal(terminal, cells);
        default:
            return pack(12, "Неизвестный тип сообщения");
        }
    }

    private byte[] payment(Terminal terminal, List<Value> cells) throws IOException {
        double amount = cells.get(5).asFloatValue().toDouble();
        if (amount <= 0) {
            return pack(13, "Неверная сумма");
        }
        if (amount > LIMIT) {
            return pack(51, "Отказ: превышен лимит");
        }
        List<String> references = new ArrayList<>();
        for (int i = 13; i < cells.size(); i++) {
            references.add(cells.get(i).isStringValue() ? cells.get(i).asStringValue().asString() : "");
        }
        String amountText = String.format(java.util.Locale.ROOT, "%.2f", amount);
        Payment payment = new Payment(terminal.terminalId, String.format("%012d", Math.abs(mRandom.nextLong()) % 1000000000000L),
                String.format("%06d", mRandom.nextInt(1000000)), amountText, mNextTransaction++,
                cells.get(12).asIntegerValue().asInt(), references);
        payments.add(payment);
        terminal.dayCount++;
        terminal.dayTotal += amount;
        return pack(0, "", "00", payment.referenceNumber, amountText, "", payment.authCode, "", payment.transactionNumber);
    }

    private Payment find(String referenceNumber, int transactionNumber) {
        for (Payment p : payments) {
            if (p.referenceNumber.equals(referenceNumber) && p.transactionNumber == transactionNumber) {
                return p;
            }
        }
        return null;
    }

    private byte[] paymentInfo(List<Value> cells) throws IOException {
        Payment p = find(cells.get(7).asStringValue().asString(), cells.get(12).asIntegerValue().asInt());
        if (p == null) {
            return pack(25, "Платёж не найден");
        }
        Object[] info = new Object[18];
        Object[] head = { 0, "", "00", p.referenceNumber, p.amount, "", p.authCode, "", p.transactionNumber, "" };
        System.arraycopy(head, 0, info, 0, head.length);
        for (int i = 0; i < 8; i++) {
            info[10 + i] = i < p.references.size() ? p.references.get(i) : "";
        }
        return pack(info);
    }

    private byte[] reversal(Terminal terminal, List<Value> cells) throws IOException {
        String referenceNumber = cells.get(7).asStringValue().asString();
        int number = cells.get(12).asIntegerValue().asInt();
        Payment p = null;
        if (referenceNumber.isEmpty()) {
            // An auto-reversal: the payment that the terminal sent with this trace number, if any.
            for (Payment candidate : payments) {
                if (candidate.terminalId.equals(terminal.terminalId) && candidate.traceId == number) {
                    p = candidate;
                }
            }
            if (p == null || p.reversed) {
                return pack(0, "", "00");
            }
        } else {
            p = find(referenceNumber, number);
            if (p == null) {
                return pack(25, "Платёж не найден");
            }
            if (p.reversed) {
                return pack(94, "Платёж уже отменён");
            }
        }
        p.reversed = true;
        terminal.dayCount--;
        terminal.dayTotal -= Double.parseDouble(p.amount);
        return pack(0, "", "00", p.referenceNumber, p.amount, "", p.authCode, "", mNextTransaction++);
    }

    private static byte[] pack(Object... cells) throws IOException {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        packer.packArrayHeader(cells.length);
        for (Object cell : cells) {
            if (cell instanceof Integer) {
                packer.packInt((Integer) cell);
            } else if (cell instanceof byte[]) {
                packer.packBinaryHeader(((byte[]) cell).length);
                packer.writePayload((byte[]) cell);
            } else {
                packer.packString((String) cell);
            }
        }
        packer.close();
        return packer.toByteArray();
    }
}
