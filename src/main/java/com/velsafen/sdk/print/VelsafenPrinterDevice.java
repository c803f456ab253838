package com.velsafen.sdk.print;

import com.velsafen.sdk.print.VelsafenPrinter.VelsafenPrinterDeviceStatus;
import com.velsafen.sdk.print.VelsafenPrinter.VelsafenPrinterInfo;

public interface VelsafenPrinterDevice {
    public VelsafenPrinterInfo getPrinterInfo();
    public VelsafenPrinterDeviceStatus getDeviceStatus();

    /**
     * The listener passed here is the VelsafenPrinter, which serves its prepared chunks by step.
     */
    public void startPrintingWithListener(VelsafenPrinterListener printerReader);
}
