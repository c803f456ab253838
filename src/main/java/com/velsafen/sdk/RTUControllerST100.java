/*
 * Pushes firmware or configuration files downloaded from a server onto an ST100 reader, one file
 * per processWriteFile call. start registers with the device and launches GetReaderFiles.
 * onReceiveServerData checks transaction_response_code and hands over the map of names to hex
 * content. For a firmware update the hex text is cut into chunks sent as numbered F8 frames. For a
 * config update the file name picks a CONFIG_FILE type, and the whole content goes out in one E9
 * frame. Each reply with code "0000" sends the next chunk or moves to the next file; any other
 * code ends the run with status 0.
 */
package com.velsafen.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/*
  Implementation of REMOTE TERMINAL UPDATE | UPDATE MAIN CONTROLLER |
  UPDATE CONFIGURATION FILES FOR ST100
 */
class RTUControllerST100 implements BTReaderController {
    /**
     * Counted in hex characters: 131060 characters are 65530 bytes, which updateDeviceFile sends
     * as length "FFFA", inside its 16-bit field.
     */
    private int maxBufferSize = 131060;
    private String TAG = "RTUControllerST100";

    private HashMap<String, String> files;
    private int[] mLengths;
    private int totalLengthIndex = 0;
    private int currentRowIndex = 0;
    private Context context;
    private RemoteTUInterfaceListener callback;
    private ReaderST100 st100Device;
    /**
     * Holds -1 until the first write, then 3; replies are processed only in state 3.
     */
    private int status;
    private ReaderST100.CONFIG_FILE configFileType;
    /**
     * Holds the hex text, not decoded bytes, so chunk lengths and offsets here count characters.
     */
    private String currentFileContent;

    public RTUControllerST100(Context context, ReaderST100 device, RemoteTUInterfaceListener callbackListener) {
        this.context = context;
        this.callback = callbackListener;
        this.st100Device = device;
        status = -1;
    }

    @Override
    public void start() {
        st100Device.startController(this);
        callback.onReceiveStatus(1);

        GetReaderFiles getReaderFiles = new GetReaderFiles(context, this, getDataParams());
        getReaderFiles.execute(new String[0]);
    }

    private HashMap<String, String> getDataParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("reader_type", String.valueOf(RTConfigVersion.Reader_TYPE.ST100.getValue()));
        params.put("file_purpose", String.valueOf(RTConfigVersion.file_purpose.getValue()));
        if (RTConfigVersion.file_purpose == RTConfigVersion.File_Purpose_TYPE.Config_File_Update) {
            params.put("file_name", getFileNames());
        }
        return params;
    }

    private String getFileNames() {
        String result = RTConfigVersion.RequestConfig.keySet().toString().replace("[", "").replace("]", "").replace(" ", "").replace(",", ";");
        return result;
    }

    @Override
    public void onReceiveServerData(HashMap<String, String> hmFiles) {
        // When the code key is present and "0", it stays in the map and getFile later takes it
        // like any other entry.
        if (!hmFiles.containsKey("transaction_response_code") || hmFiles.get("transaction_response_code").equalsIgnoreCase("0")) {
            callback.onReceiveStatus(3);
            this.files = hmFiles;
            processWriteFile();
        } else {
            clearData();
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }


    /*
    Take the next downloaded file and write it to the device;
    finish when no files are left.
     */
    private void processWriteFile() {
        // With no file left the run ends: data is cleared, the device released and status 4
        // reported.
        if (getFile()) {
            writeFile();
        } else {
            clearData();
            st100Device.stopController();
            callback.onReceiveStatus(4);
        }
    }

    private ReaderST100.CONFIG_FILE setConfigFileType(String fileName) {
        ReaderST100.CONFIG_FILE configFileType = null;
        // Names match the enum text case-insensitively; an unmatched name gives null, so writeFile
        // skips that file.
        if (fileName.equalsIgnoreCase(ReaderST100.CONFIG_FILE.TERMINAL.toString())) {
            configFileType = ReaderST100.CONFIG_FILE.TERMINAL;
        } else if (fileName.equalsIgnoreCase(ReaderST100.CONFIG_FILE.PROCESSING.toString())) {
            configFileType = ReaderST100.CONFIG_FILE.PROCESSING;
        } else if (fileName.equalsIgnoreCase(ReaderST100.CONFIG_FILE.CAKeys.toString())) {
            configFileType = ReaderST100.CONFIG_FILE.CAKeys;
        }
        return configFileType;
    }


    private boolean getFile() {
        Iterator it = files.entrySet().iterator();
        if (!it.hasNext()) {
            return false;
        }
        Map.Entry pairs = (Map.Entry) it.next();
        currentFileContent = files.remove((String) pairs.getKey());
        // A config file needs only its type. Firmware needs the chunk table built here; a config
        // run never calls processLength, so both indices stay 0.
        if (RTConfigVersion.file_purpose == RTConfigVersion.File_Purpose_TYPE.Config_File_Update) {
            configFileType = setConfigFileType((String) pairs.getKey());
        } else {
            reset();
            processLength(currentFileContent.length());
        }
        return true;
    }

    private void reset() {
        totalLengthIndex = 0;
        currentRowIndex = 0;
        mLengths = null;
    }


    /*
    Split data for uploading to device into packets of at most maxBufferSize characters
     */
    private void processLength(int length) {
        // For example, 300000 characters give two full chunks plus 37880, so the table is [131060,
        // 131060, 37880].
        totalLengthIndex = length / maxBufferSize;
        if (length % maxBufferSize != 0) totalLengthIndex++;
        int count = length;
        int[] tempLength = new int[totalLengthIndex];
        int tIndex = 0;
        for (int i = 0; i < totalLengthIndex; i++) {
            int tempL;
            if (i == totalLengthIndex - 1) {
                tempL = count - tIndex;
            } else {
                tempL = maxBufferSize;
            }
            tempLength[i] = tempL;
            tIndex += tempL;
        }
        currentRowIndex = 0;
        mLengths = tempLength;
    }


    /*
    Write file to terminal: firmware is sent packet by packet,
    config files are sent whole
     */
    private void writeFile() {
        status = 3;
        if (RTConfigVersion.file_purpose == RTConfigVersion.File_Purpose_TYPE.Firmware_Update) {
            updateDeviceFile(getFWData(currentFileContent), getFWSequence());
            currentRowIndex++;
        } else {
            // A file with no recognised type is skipped at once, without waiting for a reply.
            if (configFileType != null && currentFileContent != null) {
                writeEmvConfig(configFileType, currentFileContent);
            } else {
                processWriteFile();
            }
        }
    }

    private String getFWData(String data) {
        String result = "";
        // For chunk 2 above this is 262120 + 37880 = 300000, equal to the text length, so the
        // substring is taken; a range past the end gives "".
        int lenTmp = currentRowIndex * maxBufferSize + mLengths[currentRowIndex];
        if (lenTmp <= data.length()) {
            result = data.substring(currentRowIndex * maxBufferSize, lenTmp);
        }
        return result;
    }


    private String getFWSequence() {
        //Frame Sequence Number:1Byte length
        int seqBy = 0x00;
        // A single chunk is sent as 00; with several, the chunks are numbered from 01 and the last
        // is FF, so three chunks go out as 01, 02, FF.
        if (totalLengthIndex > 1 && (currentRowIndex + 1) >= totalLengthIndex) {
            seqBy = 0xFF;
        } else if (totalLengthIndex > 1) {
            seqBy = currentRowIndex + 1;
        }
        return String.format("%02x", seqBy & 0x00FF).toUpperCase(Locale.US);
    }

    private void clearData() {
        currentFileContent = null;
        configFileType = null;
        if (files != null) {
            files.clear();
        }
        System.gc();
    }

    private void updateDeviceFile(String fileContent, String seq) {
        String expectedResp = "F8";
        int flength = fileContent.length() / 2;
        String fLen = String.format("%04x", flength & 0x0000FFFF).toUpperCase(Locale.US);

        // The frame is F8, the sequence byte, a two-byte byte count and the chunk's hex data.
        String cmdSTRING = expectedResp + seq + fLen + fileContent;
        st100Device.write(APDU.generateSerialCommand(
                Helper.hexStringToByteArray(cmdSTRING)));
    }

    private void writeEmvConfig(ReaderST100.CONFIG_FILE type, String content) {
        String expectedResp = "E9";
        // The ordinal is written as two decimal digits, then read as hex; for example, ordinal 2
        // becomes byte 02.
        String typeConfig = String.format("%02d", type.ordinal());
        String cmdSTRING = expectedResp + typeConfig + content;
        byte[] cmd = APDU.generateSerialCommand(Helper.hexStringToByteArray(cmdSTRING));
        String debug = Helper.Bytes2HexString(cmd);
        st100Device.write(cmd);
    }

    @Override
    public void onReceiveReaderData(byte[] data) {
        String result = new String();
        result = Helper.Bytes2HexString(data);
        if (status == 3) {
            processWriteResult(result);
        }
    }


    private void processWriteResult(String result) {
        // The success code is hex characters 4 to 7, the third and fourth bytes of the reply.
        String sw = result.substring(4, 8);
        if (sw.equals("0000")) {
            // In a config run both indices stay 0, so one "0000" moves straight to the next file.
            // In a firmware run, chunks keep going out until currentRowIndex reaches the chunk
            // count.
            if (currentRowIndex >= totalLengthIndex) {
                processWriteFile();
            } else {
                writeFile();
            }
        } else {
            clearData();
            callback.onReceiveStatus(0);
            st100Device.stopController();
        }
    }

    @Override
    public void onReceiveError() {
        callback.onReceiveStatus(0);
    }
}
