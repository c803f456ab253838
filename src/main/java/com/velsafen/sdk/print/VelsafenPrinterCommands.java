/*
 * Supplies the raw byte sequences for one printer command format through getters, and converts
 * bitmaps to printer image bytes. The constructor picks the byte table for its format and copies
 * its references into the CMD_ fields. getM361Format returns one instance created when the class
 * loads, so every receipt using that format shares it. FORMAT_M361 is the only format with a
 * table.
 */
package com.velsafen.sdk.print;

import android.graphics.Bitmap;

import com.bbpos.wisepad.WisePadController;
import com.velsafen.sdk.print.VelsafenPrinter.VelsafenPrinterCommandFormat;

public class VelsafenPrinterCommands {

    /**
     * Created once when the class loads; TransactionReceipt.getCommands receives this same object
     * for every receipt.
     */
    private static VelsafenPrinterCommands _FORMAT_M361 = new VelsafenPrinterCommands(VelsafenPrinterCommandFormat.FORMAT_M361);

    public static VelsafenPrinterCommands getM361Format() {
        return _FORMAT_M361;
    }

    private VelsafenPrinterCommandFormat _commandFormat = null;

    /**
     * Fills the CMD_ fields from the table for format. The switch has no default case, so a format
     * without a case leaves every field null.
     */
    public VelsafenPrinterCommands(VelsafenPrinterCommandFormat format) {
        _commandFormat = format;

        switch (_commandFormat) {
            case FORMAT_M361: setupM361();
        }
    }

    /**
     * Passes the bitmap to WisePadController.getImageCommand with a fixed second argument of 150.
     * TransactionReceipt passes an image already scaled to the printer's dot width.
     */
    public byte[] imageCommand(Bitmap image) {
        return WisePadController.getImageCommand(image, 150);
    }

    /* Printer M361 commands */

    private static class CommandsM361 {
        /**
         * Static arrays shared by every user of the M361 command set. The CMD_ fields and getters
         * hand out these same arrays, so writing into one changes every later print.
         */
        private static byte[] INIT = { 0x1B, 0x40 };
        private static byte[] POWER_ON = { 0x1B, 0x3D, 0x01 };
        private static byte[] POWER_OFF = { 0x1B, 0x3D, 0x02 };
        private static byte[] NEW_LINE = { 0x0A };
        private static byte[] ALIGN_LEFT = { 0x1B, 0x61, 0x00 };
        private static byte[] ALIGN_CENTER = { 0x1B, 0x61, 0x01 };
        private static byte[] ALIGN_RIGHT = { 0x1B, 0x61, 0x02 };
        private static byte[] EMPHASIZE_ON = { 0x1B, 0x45, 0x01 };
        private static byte[] EMPHASIZE_OFF = { 0x1B, 0x45, 0x00 };
        private static byte[] FONT_5X8 = { 0x1B, 0x4D, 0x00 };
        private static byte[] FONT_5X12 = { 0x1B, 0x4D, 0x01 };
        private static byte[] FONT_8X12 = { 0x1B, 0x4D, 0x02 };
        private static byte[] FONT_10X18 = { 0x1B, 0x4D, 0x03 };
        private static byte[] FONT_SIZE_0 = { 0x1D, 0x21, 0x00 };
        private static byte[] FONT_SIZE_1 = { 0x1D, 0x21, 0x11 };
        private static byte[] CHAR_SPACING_0 = { 0x1B, 0x20, 0x00 };
        private static byte[] CHAR_SPACING_1 = { 0x1B, 0x20, 0x01 };
        private static byte[] KANJI_FONT_24X24 = { 0x1C, 0x28, 0x41, 0x02, 0x00, 0x30, 0x00 };
        private static byte[] KANJI_FONT_16X16 = { 0x1C, 0x28, 0x41, 0x02, 0x00, 0x30, 0x01 };
    }

    /**
     * Copies references, not contents: each CMD_ field points at the matching CommandsM361 array.
     */
    private void setupM361() {
        CMD_INIT = CommandsM361.INIT;
        CMD_POWER_ON = CommandsM361.POWER_ON;
        CMD_POWER_OFF = CommandsM361.POWER_OFF;
        CMD_NEW_LINE = CommandsM361.NEW_LINE;
        CMD_ALIGN_LEFT = CommandsM361.ALIGN_LEFT;
        CMD_ALIGN_CENTER = CommandsM361.ALIGN_CENTER;
        CMD_ALIGN_RIGHT = CommandsM361.ALIGN_RIGHT;
        CMD_EMPHASIZE_ON = CommandsM361.EMPHASIZE_ON;
        CMD_EMPHASIZE_OFF = CommandsM361.EMPHASIZE_OFF;
        CMD_FONT_5X8 = CommandsM361.FONT_5X8;
        CMD_FONT_5X12 = CommandsM361.FONT_5X12;
        CMD_FONT_8X12 = CommandsM361.FONT_8X12;
        CMD_FONT_10X18 = CommandsM361.FONT_10X18;
        CMD_FONT_SIZE_0 = CommandsM361.FONT_SIZE_0;
        CMD_FONT_SIZE_1 = CommandsM361.FONT_SIZE_1;
        CMD_CHAR_SPACING_0 = CommandsM361.CHAR_SPACING_0;
        CMD_CHAR_SPACING_1 = CommandsM361.CHAR_SPACING_1;
        CMD_KANJI_FONT_24X24 = CommandsM361.KANJI_FONT_24X24;
        CMD_KANJI_FONT_16X16 = CommandsM361.KANJI_FONT_16X16;
    }

    /* Commands */

    private byte[] CMD_INIT;
    /**
     * Null until a setup method runs; setupM361, called from the constructor, is the only one.
     */
    private byte[] CMD_POWER_ON;
    private byte[] CMD_POWER_OFF;
    private byte[] CMD_NEW_LINE;
    private byte[] CMD_ALIGN_LEFT;
    private byte[] CMD_ALIGN_CENTER;
    private byte[] CMD_ALIGN_RIGHT;
    private byte[] CMD_EMPHASIZE_ON;
    private byte[] CMD_EMPHASIZE_OFF;
    private byte[] CMD_FONT_5X8;
    private byte[] CMD_FONT_5X12;
    private byte[] CMD_FONT_8X12;
    private byte[] CMD_FONT_10X18;
    private byte[] CMD_FONT_SIZE_0;
    private byte[] CMD_FONT_SIZE_1;
    private byte[] CMD_CHAR_SPACING_0;
    private byte[] CMD_CHAR_SPACING_1;
    private byte[] CMD_KANJI_FONT_24X24;
    private byte[] CMD_KANJI_FONT_16X16;

    /**
     * The getters return the stored arrays directly, with no copy, so callers must treat them as
     * read-only.
     */
    public byte[] getCMD_INIT() {
        return CMD_INIT;
    }

    public byte[] getCMD_POWER_ON() {
        return CMD_POWER_ON;
    }

    public byte[] getCMD_POWER_OFF() {
        return CMD_POWER_OFF;
    }

    public byte[] getCMD_NEW_LINE() {
        return CMD_NEW_LINE;
    }

    public byte[] getCMD_ALIGN_LEFT() {
        return CMD_ALIGN_LEFT;
    }

    public byte[] getCMD_ALIGN_CENTER() {
        return CMD_ALIGN_CENTER;
    }

    public byte[] getCMD_ALIGN_RIGHT() {
        return CMD_ALIGN_RIGHT;
    }

    public byte[] getCMD_EMPHASIZE_ON() {
        return CMD_EMPHASIZE_ON;
    }

    public byte[] getCMD_EMPHASIZE_OFF() {
        return CMD_EMPHASIZE_OFF;
    }

    public byte[] getCMD_FONT_5X8() {
        return CMD_FONT_5X8;
    }

    public byte[] getCMD_FONT_5X12() {
        return CMD_FONT_5X12;
    }

    public byte[] getCMD_FONT_8X12() {
        return CMD_FONT_8X12;
    }

    public byte[] getCMD_FONT_10X18() {
        return CMD_FONT_10X18;
    }

    public byte[] getCMD_FONT_SIZE_0() {
        return CMD_FONT_SIZE_0;
    }

    public byte[] getCMD_FONT_SIZE_1() {
        return CMD_FONT_SIZE_1;
    }

    public byte[] getCMD_CHAR_SPACING_0() {
        return CMD_CHAR_SPACING_0;
    }

    public byte[] getCMD_CHAR_SPACING_1() {
        return CMD_CHAR_SPACING_1;
    }

    public byte[] getCMD_KANJI_FONT_24X24() {
        return CMD_KANJI_FONT_24X24;
    }

    public byte[] getCMD_KANJI_FONT_16X16() {
        return CMD_KANJI_FONT_16X16;
    }

}
