/*
 * Pushes files downloaded from a server onto a Miura reader, one at a time. start registers this
 * controller with the device and launches GetReaderFiles. onReceiveServerData then receives a map
 * of file names to hex content. Each file is taken out of the map, split into chunks, selected
 * with an APDU and written chunk by chunk. Device replies arrive in onReceiveReaderData and are
 * routed by the status field, so each command goes out only after the previous reply. The callback
 * gets 1 on start, 3 when server data arrives, 4 when no files remain and 0 on failure.
 */
package com.velsafen.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
  Implementation of REMOTE TERMINAL UPDATE | UPDATE MAIN CONTROLLER |
  UPDATE CONFIGURATION FILES FOR MIURA
 */
class RTUControllerMiura implements BTReaderController {
    private String OSFileTest_1 = "M000-TESTOS";
    private String OSFileProd_1 = "M000-OS";
    private String OSFileTest_2 = "M000-TESTOSUPDATE";
    private String OSFileProd_2 = "M000-OSUPDATE";

    private String MPIFileTest_1 = "M000-TESTMPI";
    private String MPIFileProd_1 = "M000-MPI";


    /**
     * Files still to be written, keyed by name with hex-string content; getFile removes each entry
     * as it takes it, so the map empties as the run proceeds.
     */
    private HashMap<String, String> files;

    private byte[] currentFileContent;
    private String currentFileName;
    /**
     * Chunk size in bytes; offsets and chunk lengths are masked to 24 bits when sent.
     */
    private int maxBufferSize = 16384000;
    /**
     * Byte length of each chunk of the current file, filled by processLength and indexed by
     * currentRowIndex.
     */
    private int[] mLengths;


    /**
     * totalLengthIndex is the chunk count; currentRowIndex is the next chunk to write.
     */
    private int totalLengthIndex = 0;
    private int currentRowIndex = 0;

    private RemoteTUInterfaceListener callback;
    private Context context;
    private long offset;
    /**
     * Holds -1 until the first command, 2 while a select reply is pending and 3 while a write
     * reply is pending; replies in any other state are ignored.
     */
    private int status;
    private ReaderMiura miuraDevice;

    public RTUControllerMiura(Context context, ReaderMiura device, RemoteTUInterfaceListener callbackListener) {
        this.context = context;
        this.callback = callbackListener;
        this.miuraDevice = device;
        status = -1;
        offset = 0;
    }

    @Override
    public void onReceiveReaderData(byte[] data) {
        String result = new String();
        result = Helper.Bytes2HexString(data);
        switch (status) {
            case 2:
                processSelectedFile(result);
                break;
            case 3:
                processWriteResult(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void start() {
        miuraDevice.startController(this);
        callback.onReceiveStatus(1);

        GetReaderFiles getReaderFiles = new GetReaderFiles(context, this, getDataParams());
        getReaderFiles.execute(new String[0]);
    }

    @Override
    public void onReceiveServerData(HashMap<String, String> hmFiles) {
        callback.onReceiveStatus(3);
        this.files = hmFiles;
        processFileSelection();
    }

    private HashMap<String, String> getDataParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("reader_type", String.valueOf(RTConfigVersion.Reader_TYPE.miura.getValue()));
        params.put("file_purpose", String.valueOf(RTConfigVersion.file_purpose.getValue()));
        // A firmware request carries only reader type and purpose; file_name is added only for
        // config updates.
        if (RTConfigVersion.file_purpose == RTConfigVersion.File_Purpose_TYPE.Config_File_Update) {
            params.put("file_name", getFileNames());
        }
        return params;
    }

    private String getFileNames() {
        // Turns the key set's "[A, B]" text into "A;B" by stripping brackets and spaces and
        // turning commas into semicolons.
        String result = RTConfigVersion.RequestConfig.keySet().toString().replace("[", "").replace("]", "").replace(" ","").replace(",",";");
        return result;
    }

    private void processFileSelection() {
        if (getFile()) {
            reset();
            // The chunk table is built before selectFile, so it is ready when the select reply
            // triggers the first write.
            processLength(currentFileContent.length);
            selectFile();
        } else {
            clearData();
            // With no file left, the device is released, hard reset and given a connection timer
            // of 15000 ms after a config update, or 120000 ms otherwise.
            miuraDevice.stopController();
            miuraDevice.hardreset();
            if (RTConfigVersion.file_purpose == RTConfigVersion.File_Purpose_TYPE.Config_File_Update) {
                miuraDevice.startConnectionTimer(15000);
            } else {
                miuraDevice.startConnectionTimer(120000);
            }
            callback.onReceiveStatus(4);
        }
    }

    private void clearData() {
        currentFileContent = null;
        files.clear();
        System.gc();
    }

    private void reset() {
        totalLengthIndex = 0;
        currentRowIndex = 0;
        mLengths = null;
    }


    /*
    Write file into current working directory if it was selected successfully.
     */
    private void processSelectedFile(String result) {
        //get status word
        String sw = result.substring(6, 8);
        if (sw.equals("6F")) {
            processWriteFile();
        } else {
            clearData();
            callback.onReceiveStatus(0);
            miuraDevice.stopController();
        }
    }

    /*
    selecting file in CWD that is going to be downloaded in device
     */
    private void selectFile() {
        status = 2;
        String hex1 = APDU.convertStringToHex(currentFileName);
         // Lc is half the hex length, the byte count of the encoded name; for example, 14 hex
         // digits give 7.
         byte b = (byte) ((hex1.length()&0xFF)/2);
        String apdu = "00A40100" + Helper.Byte2HexString(b) + hex1;
        byte[] command = APDU.generateCommand(APDU.hexStringToByteArray(apdu));
        String hex3 = Helper.Bytes2HexString(command);

        miuraDevice.write(command);
    }


    /*
    Get Files from HashMap which downloaded from server and select file
     by file name & after selected we can download it.
     */
    private boolean getFile() {
        // HashMap iteration order is unspecified, so files go out in no fixed order.
        Iterator it = files.entrySet().iterator();
        if(!it.hasNext()) {
            return false;
        }
        Map.Entry pairs = (Map.Entry) it.next();
        currentFileName = (String) pairs.getKey();
        // Removing the entry both takes the content and shrinks the map, which is what ends the
        // loop in processFileSelection.
        currentFileContent = Helper.hexStringToByteArray(files.remove(currentFileName));
        return true;
    }


    private void processWriteResult(String result) {
        //get status word
        String sw = result.substring(6, 10);
        if(sw.equals("9000")) {
            // currentRowIndex is raised right after each write, so it equals totalLengthIndex when
            // the last chunk's reply arrives.
            if(currentRowIndex >= totalLengthIndex) {
                processFileSelection();
            } else {
                processWriteFile();
            }
        } else {
            clearData();
            callback.onReceiveStatus(0);
            miuraDevice.stopController();
        }

    }


    /*
    Split data for uploading to device into packets of at most maxBufferSize bytes
     */
    private void processLength(int length) {
        String lengthStr = "" + length;
        // For example, 20000000 bytes give one full chunk plus a remainder of 3616000, so the
        // table is [16384000, 3616000]; a zero length gives an empty table.
        totalLengthIndex = length / maxBufferSize;
        if(length % maxBufferSize != 0) totalLengthIndex++;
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


    private void processWriteFile() {
        status = 3;
        writeFiles(currentFileContent);
        // Raised only after writeFiles, because writeFiles reads currentRowIndex to pick its
        // chunk.
        currentRowIndex++;
    }

    /*
    Write the current packet of the file to the terminal: header command
    with offset and length, followed by the packet data
     */
    private void writeFiles(byte[] data) {
        // Chunk 1 starts at 16384000, which formats as "FA0000".
        int offset = currentRowIndex * maxBufferSize;

        String offsetData = String.format("%06x", offset & 0xFFFFFF).toUpperCase();

        // For example, a last chunk of 3616000 bytes gives "372D00".
        String lcHex = String.format("%06x", mLengths[currentRowIndex] & 0xFFFFFF).toUpperCase();

        String compOne = "";
        // There are three TLVs: DFA301 with a 3-byte offset, DFA302 with a 3-byte length and
        // DFA303 with the single byte FF, 19 bytes in all.
        compOne = "DFA30103" + offsetData + "DFA30203" + lcHex + "DFA30301FF"; //Part one

        // 0x15 is 21 bytes: tag E0, its length byte 0x13 and the 19 bytes of TLVs.
        String lc = "15E013";
        String byteString = "00D70000" + lc + compOne;
        byte[] commands = APDU.generateCommand(APDU.hexStringToByteArray(byteString));
        String hexString = Helper.Bytes2HexString(commands);

        miuraDevice.write(commands);

        // The chunk bytes are sent right after the header without waiting; the next reply goes to
        // processWriteResult.
        miuraDevice.write(data, offset, mLengths[currentRowIndex]);
    }

    @Override
    public void onReceiveError() {
        callback.onReceiveStatus(0);
    }

}
