/*
 * Reads four files from a Miura reader, hands their hex contents to RemoteRKIMiura, then writes
 * the seven files it gets back to the reader and sends one final command. Every reply arrives
 * through onReceiveReaderData, which dispatches on the int status that the last command set. The
 * read and write phases use the same row plan: mLengths, totalLengthIndex, currentRowIndex and
 * currentOffset split a file into chunks, and tempFile holds the hex being read or written.
 * fileCounter picks the file in each phase and goes back to 0 between phases. Listeners get 1
 * after the first good reply, 2 before the upload, 3 when the server data arrives, 4 on final
 * success and 0 on any failure.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

class RKIControllerMiura implements BTReaderController {

    private ReaderMiura miuraDevice;
    private Context context;
    private RemoteKeyInterfaceListener callback;
    private int fileCounter = 0;
    /**
     * iKsn, prodSign, terminal and tempKeyLoad are the names read from the reader, at fileCounter
     * 0 to 3; saveFile puts their hex contents into the matching ...File fields.
     */
    private String iKsn = "suggested-iksn.txt";
    private String prodSign = "prod-sign.crt";
    private String terminal = "terminal.crt";
    private String tempKeyLoad = "temp-keyload.crt";
    private String suggestedIksnFile = "";
    private String prodSignFile = "";
    private String terminalFile = "";
    private String tempKeyLoadFile = "";
    /**
     * hsm through pinInitial are the seven names written back, at fileCounter 0 to 6;
     * onReceiveServerData fills their hex contents in the matching ...File fields.
     */
    private String hsm = "HSM.crt";
    private String transport = "kbpk-0001.rsa";
    private String signature = "kbpk-0001.rsa.sig";
    private String sredEncrypt = "dukpt-sred-0001.tr31";
    private String sredInitial = "dukpt-sred-iksn-0001.txt";
    private String pinEncrypt = "dukpt-pin-0001.tr31";
    private String pinInitial = "dukpt-pin-iksn-0001.txt";

    private String hsmFile = "";
    private String transportFile = "";
    private String signatureFile = "";
    private String sredEncryptFile = "";
    private String sredInitialFile = "";
    private String pinEncryptFile = "";
    private String pinInitialFile = "";

    /**
     * Hex buffer shared by both phases: reads append to it and writes take chunks out of it.
     * selectFile, selectFileToWrite and reset clear it.
     */
    private String tempFile = "";

    public RKIControllerMiura(Context appContext, ReaderMiura device, RemoteKeyInterfaceListener cb) {
        context = appContext;
        // -1 sends the first reply after start to getFileControlInformation; every later command
        // sets status before it writes, so its reply finds the right handler.
        status = -1;
        callback = cb;
        miuraDevice = device;
    }

    public void start() {
        miuraDevice.startController(this);
        miuraDevice.initP2PE();
    }

    public void onReceiveReaderData(byte[] ReaderData) {
        String ResponseData = new String();
        ResponseData = Helper.Bytes2HexString(ReaderData);
        // A status value with no case here drops the reply without any action.
        switch (status) {
            case -1:
                getFileControlInformation(ResponseData);
                break;
            case 1:
                processFileControlInformation(ResponseData);
                break;
            case 3:
                processWriteToDevice(ResponseData);
                break;
            case 5:
                processWaitFile(ResponseData);
                break;
            case 6:
                processFileControlInformation(ResponseData);
                break;
            case 7:
                processFinalMessage(ResponseData);
                break;
        }
    }

    public void onReceiveError() {

    }

    public void onReceiveStatus(int s) {

    }

    private void processFinalMessage(String responseData) {
        miuraDevice.stopController();
        // Hex chars 6 to 10 are bytes 3 and 4 of the reply; only 9000 reports 4 and anything else
        // reports 0, with the controller already stopped in both cases.
        String status = responseData.substring(6, 10);
        if (status.equals("9000")) {
            callback.onReceiveStatus(4);
        } else {
            callback.onReceiveStatus(0);
        }
    }

    private void processWriteToDevice(String responseData) {
        // totalLengthIndex is the last row's index, so once currentRowIndex has passed it this is
        // the reply to the final chunk and the next file is selected.
        if (currentRowIndex > totalLengthIndex) {
            reset();
            fileCounter++;
            selectFileToWrite();
        } else {
            processWritingFile();
        }
    }

    private void processWaitFile(String responseData) {
        if (currentRowIndex > totalLengthIndex) {
            // Takes three bytes (six hex chars) off each end of the reply before appending.
            // saveFile also advances fileCounter, and selectFile uses the new value to pick the
            // next name.
            String response = responseData.substring(6, responseData.length() - 6);
            tempFile += response;
            saveFile(tempFile);
            reset();
            selectFile();
        } else {
            processFileData(responseData);
        }
    }

    private void processFileData(String responseData) {
        String response = responseData.substring(6, responseData.length() - 6);
        tempFile += response;
        processGettingFile();
    }

    private void processGettingFile() {
        status = 5;
        // P1 is row/2 and P2 the running offset modulo 256, so each 252+4 pair covers 256 bytes.
        // With start offset 0 and rows 252,4,252,4,88, P1/P2 run 00/00, 00/FC, 01/00, 01/FC,
        // 02/00. Le is the row's length.
        String p1 = String.format("%02x", (currentRowIndex / 2) & 0xff).toUpperCase(Locale.US);
        String p2 = String.format("%02x", (currentOffset) & 0xff).toUpperCase(Locale.US);
        String lengthLE = String.format("%02x", (mLengths[currentRowIndex]) & 0xff).toUpperCase(Locale.US);

        currentOffset = (currentOffset + mLengths[currentRowIndex]) % 256;
        currentRowIndex++;

        getFiles(p1, p2, lengthLE);
    }

    private void processWritingFile() {
        status = 3;
        // Same P1/P2 addressing as reads, but Lc carries the row length and the data follows it.
        String p1 = String.format("%02x", (currentRowIndex / 2) & 0xff).toUpperCase();
        String p2 = String.format("%02x", (currentOffset) & 0xff).toUpperCase();
        String lengthLC = String.format("%02x", (mLengths[currentRowIndex]) & 0xff).toUpperCase();
        // The slice runs from the sum of the earlier rows to that sum plus this row, doubled for
        // hex. With rows 247,9,44, row 2 covers bytes 256 to 300, which are hex chars 512 to 600.
        int start = 0;
        for (int i = 0; i < currentRowIndex; i++) {
            start += mLengths[i];
        }

        int end = 0;
        for (int i = 0; i <= currentRowIndex; i++) {
            end += mLengths[i];
        }

        String data = tempFile.substring(start * 2, end * 2);
        currentOffset = (currentOffset + mLengths[currentRowIndex]) % 256;
        currentRowIndex++;

        writeFiles(p1, p2, lengthLC, data);
    }

    /**
     * Clears the buffer and row cursor; callers change fileCounter themselves.
     */
    private void reset() {
        tempFile = "";
        totalLengthIndex = 0;
        currentRowIndex = 0;
        currentOffset = 0;
    }

    /**
     * fileCounter picks the target field. A counter of 4 or more stores nothing but still goes up.
     */
    private void saveFile(String file) {
        if (fileCounter == 0) {
            suggestedIksnFile = file;
        } else if (fileCounter == 1) {
            prodSignFile = file;
        } else if (fileCounter == 2) {
            terminalFile = file;
        } else if (fileCounter == 3) {
            tempKeyLoadFile = file;
        }
        fileCounter++;
    }

    /**
     * Handles the first reply after start. On 9000 the read phase begins with fileCounter 0;
     * otherwise the run ends with 0.
     */
    private void getFileControlInformation(String responseData) {
        String status = responseData.substring(6, 10);
        if (status.equals("9000")) {
            callback.onReceiveStatus(1);
            selectFile();
        } else {
            callback.onReceiveStatus(0);
            miuraDevice.stopController();
        }

    }

    private void selectFile() {
        String fileName = "";
        byte[] command;
        // 00 A4 00 00 is the ISO 7816 SELECT header. It is followed by Lc, which is half the hex
        // name's length (its byte count), and then the name.
        String commandHex = "00A40000";
        status = 1;

        tempFile = "";

        if (fileCounter == 0) {
            fileName = APDU.convertStringToHex(iKsn);
        } else if (fileCounter == 1) {
            fileName = APDU.convertStringToHex(prodSign);
        } else if (fileCounter == 2) {
            fileName = APDU.convertStringToHex(terminal);
        } else if (fileCounter == 3) {
            fileName = APDU.convertStringToHex(tempKeyLoad);
        } else if (fileCounter == 4) {
            // Count 4 means all four reads are saved. Resetting to 0 here lets the write phase
            // start at its first file after the upload.
            fileCounter = 0;
            sendFilesToServer();
            return;
        }
        commandHex = commandHex + Helper.Byte2HexString((byte) (((fileName.length()) & 0xFF) / 2));

        commandHex = commandHex + fileName;

        command = APDU.generateCommand(APDU.hexStringToByteArray(commandHex));

        String tlv_command = Helper.Bytes2HexString(command);

        miuraDevice.write(command);
    }

    private void selectFileToWrite() {
        String fileName = "";
        byte[] command;
        String commandHex = "00A40000";
        // Status 6 makes processFileControlInformation take its write branch. tempFile is loaded
        // with the server's content for the chosen name, so the row plan is sized from it.
        status = 6;

        tempFile = "";

        if (fileCounter == 0) {
            fileName = APDU.convertStringToHex(hsm);
            tempFile = hsmFile;
        } else if (fileCounter == 1) {
            fileName = APDU.convertStringToHex(transport);
            tempFile = transportFile;
        } else if (fileCounter == 2) {
            fileName = APDU.convertStringToHex(signature);
            tempFile = signatureFile;

        } else if (fileCounter == 3) {
            fileName = APDU.convertStringToHex(sredEncrypt);
            tempFile = sredEncryptFile;
        } else if (fileCounter == 4) {
            fileName = APDU.convertStringToHex(sredInitial);
            tempFile = sredInitialFile;

        } else if (fileCounter == 5) {
            fileName = APDU.convertStringToHex(pinEncrypt);
            tempFile = pinEncryptFile;

        } else if (fileCounter == 6) {
            fileName = APDU.convertStringToHex(pinInitial);
            tempFile = pinInitialFile;

        } else if (fileCounter == 7) {
            // All seven files are written, so the counter resets and the final command is sent.
            fileCounter = 0;
            importKeys();
            return;
        }
        commandHex = commandHex + Helper.Byte2HexString((byte) (((fileName.length()) & 0xFF) / 2));

        commandHex = commandHex + fileName;

        command = APDU.generateCommand(APDU.hexStringToByteArray(commandHex));

        String tlv_command = Helper.Bytes2HexString(command);

        miuraDevice.write(command);
    }

    private void importKeys() {
        String fileHex = "EEE20000";
        // Status 7 sends the reply to processFinalMessage. The calling thread sleeps one second
        // before the write.
        status = 7;

        byte[] command = APDU.generateCommand(APDU.hexStringToByteArray(fileHex));
        String tlv_command = Helper.Bytes2HexString(command);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        miuraDevice.write(command);
    }

    /**
     * Sends the four read contents to RemoteRKIMiura, which answers through onReceiveServerData;
     * status 2 is reported before the request starts.
     */
    private void sendFilesToServer() {
        HashMap<String, String> files = new HashMap<>();
        files.put("suggestedIKsn", suggestedIksnFile);
        files.put("prodSign", prodSignFile);
        files.put("terminal", terminalFile);
        files.put("tempKeyLoad", tempKeyLoadFile);
        callback.onReceiveStatus(2);
        RemoteRKIMiura miura = new RemoteRKIMiura(context, this, files);
        miura.execute();
    }

    private void processFileControlInformation(String responseData) {
        // Only a reply whose byte 3 is 6F is acted on; any other reply sends no further command.
        String prefix = responseData.substring(6, 8);
        if (prefix.equals("6F")) {
            String response;
            if (status == 1) {
                HashMap<String, String> map = new HashMap<>();
                // Read phase: tag 80 gives the file size, parsed as hex, and tag 83 the start
                // offset, parsed as decimal. The reply is trimmed the same way as in
                // processWaitFile before TLV parsing.
                response = responseData.substring(6, responseData.length() - 6);
                byte[] data = Helper2.Hex2Bytes(response);
                try {
                    map = TLVParser.Parse(data);
                    String output = map.toString();


                } catch (Exception e) {
                    e.printStackTrace();
                }

                int fileLength = Integer.parseInt(map.get("80"), 16);

                int currentFileOffset = Integer.parseInt(map.get("83"));

                processLength(fileLength);

                currentOffset = currentFileOffset;

                processGettingFile();
            } else if (status == 6) {
                // Write phase: the size in bytes is the hex content's length over two.
                processLength_Writing(tempFile.length() / 2);
                processWritingFile();
            }
        }
    }

    /**
     * Row plan shared by both phases. mLengths holds each row's byte count, totalLengthIndex the
     * last row's index, currentRowIndex the next row to send and currentOffset the next P2.
     */
    private int[] mLengths;
    private int totalLengthIndex = 0;
    private int currentRowIndex = 0;
    private int currentOffset = 0;

    // Splits the file length into alternating chunks of 247 and 9 bytes for writing
    private void processLength_Writing(int length) {
        // For 300 bytes there are two 256-byte blocks, so 4 slots. The rows come out as 247, 9 and
        // 44, and the loop breaks with slot 3 still 0, so totalLengthIndex goes from 4 to 3 and
        // then to the last index, 2.
        int maxCommandLength = 247;
        int maxDataLength = 9;
        int temporaryLength = 0;
        if (length % 256 != 0) {
            temporaryLength = ((length / 256) + 1);
        } else {
            temporaryLength = (length / 256);
        }
        totalLengthIndex = temporaryLength * 2;
        int actualLenghts[] = new int[totalLengthIndex];

        for (int i = 0; i < totalLengthIndex; i++) {
            if (i % 2 == 0) {
                if (length < maxCommandLength) {
                    actualLenghts[i] = length;
                    break;
                }
                length = length - maxCommandLength;
                actualLenghts[i] = maxCommandLength;
            } else {
                if (length < maxDataLength) {
                    actualLenghts[i] = length;
                    break;
                }
                length = length - maxDataLength;
                actualLenghts[i] = maxDataLength;
            }
        }
        // A zero trailing slot is dropped, then one more is taken off so the field holds the last
        // index rather than a count.
        if (actualLenghts[totalLengthIndex - 1] == 0) {
            totalLengthIndex -= 1;
        }
        totalLengthIndex -= 1;
        currentRowIndex = 0;
        mLengths = actualLenghts;
    }

    // Splits the file length into alternating chunks of 252 and 4 bytes for reading
    private void processLength(int length) {
        // For 600 bytes there are three blocks, so 6 slots. The rows are 252, 4, 252, 4 and 88,
        // slot 5 stays 0, and totalLengthIndex ends at 4.
        int maxCommandLength = 252;
        int maxDataLength = 4;
        int temporaryLength = 0;
        if (length % 256 != 0) {
            temporaryLength = ((length / 256) + 1);
        } else {
            temporaryLength = (length / 256);
        }
        totalLengthIndex = temporaryLength * 2;
        int actualLenghts[] = new int[totalLengthIndex];

        for (int i = 0; i < totalLengthIndex; i++) {
            if (i % 2 == 0) {
                if (length < maxCommandLength) {
                    actualLenghts[i] = length;
                    break;
                }
                length = length - maxCommandLength;
                actualLenghts[i] = maxCommandLength;
            } else {
                if (length < maxDataLength) {
                    actualLenghts[i] = length;
                    break;
                }
                length = length - maxDataLength;
                actualLenghts[i] = maxDataLength;
            }
        }
        if (actualLenghts[totalLengthIndex - 1] == 0) {
            totalLengthIndex -= 1;
        }
        totalLengthIndex -= 1;
        currentRowIndex = 0;
        mLengths = actualLenghts;
    }

    public void onReceiveServerData(HashMap<String, String> files) {
        // Only non-empty values overwrite, so a missing key keeps the field's earlier value.
        // Status 3 is reported before checkFiles decides between writing and stopping with 0.
        if (!TextUtils.isEmpty(files.get("kbpk0001_hex"))) {
            transportFile = files.get("kbpk0001_hex");
        }
        if (!TextUtils.isEmpty(files.get("kbpk0001Sig_hex"))) {
            signatureFile = files.get("kbpk0001Sig_hex");
        }
        if (!TextUtils.isEmpty(files.get("hsm_hex"))) {
            hsmFile = files.get("hsm_hex");
        }
        if (!TextUtils.isEmpty(files.get("dukptSred0001Iksn_hex"))) {
            sredInitialFile = files.get("dukptSred0001Iksn_hex");
        }
        if (!TextUtils.isEmpty(files.get("dukptSred0001_hex"))) {
            sredEncryptFile = files.get("dukptSred0001_hex");
        }
        if (!TextUtils.isEmpty(files.get("dukptPin0001Iksn_hex"))) {
            pinInitialFile = files.get("dukptPin0001Iksn_hex");
        }
        if (!TextUtils.isEmpty(files.get("dukptPin0001_hex"))) {
            pinEncryptFile = files.get("dukptPin0001_hex");
        }
        callback.onReceiveStatus(3);
        if(checkFiles()) {
            selectFileToWrite();
        } else {
            miuraDevice.stopController();
            callback.onReceiveStatus(0);
        }
    }

    private boolean checkFiles() {
        boolean isValid = true;
        // Valid only when all seven write contents are non-empty.
        if(TextUtils.isEmpty(hsmFile) || TextUtils.isEmpty(transportFile) || TextUtils.isEmpty(signatureFile) || TextUtils.isEmpty(sredEncryptFile) || TextUtils.isEmpty(sredInitialFile) || TextUtils.isEmpty(pinEncryptFile) || TextUtils.isEmpty(pinInitialFile)) {
            isValid = false;
        }
        return isValid;
    }

    private void writeFiles(String p1, String p2, String lengthLC, String data) {
        // 00 D6 is the ISO 7816 UPDATE BINARY header; processWritingFile supplies P1, P2, Lc and
        // the data as hex.
        String commandHex = "00D6";
        byte[] command;
        commandHex = commandHex + p1 + p2 + lengthLC + data;

        command = APDU.generateCommand(APDU.hexStringToByteArray(commandHex));

        String tlv_command = Helper.Bytes2HexString(command);

        miuraDevice.write(command);
    }

    private void getFiles(String p1, String p2, String lengthLE) {
        // 00 B0 is the ISO 7816 READ BINARY header, followed by P1, P2 and Le from
        // processGettingFile.
        String commandHex = "00B0";
        byte[] command;
        commandHex = commandHex + p1 + p2 + lengthLE;

        command = APDU.generateCommand(APDU.hexStringToByteArray(commandHex));

        String tlv_command = Helper.Bytes2HexString(command);

        miuraDevice.write(command);
    }

    /**
     * Local strings named status in processFinalMessage and getFileControlInformation shadow this
     * field and leave it unchanged.
     */
    private int status;

}
