/*
 * Builds receipt print jobs as raw printer command bytes, one byte array per job or block.
 * getCommands picks the command set for the printer's format and stores it, with the printer info,
 * in _commands and _printerInfo. printStart, printEnd and every block method read those two fields
 * without checking them, so getCommands (or getErrorPrintData, which calls it) must run first. A
 * job is the concatenation of printStart, block outputs such as separator lines, images and text
 * rows, and printEnd. Widths come from printerDotWidth divided by a per-font divisor. Unless
 * overridden, getPrintData_part1 and getPrintData_part2 both return the fixed error receipt.
 */
package com.velsafen.sdk.print;

import android.graphics.Bitmap;
import android.util.Log;

import com.velsafen.sdk.print.VelsafenPrinter.VelsafenPrinterInfo;
import com.velsafen.sdk.print.VelsafenPrinter.VelsafenPrinterState;
import com.velsafen.sdk.print.VelsafenPrinter.VelsafenReceiptType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public abstract class TransactionReceipt {

    /**
     * Pattern used by formatDate: abbreviated month, two-digit day, four-digit year and 24-hour
     * time.
     */
    private static final String DATE_FORMAT = "MMM dd, yyyy HH:mm";

    private VelsafenReceiptType _receiptType;

    public VelsafenPrinterState printerState;

    public Bitmap bankLogo;

    public String address1;
    public String address2;
    public String address3;
    public String merchantName;
    public String merchantId;

    public Date transactionDate;
    public String amount;
    public String tips;
    public String transactionNumber;

    /**
     * Set by getCommands; printStart, printEnd and the block methods throw NullPointerException if
     * it is still null.
     */
    protected VelsafenPrinterCommands _commands;
    /**
     * Set together with _commands; its printerDotWidth sizes separators, dual-column rows and
     * images.
     */
    protected VelsafenPrinterInfo _printerInfo;

    /**
     * VelsafenPrinter.print sends part 1 as step 0 and part 2 as step 1, so without overrides the
     * error receipt prints twice.
     */
    public byte[] getPrintData_part1(VelsafenPrinterInfo printerInfo) {
        return getErrorPrintData(printerInfo);
    }

    public byte[] getPrintData_part2(VelsafenPrinterInfo printerInfo) {
        return getErrorPrintData(printerInfo);
    }

    /**
     * Builds a complete job, from init and power-on through power-off, that can be sent on its
     * own. It calls getCommands, so it also sets _commands and _printerInfo as a side effect. Any
     * exception, including a NullPointerException from a null command set, is logged and turns
     * into a null return.
     */
    public byte[] getErrorPrintData(VelsafenPrinterInfo printerInfo) {
        VelsafenPrinterCommands commands = getCommands(printerInfo);
        // Separators are printed in the 8x12 font, so width/8 characters fill one line: 384 dots
        // gives k = 48, and integer division drops any remainder.
        int k = printerInfo.printerDotWidth / 8;

        String separator = "";
        for (int i = 0; i < k; i++)
            separator += "-";

        String separator2 = "";
        for (int i = 0; i < k; i++)
            separator2 += "=";

        try {
            // Header
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commands.getCMD_INIT());
            baos.write(commands.getCMD_POWER_ON());
            baos.write(commands.getCMD_CHAR_SPACING_0());
            baos.write(commands.getCMD_NEW_LINE());

            // Text
            baos.write(commands.getCMD_FONT_SIZE_0());
            baos.write(commands.getCMD_ALIGN_LEFT());
            baos.write(commands.getCMD_EMPHASIZE_OFF());
            baos.write(commands.getCMD_FONT_8X12());
            baos.write(separator2.getBytes());
            baos.write(commands.getCMD_NEW_LINE());
            // The heading switches to FONT_SIZE_1, centered and emphasized; size, alignment and
            // emphasis are set back before the closing line.
            baos.write(commands.getCMD_FONT_SIZE_1());
            baos.write(commands.getCMD_ALIGN_CENTER());
            baos.write(commands.getCMD_EMPHASIZE_ON());
            baos.write(commands.getCMD_ALIGN_CENTER());
            baos.write("ERROR".getBytes());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_FONT_SIZE_0());
            baos.write(commands.getCMD_ALIGN_LEFT());
            baos.write(commands.getCMD_EMPHASIZE_OFF());
            baos.write(separator2.getBytes());
            baos.write(commands.getCMD_NEW_LINE());
            // Twelve line feeds advance the paper past the text before power-off.
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());
            baos.write(commands.getCMD_NEW_LINE());

            // Footer
            baos.write(commands.getCMD_POWER_OFF());
            byte[] printData = baos.toByteArray();

            return printData;
        } catch (Exception ex) {
            Log.e("WisepadPrint", "Error: " + ex.toString());
            ex.printStackTrace();

            return null;
        }
    }

    /**
     * Maps the format to its shared command set and caches both in the instance fields. A format
     * added to the enum without a case here would leave commands null, and every later write would
     * throw.
     */
    public VelsafenPrinterCommands getCommands(VelsafenPrinterInfo printerInfo) {
        VelsafenPrinterCommands commands = null;

        switch (printerInfo.printerFormat) {
        case FORMAT_M361:
            commands = VelsafenPrinterCommands.getM361Format();
            break;
        }

        _printerInfo = printerInfo;
        _commands = commands;

        return commands;
    }

    /**
     * Scales to exactly the printer's dot width while keeping the aspect ratio: a 200x100 bitmap
     * on a 384-dot printer gives aspect 2.0 and a 384x192 result. Narrower images are enlarged as
     * well as wider ones shrunk. Passing false turns off bilinear filtering.
     */
    public Bitmap scaleBitmapToFit(Bitmap bitmap, VelsafenPrinterInfo printerInfo) {
        int newWidth = printerInfo.printerDotWidth;
        double aspect = (double)bitmap.getWidth() / (double)bitmap.getHeight();
        double newHeight = (double)newWidth / aspect;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, (int)Math.round(newHeight), false);

        return scaledBitmap;
    }

    /**
     * Creates a new SimpleDateFormat on each call, so no non-thread-safe instance is shared.
     * Locale.ENGLISH keeps the month abbreviations the same whatever the device locale is.
     */
    public String formatDate(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        return sdf.format(d);
    }

    /**
     * Keeps the first four and last four characters and replaces the rest with X:
     * "1234567890123456" becomes "1234XXXXXXXX3456". An 8-character input comes back unchanged.
     * Shorter input makes Arrays.fill throw IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static String maskCardNumber(String cardNumber) {
        char[] mask = cardNumber.toCharArray();
        Arrays.fill(mask, 4, cardNumber.length() - 4, 'X');
        String maskedCardNumber = new String(mask);
        return maskedCardNumber;
    }

    /**
     * Opens a job and must come before the blocks. Unlike getErrorPrintData, it does not reset
     * character spacing.
     */
    public byte[] printStart() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Header
        baos.write(_commands.getCMD_INIT());
        baos.write(_commands.getCMD_POWER_ON());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Closes a job begun by printStart: twelve line feeds, then power-off.
     */
    public byte[] printEnd() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Footer
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_POWER_OFF());

        return baos.toByteArray();
    }

    /* BLOCKS */

    public byte[] printSingleHorizontalLine() throws IOException {
        // Uses the same width rule as getErrorPrintData: printerDotWidth / 8 dashes in the 8x12
        // font.
        int k = _printerInfo.printerDotWidth / 8;
        String separator = "";
        for (int i = 0; i < k; i++)
            separator += "-";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Each block sets its own size, spacing, font and emphasis, because printer modes persist
        // from whichever block ran before.
        baos.write(_commands.getCMD_FONT_SIZE_0());
        baos.write(_commands.getCMD_CHAR_SPACING_0());
        baos.write(_commands.getCMD_FONT_8X12());
        baos.write(_commands.getCMD_EMPHASIZE_OFF());
        baos.write(separator.getBytes());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Double-line counterpart of printSingleHorizontalLine, printing '=' instead of '-'.
     */
    public byte[] printDoubleHorizontalLine() throws IOException {
        int k = _printerInfo.printerDotWidth / 8;
        String separator = "";
        for (int i = 0; i < k; i++)
            separator += "=";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(_commands.getCMD_FONT_SIZE_0());
        baos.write(_commands.getCMD_CHAR_SPACING_0());
        baos.write(_commands.getCMD_FONT_8X12());
        baos.write(_commands.getCMD_EMPHASIZE_OFF());
        baos.write(separator.getBytes());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Centers the image, scales it to the full dot width and converts it with imageCommand; three
     * line feeds follow. Centering stays on for the next block unless that block sets its own
     * alignment.
     */
    public byte[] printImage(Bitmap image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(_commands.getCMD_ALIGN_CENTER());

        image = scaleBitmapToFit(image, _printerInfo);
        byte[] logoCommand = _commands.imageCommand(image);
        baos.write(logoCommand, 0, logoCommand.length);
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Returns an empty array for a null or empty value, so optional fields can be passed without a
     * check. Prints in the 5x12 font.
     */
    public byte[] printLeftAlignedSmallValue(String value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (value != null && value.length() > 0) {
            baos.write(_commands.getCMD_ALIGN_LEFT());
            baos.write(_commands.getCMD_FONT_SIZE_0());
            baos.write(_commands.getCMD_EMPHASIZE_OFF());
            baos.write(_commands.getCMD_FONT_5X12());
            // getBytes uses the platform default charset, so a character outside ASCII may become
            // several bytes.
            baos.write(value.getBytes());
            baos.write(_commands.getCMD_NEW_LINE());
        }

        return baos.toByteArray();
    }

    public byte[] printLeftAlignedMediumValue(String value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (value != null && value.length() > 0) {
            baos.write(_commands.getCMD_ALIGN_LEFT());
            baos.write(_commands.getCMD_FONT_SIZE_0());
            baos.write(_commands.getCMD_EMPHASIZE_OFF());
            baos.write(_commands.getCMD_FONT_10X18());
            baos.write(value.getBytes());
            baos.write(_commands.getCMD_NEW_LINE());
        }

        return baos.toByteArray();
    }

    /**
     * Emphasis is first reset along with the font, then set from the emphasize flag.
     */
    public byte[] printCenterAlignedMediumValue(String value, boolean emphasize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (value != null && value.length() > 0) {
            baos.write(_commands.getCMD_FONT_SIZE_0());
            baos.write(_commands.getCMD_EMPHASIZE_OFF());
            baos.write(_commands.getCMD_FONT_10X18());
            baos.write(_commands.getCMD_ALIGN_CENTER());

            if (emphasize) {
                baos.write(_commands.getCMD_EMPHASIZE_ON());
            } else {
                baos.write(_commands.getCMD_EMPHASIZE_OFF());
            }

            baos.write(value.getBytes());
            baos.write(_commands.getCMD_NEW_LINE());
        }

        return baos.toByteArray();
    }

    /**
     * Same as printCenterAlignedMediumValue, but in the 5x12 font.
     */
    public byte[] printCenterAlignedSmallValue(String value, boolean emphasize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (value != null && value.length() > 0) {
            baos.write(_commands.getCMD_FONT_SIZE_0());
            baos.write(_commands.getCMD_EMPHASIZE_OFF());
            baos.write(_commands.getCMD_FONT_5X12());
            baos.write(_commands.getCMD_ALIGN_CENTER());

            if (emphasize) {
                baos.write(_commands.getCMD_EMPHASIZE_ON());
            } else {
                baos.write(_commands.getCMD_EMPHASIZE_OFF());
            }

            baos.write(value.getBytes());
            baos.write(_commands.getCMD_NEW_LINE());
        }

        return baos.toByteArray();
    }

    /**
     * Right-aligned 10x18 line; a null or empty value prints nothing.
     */
    public byte[] printRightAlignedMediumValue(String value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (value != null && value.length() > 0) {
            baos.write(_commands.getCMD_ALIGN_RIGHT());
            baos.write(_commands.getCMD_FONT_SIZE_0());
            baos.write(_commands.getCMD_EMPHASIZE_OFF());
            baos.write(_commands.getCMD_FONT_10X18());
            baos.write(value.getBytes());
            baos.write(_commands.getCMD_NEW_LINE());
        }

        return baos.toByteArray();
    }

    /**
     * Prints title at the left and value at the right of one line by padding spaces between them.
     * Nothing is emitted when either argument is null or empty.
     */
    public byte[] printDualColumnValue(String title, String value, boolean allBigMode) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (title == null || title.length() == 0 || value == null || value.length() == 0)
            return baos.toByteArray();

        // Column counts: on a 384-dot printer, maxLengthSmall is 34 and maxLengthBig is 38.
        int maxLengthSmall = _printerInfo.printerDotWidth / 11;
        int maxLengthBig = _printerInfo.printerDotWidth / 10;
        String line;

        // allBigMode turns emphasis on and pads to maxLengthSmall; otherwise emphasis is off and
        // the line pads to maxLengthBig. With "Amount" and "10.00" on 384 dots, that is 23 or 27
        // spaces. When title plus value already reach the limit, no padding is added and the two
        // are joined with no space.
        if (allBigMode) {
            baos.write(_commands.getCMD_EMPHASIZE_ON());
            line = title;

            for (int i = 0; i < maxLengthSmall - title.length() - value.length(); i++)
                line += " ";

            line += value;
        } else {
            baos.write(_commands.getCMD_EMPHASIZE_OFF());
            line = title;

            for (int i = 0; i < maxLengthBig - title.length() - value.length(); i++)
                line += " ";
            line += value;
        }

        baos.write(_commands.getCMD_ALIGN_LEFT());
        baos.write(_commands.getCMD_FONT_SIZE_0());
        baos.write(_commands.getCMD_FONT_10X18());
        baos.write(_commands.getCMD_FONT_10X18());
        baos.write(line.getBytes());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Upper-cases with the device default locale, then prints centered and emphasized, followed by
     * a blank line. A null type throws NullPointerException, and emphasis and centering stay on
     * afterwards.
     */
    public byte[] printTransactionType(String transactionType) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(_commands.getCMD_FONT_SIZE_0());
        baos.write(_commands.getCMD_FONT_10X18());
        baos.write(_commands.getCMD_ALIGN_CENTER());
        baos.write(_commands.getCMD_EMPHASIZE_ON());
        baos.write(transactionType.toUpperCase().getBytes());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Prints a fixed, centered, emphasized label and leaves emphasis on for the next block.
     */
    public byte[] printCardholdersCopy() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(_commands.getCMD_FONT_SIZE_0());
        baos.write(_commands.getCMD_FONT_10X18());
        baos.write(_commands.getCMD_ALIGN_CENTER());
        baos.write(_commands.getCMD_EMPHASIZE_ON());
        baos.write("CARDHOLDER'S COPY".getBytes());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

    /**
     * Ten line feeds leave a stretch of blank paper.
     */
    public byte[] printSignatureBlock() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());
        baos.write(_commands.getCMD_NEW_LINE());

        return baos.toByteArray();
    }

}
