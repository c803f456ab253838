package com.velsafen.sdk;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.velsafen.gateway.GatewayServer;
import com.velsafen.gateway.Payments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each server job of the SDK, called through VelsafenInterface as the app calls it, against the
 * gateway stand-in; each ends in the listener with what the gateway computed. Every test starts
 * as SS does (key exchange and login with ServerConfig's values, which the developer-id check
 * refuses) and then puts the state a passed check leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
    static GatewayServer gw;
    final Calls calls = new Calls();
    final VelsafenInterface sdk = VelsafenInterface.getInstance();
    Activity activity;

    @Before
    public void startBehindLicenceCheck() throws Exception {
        gw = GatewayServer.start(0, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0f3c9b7d2e41");
        login();
    }

    /** As SS starts the SDK, then the state a passed developer-id check leaves. */
    void login() throws Exception {
        Field settings = SettingSDK.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        StartUpConfiguration.instance = null;
        sdk.initializeWithDeveloperID(activity, "swiffpay-android", "", "swiffpay", calls.of(InitializeDeveloperInterfaceListener.class),
                gw.url(), "0", false, calls.of(VerifyServerInterfaceListener.class), gw.modulusHex(), 256);
        Object login;
        do login = calls.await("onReceiveLoginServerResponse")[0]; while (login.equals(0));   // 0 first when a reply was kept
        assertEquals(-5, login);
        SdkTestSupport.passLicenceCheck("swiffpay-android", "swiffpay");
    }

    // ---------------------------------------------------------------- start-up and activation

    @Test
    public void keyExchangeAndLoginSetTheSessionAndKernelFromTheGateway() {
        assertTrue(!sdk.isSessionKeyExpired());
        assertEquals("localhost:" + gw.kernelPort, GlobalVariable.kernelAddress + ":" + GlobalVariable.kernelPort);
        assertEquals(GlobalVariable.fingerprintTemp, GlobalVariable.bankFingerPrint);
        assertEquals("30", sdk.getBankAccountList().get("Credit"));
    }

    /** A settings file on external storage names the server for a sandbox start only; SS's start keeps its own. */
    @Test
    public void settingsFileOnExternalStorageOnlyForASandboxStart() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Velsafen/velsafen.properties");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "transactionurl=https://localhost:1/\n".getBytes(StandardCharsets.UTF_8));
        login();                                                   // asserts the gateway's login reply
        StartUpConfiguration.instance = null;
        StartUpConfiguration.getInstance(activity, true).setUrlConfigurationDefault("swiffpay-android", "", "swiffpay", gw.url(), "0", "");
        assertEquals("https://localhost:1/", StartUpConfiguration.instance.transactionurl);
    }

    @Test
    public void merchantCodeActivatesTheDevice() {
        HashMap<String, String> r = activate("mrch1001");
        assertEquals("100001", r.get("mid"));
        assertTrue(sdk.isActivatedWithFGS(activity));
        assertEquals("Harbour Cafe", sdk.getMerchantName(activity));
    }

    @Test
    public void blockedAndUnknownActivationCodesAreRefused() {
        sdk.verifyActivationCode(activity, calls.of(ActivationInterfaceListener.class), "BLCK1001", calls.of(VerifyServerInterfaceListener.class));
        assertEquals(1, calls.await("onReceiveDeviceBlock")[0]);
        assertEquals("Invalid activation code", activate("NOPE0000").get("error"));
        assertTrue(!sdk.isActivated(activity));
    }

    @Test
    public void merchantSettingsComeWithInstallmentMonthsAndPlans() {
        sdk.verifyActivationCode(activity, calls.of(ActivationInterfaceListener.class), "MRCH1001", calls.of(VerifyServerInterfaceListener.class));
        calls.await("onReceiveActivationResponse");
        sdk.getMerchantSettings(activity, calls.of(InitializeDeveloperInterfaceListener.class), "7");
        MerchantSettings s = (MerchantSettings) calls.await("onReceiveGetMerchantSettings")[2];
        assertEquals(Arrays.asList("3", "6", "12"), s.getInstalmentMonthArray());
        assertEquals(Arrays.asList("A", "B"), s.getInstalmentPlanArray());
    }

    @Test
    public void userSettingsListTheMerchantsPartners() {
        activate("MRCH1001");
        sdk.getMerchantList(activity, calls.of(GetUserSettingListener.class));
        assertEquals("100002", ((HashMap<?, ?>) calls.await("onReceiveUserSettings")[0]).get("Harbour Deli"));
    }

    @Test
    public void osVersionAndAutoSettlementCheck() {
        activate("MRCH1001");
        sdk.UpdateOSVersion(activity, calls.of(InitializeDeveloperInterfaceListener.class), map("device_nonce", "8"), calls.of(VerifyServerInterfaceListener.class));
        assertEquals("0", calls.await("onReceiveUpdateOSVersionResult")[0]);
        sdk.CheckAutoSettlement(activity, calls.of(CheckAutoSettlementInterfaceListener.class), map("mid", "100001", "random_no", "42"), calls.of(VerifyServerInterfaceListener.class));
        assertEquals("0", calls.await("onReceiveCheckAutoSettlement")[0]);
    }

    // ---------------------------------------------------------------- card, cash, conversion

    @Test
    public void cardSaleIsApprovedWithTip() {
        activate("MRCH1001");
        HashMap<String, String> r = pay("pay", "33.00", "tip", "3.00");
        assertEquals("0", r.get("transaction_response_code"));
        assertEquals("1", r.get("require_signature"));
        assertEquals("VISA", r.get("card_type"));
        assertEquals("33.00", gw.payments.find(r.get("transaction_ref")).total().toPlainString());
    }

    @Test
    public void saleWithCentsFiftyOneIsDeclined() {
        activate("MRCH1001");
        HashMap<String, String> r = pay("pay", "12.51");
        assertEquals("51", r.get("transaction_response_code"));
        assertEquals("declined", r.get("status"));
    }

    @Test
    public void preAuthorisationIsCapturedUpToTheAuthorisedAmount() {
        activate("MRCH1001");
        String auth = pay("authorization", "50.00").get("transaction_ref");
        assertEquals("13", pay("authConfirm", "60.00", "query_transaction_ref", auth).get("transaction_response_code"));
        assertEquals("captured", pay("authConfirm", "45.00", "query_transaction_ref", auth).get("status"));
        assertEquals("captured", gw.payments.find(auth).status);
    }

    @Test
    public void voidOfASaleAndOfAnUnknownReference() {
        activate("MRCH1001");
        String sale = pay("pay", "20.00").get("transaction_ref");
        assertEquals("voided", pay("void", "20.00", "query_transaction_ref", sale).get("status"));
        assertEquals("25", pay("void", "20.00", "query_transaction_ref", "T999999999").get("transaction_response_code"));
    }

    @Test
    public void refundsStopAtTheSaleAmount() {
        activate("MRCH1001");
        String sale = pay("pay", "20.00").get("transaction_ref");
        assertEquals("0", pay("refund", "15.00", "query_transaction_ref", sale).get("transaction_response_code"));
        assertEquals("13", pay("refund", "10.00", "query_transaction_ref", sale).get("transaction_response_code"));
    }

    @Test
    public void installmentNeedsMonthsTheMerchantOffers() {
        activate("MRCH1001");
        assertEquals("0", pay("installment", "120.00", "installment_months", "6", "installment_plan", "A").get("transaction_response_code"));
        assertEquals("12", pay("installment", "120.00", "installment_months", "5").get("transaction_response_code"));
    }

    @Test
    public void cashSaleIsApproved() {
        activate("MRCH1001");
        sdk.makeCashChequeTransactionTask(activity, calls.of(CashChequeTransactionInterfaceListener.class), calls.of(GeoLocationInterfaceListener.class),
                map("command", "pay", "mid", "100001", "amount", "8.00", "currency_code", "USD", "transaction_mode", "cash"));
        HashMap<?, ?> r = (HashMap<?, ?>) calls.await("onReceiveCashChequeTransactionResult")[0];
        assertEquals("0", r.get("transaction_response_code"));
        assertEquals("cash", gw.payments.find((String) r.get("transaction_ref")).mode);
    }

    @Test
    public void rateInquiryConvertsToTheCardsCurrency() {
        activate("MRCH1001");
        sdk.setFgsMessage("");                                    // as a passed staff-PIN check leaves it
        VelsafenData.getInstance().emvTags.put("9F42", "0978");
        sdk.makeRateInquiry(activity, calls.of(TransactionInterfaceListener.class),
                map("mid", "100001", "amount", "100.00", "currency_code", "USD", "reader", "bbpos", "mode", "emv_chip"), calls.of(VerifyServerInterfaceListener.class));
        DCCDetails dcc = (DCCDetails) calls.await("onReceiveRateInquiryResult")[2];
        assertEquals("EUR", dcc.foreign_currency);
        assertEquals("94.76", dcc.foreign_amount);
    }

    @Test
    public void kernelSocketAsksTheReaderForTheCardAndAnswers() {
        activate("MRCH1001");
        com.bbpos.emvswipe.EmvSwipeController.chip = "";                // a chip the reader cannot read
        sdk.setVelsafenReader(new VelsafenReader(activity, calls.of(VelsafenReaderInterfaceListener.class), "bbpos"));
        sdk.makeEmvTransaction(activity, calls.of(NetworkTaskInterfaceListener.class), calls.of(GeoLocationInterfaceListener.class),
                "mid=100001&provider_name=swiffpay&command=pay&order_info=K" + System.nanoTime() + "&amount=30.00&currency_code=USD&user=0",
                "", "bbpos", calls.of(VerifyServerInterfaceListener.class));
        HashMap<?, ?> r = (HashMap<?, ?>) calls.await("onReceiveParsedTransactionResponse")[0];
        assertEquals("Card not read: re-enter transaction", r.get("transaction_message"));
        assertEquals(NetworkTaskInterfaceListener.NETWORK_CLOSE_AFTER_COMPLETE, calls.await("onReceiveNetworkStatus")[0]);
    }

    // ---------------------------------------------------------------- after the sale

    @Test
    public void settlementClosesTheBatch() {
        activate("MRCH1001");
        String sale = pay("pay", "10.00").get("transaction_ref");
        sdk.makeSettlement(activity, calls.of(SettlementInterfaceListener.class), calls.of(VerifyServerInterfaceListener.class), map("mid", "100001", "staff_pin", ""));
        assertEquals("0", ((HashMap<?, ?>) calls.await("onReceiveSettlementResponse")[0]).get("transaction_response_code"));
        assertEquals("settled", gw.payments.find(sale).status);
        sdk.getSettledTransactionInfoByTransRef(activity, calls.of(TransactionStatusListener.class), "9", "");
        assertTrue(refs((List<?>) calls.await("onReceiveGetSettledTransactionInfoByTransRef")[2]).contains(sale));
    }

    @Test
    public void receiptSignatureAndAcknowledgementReachTheSale() {
        activate("MRCH1001");
        String sale = pay("pay", "40.00").get("transaction_ref");
        sdk.setLastTransactionRef(sale);
        sdk.requestChargeSlip(activity, calls.of(ChargeSlipInterfaceListener.class), map("mid", "100001", "customer_email", "guest@example.com"), calls.of(VerifyServerInterfaceListener.class));
        assertEquals("Receipt sent to guest@example.com", ((HashMap<?, ?>) calls.await("onReceiveChargeSlipResult")[0]).get("transaction_message"));
        sdk.sendSignature(activity, calls.of(sendSignatureInterfaceListener.class), calls.of(VerifyServerInterfaceListener.class), map("mid", "100001", "signature", "iVBORw0KGgo"));
        assertEquals("0", ((HashMap<?, ?>) calls.await("onReceiveSendSignatureResult")[0]).get("transaction_response_code"));
        sdk.sendAcknowledge(activity, calls.of(SendAcknowledgementListener.class), calls.of(VerifyServerInterfaceListener.class),
                map("mid", "100001", "transaction_ref", sale, "isSignatureMatch", "0"));
        assertEquals("voided", ((HashMap<?, ?>) calls.await("onReceiveSendAcknowledgementResult")[0]).get("status"));
        assertEquals("iVBORw0KGgo", gw.payments.find(sale).signature);
    }

    @Test
    public void statusAndHistoryByReference() {
        activate("MRCH1001");
        HashMap<String, String> first = pay("pay", "5.00"), second = pay("pay", "6.00");
        sdk.getTransactionStatus(activity, calls.of(TransactionStatusListener.class), "9", new ArrayList<>(Arrays.asList(second.get("order_info"))));
        assertEquals(Arrays.asList(second.get("transaction_ref")), refs((List<?>) calls.await("onReceiveGetTransactionStatus")[2]));
        sdk.getTransactionHistoryByTransRef(activity, calls.of(TransactionStatusListener.class), "9", "100001", first.get("transaction_ref"));
        assertEquals(Arrays.asList(first.get("transaction_ref"), second.get("transaction_ref")), refs((List<?>) calls.await("onReceiveGetTransactionHistoryByTransRef")[2]));
    }

    // ---------------------------------------------------------------- staff, devices, PINs

    @Test
    public void staffAreListedCreatedAndEdited() {
        activate("MRCH1001");
        VelsafenInterfaceListener l = calls.of(VelsafenInterfaceListener.class);
        sdk.createUser(activity, l, map("DeviceNonce", "3", "Email", "cy@harbour.example", "FirstName", "Cy", "IsBlocked", "false",
                "LastName", "Park", "MobileNumber", "5550103", "SendInfoVia", "0", "TerminalSubId", "T3"));
        String id = (String) calls.await("onReceiveCreateUser")[3];
        sdk.editUser(activity, l, map("DeviceNonce", "4", "UserId", id, "Email", "cy@harbour.example", "FirstName", "Cyrus", "IsBlocked", "false",
                "LastName", "Park", "MobileNumber", "5550103", "SendInfoVia", "0", "TerminalSubId", "T3"));
        assertEquals("0", calls.await("onReceiveEditUser")[0]);
        sdk.getUserDetail(activity, l, map("user_id", id, "device_nonce", "5"));
        assertEquals("Cyrus", ((UserInfo) calls.await("onReceiveUserDetail")[2]).firstname);
        sdk.getUserList(activity, l, "6");
        assertTrue(((List<?>) calls.await("onReceiveUserList")[2]).size() >= 3);
        assertTrue(gw.outbox.get(gw.outbox.size() - 1).startsWith("cy@harbour.example: Your staff PIN is "));
    }

    @Test
    public void devicesOfAStaffMemberAreCreatedListedAndEdited() {
        activate("MRCH1001");
        VelsafenInterfaceListener l = calls.of(VelsafenInterfaceListener.class);
        sdk.createDevice(activity, l, map("DeviceNonce", "3", "EnableSms", "true", "IsBlocked", "false", "Name", "Bar tablet",
                "SendInfoVia", "1", "TerminalSubId", "B1", "MobileOs", "1", "UserId", "2"));
        assertEquals("0", calls.await("onReceiveCreateDevice")[0]);
        sdk.getDeviceList(activity, l, map("user_id", "2", "device_nonce", "4"));
        DeviceInfo d = (DeviceInfo) ((List<?>) calls.await("onReceiveDeviceList")[2]).get(0);
        assertEquals("Bar tablet", d.name);
        sdk.editDevice(activity, l, map("DeviceNonce", "5", "DeviceId", d.deviceid, "EnableSms", "false", "IsBlocked", "false", "Name", "Bar till",
                "SendInfoVia", "1", "TerminalSubId", "B1"));
        assertEquals("0", calls.await("onReceiveEditDevice")[0]);
        sdk.getDeviceDetail(activity, l, map("device_id", d.deviceid, "device_nonce", "6"));
        assertEquals("Bar till", ((DeviceInfo) calls.await("onReceiveDeviceDetail")[2]).name);
    }

    @Test
    public void usersLinkedWithThisDevice() {
        activate("MRCH1001");
        String device = sdk.getDeviceId(activity);
        sdk.LinkDeviceAllowed(activity, calls.of(LinkDeviceAllowedInterfaceListener.class), map("fgs_user_id", "FGS7001"), calls.of(VerifyServerInterfaceListener.class));
        assertEquals("Link allowed", ((HashMap<?, ?>) calls.await("onReceiveLinkDeviceAllowed")[0]).get("transaction_message"));
        VelsafenInterfaceListener l = calls.of(VelsafenInterfaceListener.class);
        sdk.getLinkedUserList(activity, l, "3");
        assertEquals("0", calls.await("onReceiveLinkedUserList")[0]);
        sdk.getUsersLinkedWithDevice(activity, l, "4");
        assertEquals("0", calls.await("onReceiveUserList")[0]);
        assertTrue(!device.equals("0"));
    }

    @Test
    public void staffPinIsResentAndChangedOnlyWithTheOldPin() {
        activate("MRCH1001");
        VelsafenInterfaceListener l = calls.of(VelsafenInterfaceListener.class);
        sdk.resendUserPin(activity, l, map("UserId", "2", "DeviceNonce", "3", "Reset", "true"));
        assertEquals("PIN sent to ben@harbour.example", calls.await("onReceiveResendUserPin")[1]);
        String sent = gw.outbox.get(gw.outbox.size() - 1), pin = sent.substring(sent.length() - 4);
        sdk.changeUserPin(activity, l, map("UserId", "2", "DeviceNonce", "4", "OldPin", "0000".equals(pin) ? "1111" : "0000", "NewPin", "4321"));
        assertEquals("Incorrect PIN", calls.await("onReceiveChangeUserPin")[1]);
        sdk.changeUserPinWithoutSession(activity, l, map("UserId", "2", "DeviceNonce", "5", "OldPin", pin, "NewPin", "4321"));
        assertEquals("0", calls.await("onReceiveChangeUserPin")[0]);
    }

    @Test
    public void merchantPinIsCheckedChangedAndFetched() {
        activate("MRCH1001");
        VelsafenInterfaceListener l = calls.of(VelsafenInterfaceListener.class);
        sdk.checkMerchantPin(activity, l, map("device_nonce", "3", "merchant_pin", "9999"));
        assertEquals("Incorrect merchant PIN", calls.await("onReceiveCheckMerchantResult")[1]);
        String pin = gw.firstMerchant().pin;
        sdk.changeMerchantPin(activity, l, map("DeviceNonce", "4", "OldPin", pin, "NewPin", pin));
        assertEquals("0", calls.await("onReceiveChangeMerchantPin")[0]);
        sdk.getMerchantPin(activity, calls.of(GetMerchantPinInterfaceListener.class), calls.of(VerifyServerInterfaceListener.class), map("mid", "100001", "random_no", "7"));
        assertEquals(true, calls.await("onReceivePinResult")[0]);
        assertTrue(sdk.verifySettingPinCode(activity, pin));        // the PIN kept in the form the SDK compares
        assertFalse(sdk.verifySettingPinCode(activity, "9090"));
    }

    @Test
    public void selfRegistrationCreatesAMerchant() {
        sdk.createMerchant(activity, calls.of(CreateMerchantInterfaceListener.class), map("merchant_name", "Quay Books", "email", "owner@quay.example"));
        assertEquals("Success", calls.await("onReceiveSuccessResult")[0]);
        assertTrue(gw.outbox.get(gw.outbox.size() - 1).startsWith("owner@quay.example: merchant "));
    }

    // ---------------------------------------------------------------- error paths

    @Test
    public void expiredSessionIsRefusedByTheSdkAndTheGateway() throws Exception {
        activate("MRCH1001");
        gw.sessionMillis = 1000;
        try {
            login();
        } finally {
            gw.sessionMillis = 8 * 3600_000L;
        }
        Thread.sleep(1100);
        sdk.makeTransaction(activity, calls.of(TransactionInterfaceListener.class), calls.of(GeoLocationInterfaceListener.class),
                calls.of(VerifyServerInterfaceListener.class), sale("pay", "9.00"));
        assertEquals(-10, calls.await("onReceiveVerifyServerResponse")[0]);
        sdk.getMerchantSettings(activity, calls.of(InitializeDeveloperInterfaceListener.class), "7");
        assertEquals("Session expired", calls.await("onReceiveGetMerchantSettings")[1]);
    }

    @Test
    public void renewedCertificateFailsThePin() throws Exception {
        activate("MRCH1001");
        gw.renewCertificate();
        sdk.makeTransaction(activity, calls.of(TransactionInterfaceListener.class), calls.of(GeoLocationInterfaceListener.class),
                calls.of(VerifyServerInterfaceListener.class), sale("pay", "9.00"));
        assertEquals(-6, calls.await("onReceiveVerifyError")[0]);
    }

    @Test
    public void unreachableGatewayIsAConnectionError() {
        activate("MRCH1001");
        GlobalVariable.serviceUrl = "https://localhost:1/services.aspx";
        assertEquals("Unable to connect to the server", pay("pay", "9.00").get("transaction_message"));
    }

    // ---------------------------------------------------------------- helpers

    /** Activation as ActivationViewA runs it: the code, then (when it took) the merchant settings. */
    HashMap<String, String> activate(String code) {
        sdk.verifyActivationCode(activity, calls.of(ActivationInterfaceListener.class), code, calls.of(VerifyServerInterfaceListener.class));
        @SuppressWarnings("unchecked") HashMap<String, String> r = (HashMap<String, String>) calls.await("onReceiveActivationResponse")[0];
        if (r != null && r.containsKey("mid")) {
            sdk.getMerchantSettings(activity, calls.of(InitializeDeveloperInterfaceListener.class), "2");
            calls.await("onReceiveGetMerchantSettings");
        }
        return r;
    }

    /** A card transaction as TransactionController.sendTransaction builds it, with extra fields. */
    static HashMap<String, String> sale(String command, String amount, String... more) {
        HashMap<String, String> m = map("command", command, "mid", "100001", "ccname", "A CARDHOLDER", "ccnum", "4111111111111111",
                "expiry_yyyy", "2031", "expiry_mm", "12", "currency_code", "USD", "amount", amount, "staff_pin", "", "mode", "swipe");
        m.putAll(map(more));
        return m;
    }

    HashMap<String, String> pay(String command, String amount, String... more) {
        sdk.makeTransaction(activity, calls.of(TransactionInterfaceListener.class), calls.of(GeoLocationInterfaceListener.class),
                calls.of(VerifyServerInterfaceListener.class), sale(command, amount, more));
        @SuppressWarnings("unchecked") HashMap<String, String> r = (HashMap<String, String>) calls.await("onReceiveTransactionResult")[0];
        return r;
    }

    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static List<String> refs(List<?> statuses) {
        List<String> r = new ArrayList<>();
        for (Object s : statuses) r.add(((TransactionStatus) s).transaction_ref);
        return r;
    }

    static boolean idleUntil(java.util.function.BooleanSupplier done, long millis) {
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Listener calls through any listener interface, taken in the order they came. */
    static final class Calls implements InvocationHandler {
        private final List<Object[]> seen = new ArrayList<>();

        <T> T of(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        public synchronized Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Calls";
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = m.getName();
            if (args != null) System.arraycopy(args, 0, call, 1, args.length);
            seen.add(call);
            return null;
        }

        /** The arguments of the next call of that name (removed from the record). */
        Object[] await(String name) {
            Object[][] found = new Object[1][];
            idleUntil(() -> {
                synchronized (this) {
                    for (Object[] c : seen) if (c[0].equals(name)) { seen.remove(c); found[0] = Arrays.copyOfRange(c, 1, c.length); return true; }
                    return false;
                }
            }, 30_000);
            if (found[0] == null) fail("no " + name + " among " + names());
            return found[0];
        }

        private synchronized List<Object> names() {
            List<Object> r = new ArrayList<>();
            for (Object[] c : seen) r.add(Arrays.asList(c));
            return r;
        }
    }
}
