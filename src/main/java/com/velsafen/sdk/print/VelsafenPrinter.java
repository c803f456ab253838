/*
 * Holds one registered device and feeds it a receipt as two chunks. print builds part 1 and part 2
 * for the device's printer info, then hands itself to the device as the listener. The device pulls
 * the chunks back by step through getPrintData.
 */
package com.velsafen.sdk.print;

import java.util.ArrayList;

/**
 * Simple interface to handle printing to various receipt printers.
 */
public class VelsafenPrinter implements VelsafenPrinterListener {

    public enum VelsafenPrinterState {
        UNKNOWN,
        READY,
        FINISHED
    }

    public enum VelsafenPrinterCommandFormat {
        FORMAT_M361
    }

    public enum VelsafenReceiptType {
        UNKNOWN,
        CARD_SUCCESS,
        CASH_SUCCESS,
        VOID_SUCCESS,
        REFUND_SUCCESS,
    }

    public enum VelsafenPrinterDeviceStatus {
        OFFLINE,
        ONLINE
    }

    private VelsafenPrinterDevice _printer;
    /**
     * Rebuilt on each print and null until the first one, so a call to getPrintData before then
     * throws.
     */
    private ArrayList<byte[]> chunks;

    public static class VelsafenPrinterInfo {
        public VelsafenPrinterCommandFormat printerFormat;
        public int printerDotWidth; // dot/pixel width of the printable area

        public VelsafenPrinterInfo(VelsafenPrinterCommandFormat printerFormat, int printerDotWidth) {
            this.printerFormat = printerFormat;
            this.printerDotWidth = printerDotWidth;
        }
    }

    public void registerPrinter(VelsafenPrinterDevice printer) {
        _printer = printer;
    }

    public void unregisterPrinter() {
        _printer = null;
    }

    /**
     * Does nothing when no device is registered. A chunk can be null if the receipt's builder
     * failed.
     */
    public void print(TransactionReceipt receipt) {
        if (_printer != null) {
            chunks = new ArrayList<>();
            chunks.add(receipt.getPrintData_part1(_printer.getPrinterInfo()));
            chunks.add(receipt.getPrintData_part2(_printer.getPrinterInfo()));
            _printer.startPrintingWithListener(VelsafenPrinter.this);
        }
    }

    @Override
    public byte[] getPrintData(int step) {
        // Step 0 returns part 1 and step 1 returns part 2; any other step throws
        // IndexOutOfBoundsException.
        return chunks.get(step);
    }

    @Override
    public void setPrintStatus(boolean success) {
    }

}
