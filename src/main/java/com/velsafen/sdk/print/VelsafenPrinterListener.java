package com.velsafen.sdk.print;

public interface VelsafenPrinterListener {
    /**
     * step indexes the chunks prepared for the current print; VelsafenPrinter accepts 0 and 1.
     */
    public byte[] getPrintData(int step);
    public void setPrintStatus(boolean success);
}
