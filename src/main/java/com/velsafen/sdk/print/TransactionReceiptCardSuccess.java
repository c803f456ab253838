package com.velsafen.sdk.print;

import android.graphics.Bitmap;

import com.velsafen.sdk.print.VelsafenPrinter.VelsafenPrinterInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Slip of an approved card transaction: part 1 is the merchant's copy with the signature, part 2
 * the cardholder's copy.
 */
public class TransactionReceiptCardSuccess extends TransactionReceipt {

    public String terminalId;
    public String referenceNumber;
    public String orderInfo;
    public String authCode;
    public String cardNumber;
    public String cardName;
    public String cardType;
    public String tvr;
    public String tsi;
    public String tc;
    public String aid;
    public String appLabel;
    public String appPreferedName;
    public String tranxType;
    public Bitmap signature;

    @Override
    public byte[] getPrintData_part1(VelsafenPrinterInfo printerInfo) {
        return getPrintData(printerInfo, true);
    }

    @Override
    public byte[] getPrintData_part2(VelsafenPrinterInfo printerInfo) {
        return getPrintData(printerInfo, false);
    }

    private byte[] getPrintData(VelsafenPrinterInfo printerInfo, boolean merchantCopy) {
        getCommands(printerInfo);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(printStart());
            if (bankLogo != null)
                baos.write(printImage(bankLogo));
            baos.write(printCenterAlignedMediumValue(merchantName, true));
            baos.write(printCenterAlignedSmallValue(address1, false));
            baos.write(printCenterAlignedSmallValue(address2, false));
            baos.write(printCenterAlignedSmallValue(address3, false));
            baos.write(printDoubleHorizontalLine());
            baos.write(printDualColumnValue("MID", merchantId, false));
            baos.write(printDualColumnValue("TID", terminalId, false));
            if (transactionDate != null)
                baos.write(printDualColumnValue("DATE", formatDate(transactionDate), false));
            baos.write(printDualColumnValue("TRANS NO", transactionNumber, false));
            baos.write(printDualColumnValue("REF NO", referenceNumber, false));
            baos.write(printDualColumnValue("ORDER", orderInfo, false));
            baos.write(printSingleHorizontalLine());
            baos.write(printTransactionType(tranxType));
            baos.write(printLeftAlignedMediumValue(cardType));
            baos.write(printLeftAlignedMediumValue(cardNumber));
            baos.write(printLeftAlignedMediumValue(cardName));
            baos.write(printDualColumnValue("APPR CODE", authCode, false));
            baos.write(printDualColumnValue("APP", appPreferedName != null && appPreferedName.length() > 0 ? appPreferedName : appLabel, false));
            baos.write(printDualColumnValue("AID", aid, false));
            baos.write(printDualColumnValue("TVR", tvr, false));
            baos.write(printDualColumnValue("TSI", tsi, false));
            baos.write(printDualColumnValue("TC", tc, false));
            baos.write(printSingleHorizontalLine());
            baos.write(printDualColumnValue("AMOUNT", amount, true));
            baos.write(printDualColumnValue("TIPS", tips, false));
            baos.write(printDoubleHorizontalLine());
            if (!merchantCopy)
                baos.write(printCardholdersCopy());
            else if (signature != null)
                baos.write(printImage(signature));
            else
                baos.write(printSignatureBlock());
            if (merchantCopy)
                baos.write(printCenterAlignedSmallValue("SIGNATURE", false));
            baos.write(printEnd());
            return baos.toByteArray();
        } catch (IOException e) {
            return getErrorPrintData(printerInfo);
        }
    }
}
