package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.wisepad.WisePadController;
import com.velsafen.sdk.print.TransactionReceiptCardSuccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintTest {

    @Test
    public void aCardReceiptPrintsAMerchantAndACardholderCopy() throws Exception {
        WisePadController.printed.clear();
        VelsafenInterface.getInstance().registerPrinter(new ReaderWisepad2(SdkTestSupport.freshSdk(), "WPP2"));
        TransactionReceiptCardSuccess receipt = new TransactionReceiptCardSuccess();
        receipt.merchantName = "CORNER CAFE";
        receipt.merchantId = "M1";
        receipt.transactionDate = new Date(0);
        receipt.tranxType = "SALE";
        receipt.cardNumber = "4111xxxxxxxx1111";
        receipt.authCode = "A1B2C3";
        receipt.amount = "USD 12.50";

        VelsafenInterface.getInstance().print(receipt);
        shadowOf(Looper.getMainLooper()).idle();
        VelsafenInterface.getInstance().unregisterPrinter();

        assertEquals(2, WisePadController.printed.size());
        String merchant = new String(WisePadController.printed.get(0), StandardCharsets.ISO_8859_1);
        String cardholder = new String(WisePadController.printed.get(1), StandardCharsets.ISO_8859_1);
        for (String copy : new String[]{merchant, cardholder}) {
            assertTrue(copy.contains("CORNER CAFE"));
            assertTrue(copy.contains("4111xxxxxxxx1111"));
            assertTrue(copy.matches("(?s).*APPR CODE +A1B2C3.*"));
            assertTrue(copy.matches("(?s).*AMOUNT +USD 12\\.50.*"));
        }
        assertTrue(merchant.contains("SIGNATURE") && !merchant.contains("CARDHOLDER'S COPY"));
        assertTrue(cardholder.contains("CARDHOLDER'S COPY") && !cardholder.contains("SIGNATURE"));
    }
}
