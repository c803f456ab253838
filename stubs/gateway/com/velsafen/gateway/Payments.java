/*
 * Stand-in for the payment gateway server (outside service): the gateway's ledger. Transactions,
 * batches, receipts, currency conversion, reader files and remote key injection, kept in memory.
 *
 * Approve/decline rule (checked in this order; response code "0" approves, ARC 00):
 *   unknown command 12; is_reversal=1 reverses the approved transaction with that order_info;
 *   a repeated order_info and command of the same merchant gets the stored answer (no second charge);
 *   a sale swiped (track 2 in the cipher text) with a service code asking for a PIN (third digit 0,
 *   3 or 5) and no PIN block -840, PIN required (not kept: the sale comes again with the PIN);
 *   amount not a positive number 13;
 *   new money (pay, authorization, installment, cash, cheque): a readable card number failing the
 *   Luhn check 14, a card expiry before this month 54, installment months/plan the merchant does not
 *   offer 12, an unknown rate inquiry id 12, a total whose cents are .51 declines 51 (insufficient
 *   funds), a total above 10,000.00 declines 61;
 *   void/refund/authConfirm name the original by query_transaction_ref: unknown reference 25; void of
 *   a voided or settled transaction 12; refund above what is left to refund 13; capture of anything
 *   but an open pre-auth 12, or above the authorised amount 13.
 * Card sales of 25.00 or more, and voids whose terminal asks for one (requireSignature=1, the
 * merchant's void signature setting), require a signature. An approved cash or cheque sale is settled at once.
 *
 * Loyalty: a card with a points balance (points, by card number) is a member. A member's card sale
 * is first answered -697 with what the points can pay (ratio 1:10: ten points a currency unit,
 * redeemed in whole units); the sale that follows names that inquiry (xlsTrxId) with the amount
 * redeemed (redemptionAmount, 0 to pay in full) and the rest as amount: an unknown inquiry 12, more
 * than the points or not whole units 13, else the rule above; approved, the points redeemed go and
 * each whole unit paid by card earns a point.
 */
package com.velsafen.gateway;

import com.velsafen.gateway.GatewayServer.Device;
import com.velsafen.gateway.GatewayServer.Merchant;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.velsafen.gateway.GatewayServer.RANDOM;
import static com.velsafen.gateway.GatewayServer.hex;
import static com.velsafen.gateway.GatewayServer.result;
import static com.velsafen.gateway.GatewayServer.unhex;

public final class Payments {

    static final BigDecimal LIMIT = new BigDecimal("10000.00"), SIGNATURE_FLOOR = new BigDecimal("25.00");

    /** One transaction as the gateway keeps it. */
    public static final class Txn {
        public String ref, number, mid, command, mode, orderInfo, currency, status, code, message, time;
        public String signature = "";
        String authCode = "", cardType = "", ccName = "", ccMasked = "", original = "", batch = "";
        String months = "", plan = "", email = "", mobile = "", tc = "", tsi = "", tvr = "", rateId = "", loyalty = "";
        public BigDecimal amount, tip, cashback, cashAdvance;
        BigDecimal refunded = BigDecimal.ZERO.setScale(2);
        final Map<String, String> refs = new LinkedHashMap<>();
        boolean settled, signatureRequired;
        int device, seq;
        Map<String, String> answer;

        /** The app sends the whole sum as amount; tip, cashback and cash advance are parts of it. */
        public BigDecimal total() { return amount; }
        boolean approved() { return "0".equals(code); }
    }

    /** The card as read: number, holder, expiry (YYMM) and the cryptogram when the chip gave one. */
    static final class Card { String pan = "", masked = "", name = "", expiry = "", arqc = ""; }

    private final GatewayServer gw;
    final List<Txn> ledger = new ArrayList<>();
    private final Map<String, Map<String, String>> rates = new LinkedHashMap<>();
    private final Map<String, Integer> batches = new LinkedHashMap<>();
    /** Loyalty members: card number -> points. */
    public final Map<String, Integer> points = new LinkedHashMap<>();
    private final Map<String, Card> inquiries = new LinkedHashMap<>();   // xlsTrxId -> the member's card
    static final String RATIO = "1:10", POOL = "HC-POINTS";
    private final byte[] bdkData = random(16), bdkPin = random(16), issuerKey = random(16);

    Payments(GatewayServer gw) { this.gw = gw; }

    /** Transactions of a merchant, oldest first. */
    public synchronized List<Txn> transactions(String mid) {
        List<Txn> r = new ArrayList<>();
        for (Txn t : ledger) if (t.mid.equals(mid)) r.add(t);
        return r;
    }

    public synchronized Txn find(String ref) {
        for (Txn t : ledger) if (t.ref.equals(ref)) return t;
        return null;
    }

    // ------------------------------------------------------------------ form tasks

    synchronized Map<String, String> form(String task, Merchant m, Device own, Map<String, String> f) throws Exception {
        switch (task) {
            case "":
            case "authorizationRequest":
            case "RepeatTransaction":
                Merchant partner = gw.merchants.get(f.getOrDefault("merchantPartnerKey", ""));   // the merchant chosen in the merchant list
                return authorize(partner != null && m.partners.contains(partner.mid) ? partner : m, own, f, card(f));
            case "settlement":
                return settle(m);
            case "rateInquire":
                return rate(m, f);
        }
        Txn t = find(f.getOrDefault("transaction_ref", ""));
        if (!task.equals("sendPaymentNotification") && !task.equals("sendCustomerSignature") && !task.equals("SendAcknowledgement"))
            return result(3, "Unknown task " + task);
        if (t == null || !t.mid.equals(m.mid)) return result(25, "Unable to locate record");
        for (String k : new String[]{"TSI", "TC", "TVR"}) if (f.containsKey(k)) keep(t, k, f.get(k));
        Map<String, String> r;
        if (task.equals("sendPaymentNotification")) {
            String to = f.getOrDefault("customer_email", "").isEmpty() ? f.getOrDefault("mobile", "") : f.get("customer_email");
            if (to.isEmpty()) return result(0, "Charge slip kept, no copy sent");   // the receipt screen's Skip
            if (f.containsKey("customer_email")) t.email = f.get("customer_email");
            if (f.containsKey("mobile")) t.mobile = f.get("mobile");
            gw.outbox.add(to + ": receipt " + t.ref + " " + t.command + " " + t.total() + " " + t.currency + " " + t.status);
            return result(0, "Receipt sent to " + to);
        }
        if (!f.getOrDefault("signature", "").isEmpty()) t.signature = f.get("signature");
        if (task.equals("sendCustomerSignature")) {
            if (t.signature.isEmpty()) return result(3, "No signature");
            if (t.status.equals("pendingSig")) t.status = "done";
            // the signed receipt goes to the contacts that come with the signature
            return f.containsKey("customer_email") || f.containsKey("mobile") ? form("sendPaymentNotification", m, own, f) : result(0, "Signature received");
        }
        if (f.getOrDefault("isSignatureMatch", "1").matches("0|false") && t.approved() && !t.settled) {
            t.status = "voided";
            r = result(0, "Signature did not match: transaction voided");
        } else {
            if (t.status.equals("pendingAck")) t.status = "done";
            r = result(0, "Acknowledged");
        }
        r.put("status", t.status);
        r.put("transaction_ref", t.ref);
        return r;
    }

    private static void keep(Txn t, String k, String v) {
        if (k.equals("TSI")) t.tsi = v; else if (k.equals("TC")) t.tc = v; else t.tvr = v;
    }

    static Card card(Map<String, String> f) {
        Card c = new Card();
        String chip = f.getOrDefault("emvData", "");
        if (chip.isEmpty() && f.getOrDefault("mode", "").startsWith("emv")) chip = f.getOrDefault("cipher_text", "");   // the chip's TLV as the reader sent it
        Map<String, String> tlv = tlv(chip);
        String number = f.getOrDefault("ccnum", "").replace(" ", "");
        c.pan = number.matches("\\d+") ? number : "";           // a masked number only shows
        c.masked = number.matches("\\d+") ? "" : number;
        if (c.pan.isEmpty() && tlv.containsKey("5A")) c.pan = tlv.get("5A").replace("F", "");
        if (c.pan.isEmpty() && tlv.containsKey("57")) c.pan = tlv.get("57").split("D")[0];
        java.util.regex.Matcher track = java.util.regex.Pattern.compile("B?(\\d{12,19})[=^]").matcher(tracks(f.getOrDefault("cipher_text", "")));
        if (c.pan.isEmpty() && track.find()) c.pan = track.group(1);    // a swipe's tracks, as the reader sent them
        c.name = f.getOrDefault("ccname", "").trim();
        if (c.name.isEmpty() && tlv.containsKey("5F20")) c.name = new String(unhex(tlv.get("5F20"))).trim();
        String y = f.getOrDefault("expiry_yyyy", ""), mo = f.getOrDefault("expiry_mm", "");
        if (y.length() >= 2 && !mo.isEmpty()) c.expiry = y.substring(y.length() - 2) + String.format("%02d", GatewayServer.parseInt(mo));
        else if (tlv.containsKey("5F24")) c.expiry = tlv.get("5F24").substring(0, 4);
        c.arqc = tlv.getOrDefault("9F26", "");
        return c;
    }

    static boolean pinAsked(String cipher) {
        return tracks(cipher).matches("(?s).*\\d{12,19}=\\d{6}[035].*");
    }

    /** The track data in a reader's cipher text (the readers send it in hex), or "" */
    static String tracks(String cipher) {
        return cipher.matches("([0-9A-Fa-f]{2})+") ? new String(unhex(cipher), java.nio.charset.StandardCharsets.ISO_8859_1) : "";
    }

    /** BER-TLV of EMV data: tag (hex) -> value (hex), constructed templates opened. */
    static Map<String, String> tlv(String hexData) {
        Map<String, String> r = new LinkedHashMap<>();
        try {
            byte[] b = unhex(hexData.replaceAll("\\s", ""));
            for (int i = 0; i < b.length; ) {
                int start = i;
                boolean constructed = (b[i] & 0x20) != 0;
                if ((b[i++] & 0x1F) == 0x1F) while ((b[i++] & 0x80) != 0) ;
                String tag = hex(java.util.Arrays.copyOfRange(b, start, i));
                int len = b[i++] & 0xFF;
                if (len > 0x80) { int n = len & 0x7F; len = 0; while (n-- > 0) len = (len << 8) | (b[i++] & 0xFF); }
                if (tag.equals("00") || tag.equals("FF")) continue;
                String v = hex(java.util.Arrays.copyOfRange(b, i, Math.min(b.length, i + len)));
                if (constructed) r.putAll(tlv(v)); else r.put(tag, v);
                i += len;
            }
        } catch (RuntimeException e) { /* stop at malformed data */ }
        return r;
    }

    // ------------------------------------------------------------------ the transaction

    synchronized Map<String, String> authorize(Merchant m, Device own, Map<String, String> f, Card card) throws Exception {
        String command = f.getOrDefault("command", ""), order = f.getOrDefault("order_info", "");
        String mode = f.getOrDefault("mode", "");
        if ("1".equals(f.get("is_reversal"))) {
            for (Txn t : ledger)
                if (t.mid.equals(m.mid) && t.orderInfo.equals(order) && t.approved() && !t.settled) {
                    t.status = "reversed";
                    return answer(t, result(0, "Reversed"));
                }
            return result(0, "No transaction to reverse");
        }
        for (Txn t : ledger)
            if (!order.isEmpty() && t.mid.equals(m.mid) && t.orderInfo.equals(order) && t.command.equals(command) && t.answer != null) return t.answer;
        if (!command.matches("pay|authorization|installment|authConfirm|void|refund")) return result(12, "Invalid transaction");
        if (command.equals("pay") && f.getOrDefault("pin_cipher_text", "").isEmpty() && pinAsked(f.getOrDefault("cipher_text", "")))
            return result(-840, "PIN required");
        String xls = f.getOrDefault("xlsTrxId", "");
        BigDecimal redeemed = money(f.get("redemptionAmount"));
        int spent = redeemed.multiply(BigDecimal.TEN).intValue();
        if (command.equals("pay") && !xls.isEmpty()) {
            card = inquiries.get(xls);
            if (card == null) return result(12, "Unknown loyalty inquiry");
            if (spent > points.get(card.pan) || redeemed.remainder(BigDecimal.ONE).signum() != 0) return result(13, "Redemption not covered by the points");
        } else if (command.equals("pay") && points.containsKey(card.pan) && !mode.matches("cash|cheque")) {
            xls = String.valueOf(7001 + inquiries.size());
            inquiries.put(xls, card);
            Map<String, String> r = result(-697, "Points can pay part of this sale");
            r.put("loyalty_json", new JSONObject().put("xlsTrxId", xls).put("redemptionPool", POOL).put("ratio", RATIO)
                    .put("redeemableAmount", String.valueOf(points.get(card.pan))).toString());
            return r;
        }
        Txn t = new Txn();
        t.seq = ledger.size() + 1;
        t.ref = String.format("T%09d", t.seq);
        t.mid = m.mid; t.command = command; t.mode = mode; t.orderInfo = order.isEmpty() ? m.mid + t.ref : order;   // the terminal names only its sales
        t.device = own == null ? 0 : own.id;
        t.currency = first(f, "currency", "currency_code", m.currency);
        t.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date());
        t.months = f.getOrDefault("installment_months", ""); t.plan = f.getOrDefault("installment_plan", "");
        t.email = first(f, "email", "customer_email", ""); t.mobile = f.getOrDefault("mobile", "");
        for (int i = 1; i <= 4; i++) t.refs.put("ref_" + i, first(f, "ref_" + i, "ref" + i, ""));
        t.ccName = card.name; t.cardType = cardType(card.pan); t.ccMasked = card.pan.isEmpty() ? card.masked : mask(card.pan);
        t.amount = money(f.get("amount"));
        t.tip = money(f.get("tip")); t.cashback = money(f.get("cashback_amount")); t.cashAdvance = money(f.get("cash_advance_amount"));
        boolean cashOrCheque = mode.matches("cash|cheque");
        Txn orig = find(f.getOrDefault("query_transaction_ref", ""));
        String[] d = decide(m, t, f, card, orig, cashOrCheque);
        t.code = d[0]; t.message = d[1];
        t.number = String.format("%06d", transactions(m.mid).size() + 1);
        t.signatureRequired = t.approved() && !cashOrCheque && (command.matches("pay|authorization|installment") && t.total().compareTo(SIGNATURE_FLOOR) >= 0
                || command.equals("void") && "1".equals(f.get("requireSignature")));
        t.status = !t.approved() ? "declined" : "1".equals(f.get("wait_for_ack")) ? "pendingAck" : "done";
        if (t.approved() && cashOrCheque && command.equals("pay")) { t.status = "settled"; t.settled = true; }   // paid in full at the till
        if (t.approved() && orig != null) {
            t.original = orig.ref;
            if (command.equals("void")) { orig.status = t.status = "voided"; }
            if (command.equals("refund")) { orig.refunded = orig.refunded.add(t.amount); if (orig.refunded.compareTo(orig.total()) >= 0) orig.status = "refunded"; }
            if (command.equals("authConfirm")) { orig.status = t.status = "captured"; }
        }
        if (t.approved()) t.authCode = String.format("%06d", RANDOM.nextInt(1000000));
        if (t.approved() && !xls.isEmpty()) {
            int before = points.get(card.pan), award = t.amount.intValue();
            points.put(card.pan, before - spent + award);
            inquiries.put(xls, null);
            t.loyalty = new JSONObject().put("xlsTrxId", xls).put("redemptionPool", POOL).put("ratio", RATIO)
                    .put("redemption", redeemed.toPlainString()).put("adjustedAmount", t.amount.toPlainString())
                    .put("previousBalance", before).put("award", award).put("balance", before - spent + award).toString();
        }
        ledger.add(t);
        Map<String, String> r = result(t.code, t.message);
        String arc = t.approved() ? "00" : t.code.length() == 2 ? t.code : "05";
        r.put("ARC", hex(arc.getBytes()));
        if (!card.arqc.isEmpty()) {   // issuer authentication data: ARPC over the card's ARQC and the answer, plus the ARC
            byte[] arpc = MessageDigest.getInstance("SHA-256").digest(GatewayServer.concat(issuerKey, unhex(card.arqc + hex(arc.getBytes()))));
            r.put("IAD", hex(java.util.Arrays.copyOf(arpc, 8)) + hex(arc.getBytes()));
            r.put("AC", card.arqc);
            t.tc = card.arqc;
        }
        r.put("IS", "");
        return answer(t, r);
    }

    /** [code, message] by the rule in the file's top comment. */
    private String[] decide(Merchant m, Txn t, Map<String, String> f, Card card, Txn orig, boolean cashOrCheque) {
        if (t.amount.signum() <= 0 && !t.command.equals("void")) return new String[]{"13", "Invalid amount"};
        switch (t.command) {
            case "void":
            case "refund":
            case "authConfirm":
                if (orig == null || !orig.mid.equals(m.mid) || !orig.approved()) return new String[]{"25", "Unable to locate record"};
                String n = f.getOrDefault("query_transaction_number", "");
                if (!n.isEmpty() && !n.equals(orig.number)) return new String[]{"25", "Unable to locate record"};
                t.ccName = orig.ccName; t.ccMasked = orig.ccMasked; t.cardType = orig.cardType; t.mode = orig.mode;
                if (t.command.equals("void")) {
                    if (orig.status.matches("voided|reversed")) return new String[]{"12", "Transaction already voided"};
                    if (orig.settled) return new String[]{"12", "Transaction already settled: refund it instead"};
                    if (t.amount.compareTo(orig.total()) != 0) t.amount = orig.total();
                    return new String[]{"0", "Void approved"};
                }
                if (t.command.equals("refund")) {
                    if (!orig.command.matches("pay|installment|authConfirm") || orig.status.matches("voided|reversed"))
                        return new String[]{"12", "Transaction cannot be refunded"};
                    if (t.amount.compareTo(orig.total().subtract(orig.refunded)) > 0) return new String[]{"13", "Refund exceeds the amount left to refund"};
                    return new String[]{"0", "Refund approved"};
                }
                if (!orig.command.equals("authorization") || !orig.status.equals("done")) return new String[]{"12", "No open pre-authorisation"};
                if (t.amount.compareTo(orig.amount) > 0) return new String[]{"13", "Capture exceeds the authorised amount"};
                return new String[]{"0", "Capture approved"};
            default:
                if (!cashOrCheque && !card.pan.isEmpty() && !luhn(card.pan)) return new String[]{"14", "Invalid card number"};
                if (!cashOrCheque && card.expiry.matches("\\d{4}")) {
                    Calendar now = Calendar.getInstance();
                    int yymm = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
                    if (Integer.parseInt(card.expiry) < yymm) return new String[]{"54", "Expired card"};
                }
                if (t.command.equals("installment") && (!m.months.contains(t.months) || !t.plan.isEmpty() && !m.plans.contains(t.plan)))
                    return new String[]{"12", "Installment not offered"};
                String rateId = f.getOrDefault("rate_inq_id", "");
                if (!rateId.isEmpty() && !rates.containsKey(rateId)) return new String[]{"12", "Unknown rate inquiry"};
                t.rateId = rateId;
                if (t.total().remainder(BigDecimal.ONE).compareTo(new BigDecimal("0.51")) == 0) return new String[]{"51", "Insufficient funds"};
                if (t.total().compareTo(LIMIT) > 0) return new String[]{"61", "Exceeds amount limit"};
                return new String[]{"0", "Approved"};
        }
    }

    private Map<String, String> answer(Txn t, Map<String, String> r) {
        r.put("transaction_ref", t.ref);
        r.put("transaction_number", t.number);
        r.put("transaction_time", t.time);
        r.put("status", t.status);
        r.put("order_info", t.orderInfo);
        r.put("amount", t.amount.toPlainString());
        r.put("tip", t.tip.toPlainString());
        r.put("cashback_amount", t.cashback.toPlainString());
        r.put("cash_advance_amount", t.cashAdvance.toPlainString());
        r.put("initial_amount", t.amount.subtract(t.tip).subtract(t.cashback).toPlainString());
        r.put("currency", t.currency);
        r.put("card_type", t.cardType);
        if (t.mode.matches("cash|cheque")) { r.put("mode", t.mode); r.put("transaction_mode", t.mode); }   // the key History marks CASH by
        r.putAll(t.refs);
        r.put("auth_code", t.authCode);
        r.put("cc_name", t.ccName);
        r.put("cc_number", t.ccMasked);
        r.put("require_signature", t.signatureRequired ? "1" : "0");
        r.put("pg_mid", t.mid);
        r.put("pg_setting1", gw.merchants.get(t.mid).gateway);
        if (!t.months.isEmpty()) { r.put("installment_months", t.months); r.put("installment_plan", t.plan); }
        if (!t.loyalty.isEmpty()) r.put("loyalty_json", t.loyalty);
        Map<String, String> rate = rates.get(t.rateId);
        if (rate != null) {
            r.put("converted_amount", convert(t.amount, rate));
            r.put("foreign_currency", rate.get("ch_curr_alpha"));
            r.put("exchange_rate", new BigDecimal(rate.get("conv_rate")).movePointLeft(Integer.parseInt(rate.get("conv_rate_exp"))).toPlainString());
        }
        t.answer = r;
        return r;
    }

    static String first(Map<String, String> f, String a, String b, String dflt) {
        String v = f.getOrDefault(a, "");
        return !v.isEmpty() ? v : f.getOrDefault(b, "").isEmpty() ? dflt : f.get(b);
    }

    static BigDecimal money(String s) {
        try { return new BigDecimal(s.replace(",", "").trim()).setScale(2, RoundingMode.HALF_UP); } catch (Exception e) { return BigDecimal.ZERO.setScale(2); }
    }

    static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int dgt = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) { dgt *= 2; if (dgt > 9) dgt -= 9; }
            sum += dgt;
        }
        return pan.length() >= 12 && sum % 10 == 0;
    }

    static String cardType(String pan) {
        if (pan.startsWith("4")) return "VISA";
        if (pan.matches("5[1-5].*|2[2-7].*")) return "MASTERCARD";
        if (pan.matches("3[47].*")) return "AMEX";
        if (pan.startsWith("35")) return "JCB";
        if (pan.matches("6011.*|65.*")) return "DISCOVER";
        return pan.isEmpty() ? "" : "unknown";
    }

    static String mask(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 4) + pan.substring(4, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
    }

    // ------------------------------------------------------------------ settlement

    private Map<String, String> settle(Merchant m) {
        int count = 0;
        BigDecimal net = BigDecimal.ZERO;
        int batch = batches.merge(m.mid, 1, Integer::sum);
        for (Txn t : ledger) {
            if (!t.mid.equals(m.mid) || t.settled || !t.approved() || t.command.equals("authorization") && t.status.equals("done")) continue;
            t.settled = true;
            t.batch = String.valueOf(batch);
            count++;
            if (t.status.equals("voided")) t.status = "voidSettled";
            else if (!t.command.equals("void")) {
                net = t.command.equals("refund") ? net.subtract(t.amount) : net.add(t.total());
                if (t.status.matches("done|pendingAck|pendingSig")) t.status = "settled";
            }
        }
        if (count == 0) { batches.merge(m.mid, -1, Integer::sum); return result(1, "No transactions to settle"); }
        Map<String, String> r = result(0, "Batch " + batch + " settled: " + count + " transactions, net " + net.toPlainString() + " " + m.currency);
        r.put("batch_id", String.valueOf(batch));
        r.put("count", String.valueOf(count));
        r.put("total", net.toPlainString());
        return r;
    }

    // ------------------------------------------------------------------ history (JSON)

    synchronized JSONObject history(String op, Merchant m, JSONObject in) throws Exception {
        JSONArray a = new JSONArray();
        if (op.equals("GetTransactionStatus")) {
            JSONArray orders = in.optJSONArray("OrderInfo");
            for (int i = 0; orders != null && i < orders.length(); i++)
                for (Txn t : ledger) if (t.mid.equals(m.mid) && t.orderInfo.equals(orders.getString(i))) a.put(element(t));
            return GatewayServer.res(0, "Success", new JSONObject().put("TransactionStatusElementList", a));
        }
        String ref = in.optString("TransactionRef", "");
        Txn after = find(ref);
        if (!ref.isEmpty() && (after == null || !after.mid.equals(m.mid))) return GatewayServer.res(2, "Unknown transaction reference", null);
        int device = in.optInt("DeviceId");
        boolean settled = op.equals("GetSettledTransactionInfoByTransRef");
        // from the named transaction on: the app's first sync names its oldest stored one
        for (Txn t : ledger)
            if (t.mid.equals(m.mid) && (after == null || t.seq >= after.seq) && (!settled || t.settled) && (settled || device == 0 || t.device == device))
                a.put(element(t));
        return GatewayServer.res(0, "Success", new JSONObject().put(settled ? "ElementSet" : "TransactionStatusElementList", a));
    }

    private JSONObject element(Txn t) throws Exception {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : t.answer.entrySet()) if (e.getKey().equals(e.getKey().toLowerCase())) o.put(e.getKey(), e.getValue());
        o.put("status", t.status).put("command", t.command).put("mode", t.mode).put("mid", t.mid).put("merchant_id", t.mid)
                .put("is_settled", String.valueOf(t.settled)).put("batch_id", t.batch).put("transaction_id", String.valueOf(t.seq))
                .put("history_id", String.valueOf(t.seq)).put("customer_email", t.email).put("mobile", t.mobile)
                .put("amount_in_minor_unit", t.amount.movePointRight(2).toPlainString()).put("tip_in_minor_unit", t.tip.movePointRight(2).toPlainString())
                .put("require_pay_signature", t.signatureRequired && t.signature.isEmpty() ? "1" : "0").put("tc", t.tc).put("tsi", t.tsi);
        for (Map.Entry<String, String> e : t.refs.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    // ------------------------------------------------------------------ currency conversion

    /** Units of each currency per US dollar, with its ISO number and minor-unit exponent. */
    static final String[][] CURRENCIES = {{"USD", "840", "1.0000", "2"}, {"EUR", "978", "0.9200", "2"}, {"GBP", "826", "0.7900", "2"},
            {"JPY", "392", "151.20", "0"}, {"AUD", "036", "1.5200", "2"}, {"CAD", "124", "1.3600", "2"}, {"SGD", "702", "1.3500", "2"}};
    static final BigDecimal MARKUP = new BigDecimal("1.03");

    static String[] currency(String alphaOrNumber) {
        for (String[] c : CURRENCIES) if (c[0].equalsIgnoreCase(alphaOrNumber) || c[1].equals(alphaOrNumber.replaceFirst("^0(\\d{3})$", "$1"))) return c;
        return null;
    }

    private Map<String, String> rate(Merchant m, Map<String, String> f) {
        String[] txn = currency(f.getOrDefault("txn_curr_alpha", m.currency));
        String cardCurrency = "";
        for (Map.Entry<String, String> e : f.entrySet()) if (e.getKey().equalsIgnoreCase("9F42")) cardCurrency = e.getValue();
        if (cardCurrency.isEmpty()) cardCurrency = tlv(f.getOrDefault("emvData", "")).getOrDefault("9F42", "");
        String[] ch = currency(cardCurrency);
        BigDecimal amount = money(f.get("txn_amt"));
        if (txn == null || amount.signum() <= 0) return result(13, "Invalid amount or currency");
        if (ch == null || ch == txn) return result(1, "Card not eligible for currency conversion");
        BigDecimal conv = new BigDecimal(ch[2]).divide(new BigDecimal(txn[2]), 6, RoundingMode.HALF_UP).multiply(MARKUP).setScale(4, RoundingMode.HALF_UP);
        Map<String, String> r = result(0, "Rate offered");
        r.put("rate_inq_id", "R" + (rates.size() + 1001));
        r.put("txn_amt", amount.toPlainString());
        r.put("txn_curr_alpha", txn[0]);
        r.put("ch_curr_exp", ch[3]);
        r.put("ch_curr_alpha", ch[0]);
        r.put("ch_curr_num", ch[1]);
        r.put("conv_rate", conv.unscaledValue().toString());
        r.put("conv_rate_exp", String.valueOf(conv.scale()));
        String converted = convert(amount, r);
        r.put("ch_txn_amt", new BigDecimal(converted).movePointRight(Integer.parseInt(ch[3])).toPlainString());  // minor units
        r.put("display_txt", "Pay " + converted + " " + ch[0] + " at 1 " + txn[0] + " = " + conv.toPlainString() + " " + ch[0]
                + " (includes " + MARKUP.subtract(BigDecimal.ONE).movePointRight(2).stripTrailingZeros().toPlainString() + "% margin)");
        rates.put(r.get("rate_inq_id"), r);
        return r;
    }

    static String convert(BigDecimal amount, Map<String, String> rate) {
        BigDecimal conv = new BigDecimal(rate.get("conv_rate")).movePointLeft(Integer.parseInt(rate.get("conv_rate_exp")));
        return amount.multiply(conv).setScale(Integer.parseInt(rate.get("ch_curr_exp")), RoundingMode.HALF_UP).toPlainString();
    }

    // ------------------------------------------------------------------ readers: versions, files, key injection

    /** reader_type 1 (Miura) and 4 (ST100): file name, version, purpose (0 OS, 1 firmware, 2 configuration). Files hold text made from name and version. */
    static final String[][] MIURA = {{"M000-OS-V7-5.tar.gz", "7.5", "0"}, {"M000-OSUPDATE-V7-5.tar.gz", "7.5", "0"}, {"M000-MPI-V1-52.tar.gz", "1.52", "1"},
            {"M000-TESTOS-V7-6.tar.gz", "7.6", "0"}, {"M000-TESTOSUPDATE-V7-6.tar.gz", "7.6", "0"}, {"M000-TESTMPI-V1-53.tar.gz", "1.53", "1"},
            {"emv.cfg", "3", "2"}, {"MPI-Dynamic.cfg", "2", "2"}};
    static final String[][] ST100 = {{"update", "1.0.3", "1"}, {"TERMINAL", "1.2", "2"}, {"PROCESSING", "1.1", "2"}, {"CAKeys", "1.4", "2"}};

    synchronized Map<String, String> terminal(String task, Map<String, String> f) throws Exception {
        Map<String, String> r = new LinkedHashMap<>();
        if (task.endsWith("_RKI")) return inject(task, f);
        String type = f.getOrDefault("reader_type", "");
        boolean test = "1".equals(f.get("is_test"));
        String[][] files = type.equals("1") ? MIURA : type.equals("4") ? ST100 : null;
        if (files == null) return result(2, "Unknown reader type");
        String purpose = f.getOrDefault("file_purpose", "");
        List<String> wanted = java.util.Arrays.asList(f.getOrDefault("file_name", "").split(";"));
        for (String[] file : files) {
            String name = file[0];
            boolean cfg = file[2].equals("2"), variant = cfg || name.contains("TEST") == test;
            if (task.equals("getReaderVersions")) {
                if (variant) r.put(type.equals("4") && cfg ? name + "_additional_data" : name, file[1]);
            } else if (file[2].equals(purpose) && (cfg ? wanted.contains(name) : !name.contains("TEST"))) {
                r.put(name, hex(("file " + name + " version " + file[1] + "\n").getBytes()));
            }
        }
        if (r.isEmpty()) return result(2, "No file for this request");
        return r;
    }

    /**
     * Remote key injection. The reader's temporary key-load certificate (hex DER) carries the RSA key
     * the transport key is wrapped for; the gateway signs it; the DUKPT initial keys are derived from
     * the gateway's base keys (ANSI X9.24) and wrapped under the transport key.
     */
    private Map<String, String> inject(String task, Map<String, String> f) throws Exception {
        boolean miura = task.startsWith("MIURA");
        PublicKey readerKey;
        try {
            readerKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(unhex(f.getOrDefault(miura ? "tmpKeyLoad_hex" : "temp", "")))).getPublicKey();
        } catch (Exception e) {
            return result(3, "Invalid key-load certificate");
        }
        String terminal = f.getOrDefault(miura ? "terminal_hex" : "terminal", "");
        if (terminal.isEmpty()) return result(3, "Terminal identity is required");
        byte[] transport = random(16);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, readerKey);
        byte[] wrapped = rsa.doFinal(transport);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(gw.rsa.getPrivate());
        sig.update(wrapped);
        String signature = hex(sig.sign()), hsm = hex(gw.hsmCertificate());
        String ksn = f.getOrDefault("suggestedIKSN_hex", "");
        if (!ksn.matches("[0-9A-Fa-f]{20}")) ksn = "FFFF" + hex(MessageDigest.getInstance("SHA-1").digest(terminal.getBytes())).substring(0, 11) + "00000";
        String pinKsn = ksn.substring(0, 15) + "20000";
        byte[] dataKey = ipek(bdkData, ksn), pinKey = ipek(bdkPin, pinKsn);
        Map<String, String> r = new LinkedHashMap<>();
        if (miura) {
            r.put("kbpk0001_hex", hex(wrapped)); r.put("kbpk0001Sig_hex", signature); r.put("hsm_hex", hsm);
            r.put("dukptSred0001Iksn_hex", ksn.toUpperCase()); r.put("dukptSred0001_hex", hex(tdes(transport, dataKey)));
            r.put("dukptPin0001Iksn_hex", pinKsn.toUpperCase()); r.put("dukptPin0001_hex", hex(tdes(transport, pinKey)));
        } else {
            r.put("e.tmk", hex(wrapped)); r.put("e.tmk.sig", signature); r.put("hsm.crt", hsm);
            r.put("iksn4pan", ksn.toUpperCase()); r.put("e.ik4pan", hex(tdes(transport, dataKey))); r.put("kcv4pan", hex(tdes(dataKey, new byte[8])).substring(0, 6));
            r.put("iksn4pin", pinKsn.toUpperCase()); r.put("e.ik4pin", hex(tdes(transport, pinKey))); r.put("kcv4pin", hex(tdes(pinKey, new byte[8])).substring(0, 6));
        }
        return r;
    }

    /** DUKPT initial key from a base key and a 10-byte KSN (ANSI X9.24-1). */
    static byte[] ipek(byte[] bdk, String ksnHex) throws Exception {
        byte[] ksn = java.util.Arrays.copyOf(unhex(ksnHex), 8);
        ksn[7] &= (byte) 0xE0;
        byte[] variant = bdk.clone();
        for (int i : new int[]{0, 1, 2, 3, 8, 9, 10, 11}) variant[i] ^= (byte) 0xC0;
        return GatewayServer.concat(tdes(bdk, ksn), tdes(variant, ksn));
    }

    static byte[] tdes(byte[] key16, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GatewayServer.concat(key16, java.util.Arrays.copyOf(key16, 8)), "DESede"));
        return c.doFinal(data);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
