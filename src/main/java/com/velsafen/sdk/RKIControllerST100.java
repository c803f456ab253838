/*
 * Reads three files from an ST100-family reader after a device-info query, uploads them with the
 * device info through RemoteRKIST100, then writes the returned files back and sends one final
 * command. Every reply comes through onReceiveReaderData, which dispatches on the int status that
 * the last command set. Each file is opened, read or written in one command, then sent A4 00
 * before the next, with fileCounter choosing the file. On BCR100 readers three write entries are
 * skipped. writeCommand records each command so a B001 reply can replay it.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

class RKIControllerST100 implements BTReaderController {

    private ReaderST100 st100Device;
    private Context context;
    private RemoteKeyInterfaceListener callback;
    private int fileCounter = 0;

    /**
     * Names read at fileCounter 0 to 2; saveFile puts their payloads in product, terminal and
     * temp.
     */
    private String productfile = "product.crt";
    private String terminalfile = "terminal.crt";
    private String tempfile = "temp.crt";

    private String product = "";
    private String terminal = "";
    private String temp = "";
    private String device_info = "";

    //for import
    private String eik4panfile = "e.ik4pan";
    private String eik4pinfile = "e.ik4pin";
    private String etmkfile = "e.tmk";
    private String etmksigfile = "e.tmk.sig";
    private String hsmcrtfile = "hsm.crt";
    private String iksn4panfile = "iksn4pan";
    private String iksn4pinfile = "iksn4pin";
    private String kcv4panfile = "kcv4pan";
    private String kcv4pinfile = "kcv4pin";

    /**
     * Hex contents from the server, taken in onReceiveServerData under keys equal to the matching
     * file names.
     */
    private String eik4pan = "";
    private String eik4pin = "";
    private String etmk = "";
    private String etmksig = "";
    private String hsmcrt = "";
    private String iksn4pan = "";
    private String iksn4pin = "";
    private String kcv4pan = "";
    private String kcv4pin = "";

    private String temporaryFile = "";

    /**
     * Set by every writeCommand, so a B001 reply to a write replays exactly what was last sent.
     */
    private String lastCommand = "";

    public RKIControllerST100(Context appContext, ReaderST100 device, RemoteKeyInterfaceListener cb) {
        context = appContext;
        // -1 sends the first reply after start to getDeviceInfo.
        status = -1;
        callback = cb;
        st100Device = device;
    }

    public void start() {
        st100Device.startController(this);
        st100Device.getDeviceInfo();
    }

    public void onReceiveReaderData(byte[] ReaderData) {
        String ResponseData = new String();
        ResponseData = Helper.Bytes2HexString(ReaderData);
        // A status value with no case here drops the reply.
        switch (status) {
            case -1:
                getDeviceInfo(ResponseData);
                break;
            case 1:
                processFileControlInformation(ResponseData);
                break;
            case 3:
                processWriteToDeviceResult(ResponseData);
                break;
            case 6:
                processFileControlInformation(ResponseData);
                break;
            case 7:
                processFinalMessage(ResponseData);
                break;
            case 8:
                processReadResult(ResponseData);
                break;
            case 9:
                processCloseResult(ResponseData);
                break;
            case 10:
                processCloseResult_Write(ResponseData);
                break;
        }
    }

    public void onReceiveError() {

    }

    public void onReceiveStatus(int s) {

    }

    private void processFinalMessage(String responseData) {
        st100Device.stopController();
        // In this protocol the status is hex chars 4 to 8 (bytes 2 and 3), and 0000 means success.
        String status = responseData.substring(4, 8);
        if (status.equals("0000")) {
            callback.onReceiveStatus(4);
        } else {
            callback.onReceiveStatus(0);
        }
    }

    private void processWriteToDeviceResult(String responseData) {
        String status = responseData.substring(4, 8);
        if (status.equals("0000")) {
            // Success goes to the close step with status 10, not straight to the next file.
            processClosingFile_Write();
        } else if (status.equals("B001")) {
            // Resend the last command
            writeCommand(lastCommand);
        } else {
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }

    /**
     * Close after a read: on 0000, selectFile picks the next name from the counter that saveFile
     * already advanced.
     */
    private void processCloseResult(String responseData) {

        String status = responseData.substring(4, 8);
        if (status.equals("0000")) {
            selectFile();
        } else {
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }

    private void processCloseResult_Write(String responseData) {

        String status = responseData.substring(4, 8);
        if (status.equals("0000")) {
            nextFile();
        } else {
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }

    /**
     * Also called from selectFileToWrite to skip entries, so skips recurse until a file or the
     * import is reached.
     */
    private void nextFile() {
        fileCounter++;
        selectFileToWrite();
    }

    private void processReadResult(String responseData) {
        // The field is set to 9 before a local variable of the same name shadows it;
        // processClosingFile sets 9 again.
        status = 9;
        String status = responseData.substring(4, 8);
        if (status.equals("0000")) {
            // The payload runs from hex char 8 to two chars before the end, dropping the two
            // header bytes, the status word and one trailing byte.
            saveFile(responseData.substring(8, responseData.length() - 2));
            processClosingFile();
        } else {
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }

    /**
     * Both close variants send A4 00. Only the status differs, which sends the reply to
     * processCloseResult_Write or processCloseResult.
     */
    private void processClosingFile_Write() {
        status = 10;
        writeCommand("A4" + "00");
    }

    private void processClosingFile() {
        status = 9;
        writeCommand("A4" + "00");
    }

    private void processReadingFile() {
        // Every read uses the same fixed parameters, whatever the file.
        status = 8;
        writeCommand("A2" + "0000" + "0800");
    }

    private void processWritingFile() {
        try {
            // Sleeps 200 ms on the calling thread. The whole file content then goes in one command
            // after A3 0000.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        status = 3;
        writeCommand("A3" + "0000" + temporaryFile);
    }

    /**
     * fileCounter picks the target field. A counter of 3 or more stores nothing but still goes up.
     */
    private void saveFile(String file) {
        if (fileCounter == 0) {
            product = file;
        } else if (fileCounter == 1) {
            terminal = file;
        } else if (fileCounter == 2) {
            temp = file;
        }
        fileCounter++;
    }

    private void getDeviceInfo(String responseData) {
        String status = responseData.substring(4, 8);
        if (status.equals("0000")) {
            callback.onReceiveStatus(1);
            // Device info is sliced like a read payload and sent with the files to the server.
            device_info = responseData.substring(8, responseData.length() - 2);
            selectFile();
        } else {
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }

    }

    private void selectFile() {
        String fileName = "";
        String command;
        String commandHex;
        status = 1;

        temporaryFile = "";

        if (fileCounter == 0) {
            fileName = APDU.convertStringToHex(productfile);
        } else if (fileCounter == 1) {
            fileName = APDU.convertStringToHex(terminalfile);
        } else if (fileCounter == 2) {
            fileName = APDU.convertStringToHex(tempfile);
        } else if (fileCounter == 3) {
            // All three reads are done. The counter resets so the write phase starts at 0, and the
            // upload begins.
            fileCounter = 0;
            sendFilesToServer();
            return;
        }

        // Reads open with A1 00 and writes with A1 01, each followed by the name as hex and a 00
        // byte.
        commandHex = fileName + "00";

        command = "A100" + commandHex;

        writeCommand(command);
    }

    private void selectFileToWrite() {
        String fileName = "";
        String command;
        String commandHex;

        status = 6;

        temporaryFile = "";

        if (fileCounter == 0) {
            fileName = APDU.convertStringToHex(eik4panfile);
            temporaryFile = eik4pan;
        } else if (fileCounter == 1) {
            // On BCR100, counters 1, 6 and 8 are skipped through nextFile, matching the shorter
            // list in checkFiles.
            if(st100Device.SERIES == ReaderST100.TYPE.BCR100) {
                nextFile();
                return;
            } else {
                fileName = APDU.convertStringToHex(eik4pinfile);
                temporaryFile = eik4pin;
            }
        } else if (fileCounter == 2) {
            fileName = APDU.convertStringToHex(etmkfile);
            temporaryFile = etmk;
        } else if (fileCounter == 3) {
            fileName = APDU.convertStringToHex(etmksigfile);
            temporaryFile = etmksig;
        } else if (fileCounter == 4) {
            fileName = APDU.convertStringToHex(hsmcrtfile);
            temporaryFile = hsmcrt;
        } else if (fileCounter == 5) {
            fileName = APDU.convertStringToHex(iksn4panfile);
            temporaryFile = iksn4pan;
        } else if (fileCounter == 6) {
            if(st100Device.SERIES == ReaderST100.TYPE.BCR100) {
                nextFile();
                return;
            } else {
                fileName = APDU.convertStringToHex(iksn4pinfile);
                temporaryFile = iksn4pin;
            }
        } else if (fileCounter == 7) {
            fileName = APDU.convertStringToHex(kcv4panfile);
            temporaryFile = kcv4pan;
        } else if (fileCounter == 8) {
            if(st100Device.SERIES == ReaderST100.TYPE.BCR100) {
                nextFile();
                return;
            } else {
                fileName = APDU.convertStringToHex(kcv4pinfile);
                temporaryFile = kcv4pin;
            }
        } else if (fileCounter == 9) {
            // The last write entry is done, so the counter resets and the final command is sent.
            fileCounter = 0;
            importKeys();
            return;
        }

        commandHex = fileName + "00";

        command = "A101" + commandHex;

        writeCommand(command);
    }

    private void importKeys() {
        String fileHex = "A5";
        status = 7;

        writeCommand(fileHex);
    }

    private void sendFilesToServer() {
        HashMap<String, String> files = new HashMap<>();
        files.put("product", product);
        files.put("terminal", terminal);
        files.put("temp", temp);
        files.put("device_info", device_info);

        callback.onReceiveStatus(2);
        RemoteRKIST100 st100 = new RemoteRKIST100(context, this, files);
        st100.execute();
    }

    private void processFileControlInformation(String responseData) {
        // Bytes 2 and 3 must be 0000; otherwise 0 is reported and the controller stops.
        String prefix = responseData.substring(4, 8);
        if (prefix.equals("0000")) {
            if (status == 1) {
                processReadingFile();

            } else if (status == 6) {
                processWritingFile();
            }
        } else {
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }

    private void writeCommand(String command) {
        // Recorded before framing, so a replay re-frames the same hex with generateSerialCommand.
        lastCommand = command;

        byte[] data = Helper.hexStringToByteArray(command);

        byte[] serialCommand = APDU.generateSerialCommand(data);

        String tlv_command = Helper.Bytes2HexString(serialCommand);

        st100Device.write(serialCommand);
    }

    public void onReceiveServerData(HashMap<String, String> files) {

        // Only non-empty values overwrite. Status 3 is reported before checkFiles decides between
        // writing and stopping with 0.
        if (!TextUtils.isEmpty(files.get("e.ik4pan"))) {
            eik4pan = files.get("e.ik4pan");
        }
        if (!TextUtils.isEmpty(files.get("e.ik4pin"))) {
            eik4pin = files.get("e.ik4pin");
        }
        if (!TextUtils.isEmpty(files.get("e.tmk"))) {
            etmk = files.get("e.tmk");
        }
        if (!TextUtils.isEmpty(files.get("e.tmk.sig"))) {
            etmksig = files.get("e.tmk.sig");
        }
        if (!TextUtils.isEmpty(files.get("hsm.crt"))) {
            hsmcrt = files.get("hsm.crt");
        }
        if (!TextUtils.isEmpty(files.get("iksn4pan"))) {
            iksn4pan = files.get("iksn4pan");
        }
        if (!TextUtils.isEmpty(files.get("iksn4pin"))) {
            iksn4pin = files.get("iksn4pin");
        }
        if (!TextUtils.isEmpty(files.get("kcv4pan"))) {
            kcv4pan = files.get("kcv4pan");
        }
        if (!TextUtils.isEmpty(files.get("kcv4pin"))) {
            kcv4pin = files.get("kcv4pin");
        }
        callback.onReceiveStatus(3);
        if(checkFiles()) {
            selectFileToWrite();
        } else {
            st100Device.stopController();
            callback.onReceiveStatus(0);
        }
    }

    private boolean checkFiles() {

        boolean isValid = true;

        // ST100 and MP200 need all nine contents; BCR100 needs only the six that selectFileToWrite
        // does not skip for it.
        switch (st100Device.SERIES) {
            case ST100:
            case MP200:
                if(TextUtils.isEmpty(eik4pan) || TextUtils.isEmpty(eik4pin) || TextUtils.isEmpty(etmk) || TextUtils.isEmpty(etmksig) || TextUtils.isEmpty(hsmcrt) || TextUtils.isEmpty(iksn4pan) || TextUtils.isEmpty(iksn4pin) || TextUtils.isEmpty(kcv4pan) || TextUtils.isEmpty(kcv4pin)) {
                    isValid = false;
                }
                break;

            case BCR100:
                if(TextUtils.isEmpty(eik4pan) || TextUtils.isEmpty(etmk) || TextUtils.isEmpty(etmksig) || TextUtils.isEmpty(hsmcrt) || TextUtils.isEmpty(iksn4pan) || TextUtils.isEmpty(kcv4pan)) {
                    isValid = false;
                }
                break;
        }
        return isValid;
    }

    /**
     * Local strings named status in the reply handlers shadow this field; processReadResult sets
     * the field before declaring its local.
     */
    private int status;

}
