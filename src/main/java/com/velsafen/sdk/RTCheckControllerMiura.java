/*
 * Checks a reader's firmware, OS and configuration versions against versions from a server and
 * reports through RemoteTCListener whether an update is needed. start registers this controller
 * with the device, records the device's firmware and OS pairs, and sends one configuration query.
 * The reply arrives in frames through onReceiveReaderData, is joined in dataTemp, and is parsed
 * into RTConfigVersion.ReaderConfig. The controller then detaches from the device and runs
 * GetReaderVersions with itself as listener; onReceiveServerData normalises the server map, and
 * processResults compares both maps and reports status 1 with the update details, 2 when nothing
 * is newer, or 0 on a failed reply or an error. All version maps are static fields of
 * RTConfigVersion shared with other code.
 */
package com.velsafen.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RTCheckControllerMiura implements BTReaderController {
    /**
     * Holds the payload hex of frames received so far for the current response; it is cleared
     * after each complete response is handled.
     */
    private String dataTemp = "";

    private enum STATUS {
        NONE, GETCONFIG
    }

    /**
     * These three fields are written only by processResults and are passed to the listener with
     * status 1.
     */
    private boolean CONFIG_AVAILABLE;
    private String OS_AVAILABLE;
    private String FIRMWARE_AVAILABLE;
    private RemoteTCListener.UPDATE_TYPE updateType;

    /**
     * Set to "1" when the reader reports an entry under the test OS name; it is sent to the server
     * and decides which key names parseData maps.
     */
    private String is_test = "0";

    /**
     * These names serve both as ReaderConfig keys and as the normalised ServerConfig keys, so
     * processResults can match them directly.
     */
    private String OSFileTest_1 = "M000-TESTOS";
    private String OSFileProd_1 = "M000-OS";

    private String OSFileTest_2 = "M000-TESTOSUPDATE";
    private String OSFileProd_2 = "M000-OSUPDATE";

    private String MPIFileTest_1 = "M000-TESTMPI";
    private String MPIFileProd_1 = "M000-MPI";

    private String ADDITIONAL_DATA = "additional_data";

    private Context context;
    private RemoteTCListener callback;
    private ReaderMiura miuraDevice;
    private STATUS status;

    public RTCheckControllerMiura(Context context, ReaderMiura miuraDevice, RemoteTCListener callback) {
        this.context = context;
        this.callback = callback;
        this.miuraDevice = miuraDevice;

        status = STATUS.NONE;
        // Replacing the shared maps discards versions left by any earlier check before this one
        // records new ones.
        RTConfigVersion.ReaderConfig = new HashMap<String, String>();
        RTConfigVersion.ServerConfig = new HashMap<String, String>();
    }

    /**
     * The controller is registered before processResetResult sends its command, so the reply is
     * delivered here.
     */
    public void start() {
        miuraDevice.startController(this);
        processResetResult();
    }

    public void getConfig() {
        status = STATUS.GETCONFIG;
        // Status is set before the write so the reply is routed to processGetConfigResult by
        // onReceiveReaderData.
        byte[] resetCmd = APDU.generateCommand(new byte[]{ (byte)0xD0, (byte)0x1, (byte)0x0, (byte)0x0 });
        miuraDevice.write(resetCmd);
    }

    private void processResetResult(){
        // Each version field is used as a name/version pair, element 0 being the key and element 1
        // the version.
        RTConfigVersion.ReaderConfig.put(miuraDevice.FIRMWARE_VERSION[0], miuraDevice.FIRMWARE_VERSION[1]);
        RTConfigVersion.ReaderConfig.put(miuraDevice.OS_VERSION[0], miuraDevice.OS_VERSION[1]);

        if (RTConfigVersion.ReaderConfig.containsKey(OSFileTest_1)) {
            is_test = "1";
        } else {
            is_test = "0";
        }

        getConfig();
    }

    /**
     * Cuts the hex reply into records that begin with the tag, parses each record as TLV, and
     * stores its DF0D name with its DF7F version in ReaderConfig.
     */
    private void parseData(String data, String separateTag)
    {
        int start = data.indexOf(separateTag);
        // Only even offsets start a byte in a hex string; a match at index 1 would span the second
        // half of one byte and the first half of the next.
        while (start >= 0 && start % 2 != 0)
            start = data.indexOf(separateTag, start + 1);
        // The final four hex characters are the status word that processGetConfigResult has
        // already checked, so they are left out of the records.
        data = data.substring(start, data.length() - 4);

        List<String> records = new ArrayList<String>();
        int pos = 0;
        // The walk ends at the first position that does not start with the tag, so only
        // consecutive records are collected.
        while (pos + separateTag.length() + 2 <= data.length() && data.startsWith(separateTag, pos)) {
            int lenPos = pos + separateTag.length();
            // The first length byte is the length itself unless it is above 0x80, in which case
            // its low part counts further length bytes: "82012C" gives lenBytes 3 and len 0x012C,
            // which is 300.
            int len = Integer.parseInt(data.substring(lenPos, lenPos + 2), 16);
            int lenBytes = 1;
            if (len > 0x80) {
                lenBytes += len - 0x80;
                len = Integer.parseInt(data.substring(lenPos + 2, lenPos + lenBytes * 2), 16);
            }
            // The end is clamped to the data length, so a truncated last record is kept with
            // whatever bytes it has.
            int end = Math.min(lenPos + lenBytes * 2 + len * 2, data.length());
            records.add(data.substring(pos, end));
            pos = end;
        }

        String[] splitData = records.toArray(new String[0]);

        for (int i = 0; i < splitData.length; i++) {
            try {
                String tlvDataStr = null;
                HashMap<String, String> TLVConfig = null;
                byte[] tlvData;

                String TAG = "splitData["+i+"]";

                // A record shorter than ten hex characters is joined to the next one, and i is
                // advanced past that one; when it is the last record, the index error is caught
                // below and it is skipped.
                if (splitData[i].length() < 10) {
                    tlvDataStr = splitData[i] + splitData[i + 1];
                    i++;
                } else {
                    tlvDataStr = splitData[i];
                }

                tlvData = Helper.hexStringToByteArray(tlvDataStr);

                TLVConfig = TLVParser.Parse(tlvData);

                // Both values hold ASCII text encoded as hex.
                String terminalName = TLVConfig.get("DF0D");
                terminalName = Helper.hexToAscii(terminalName);

                String terminalVer = TLVConfig.get("DF7F");
                terminalVer = Helper.hexToAscii(terminalVer);
                // These replacements normalise the version, for example "TEST-V1-2" becomes "1-2"
                // and then "1.2".
                terminalVer = terminalVer.replace("TEST-V", "");         // Test server
                terminalVer = terminalVer.replace("Miura-V", "");        // Miura server
                terminalVer = terminalVer.replace("-", ".");

                RTConfigVersion.ReaderConfig.put(terminalName, terminalVer);
            } catch (Exception e) {
                // A failure in one record only skips that record, and the loop goes on with the
                // next one.
                e.printStackTrace();
            }
        }

        String terminalReaderConfig = RTConfigVersion.ReaderConfig.toString();
    }

    private void processGetConfigResult(String data) {
        // A status word of 9000 marks a successful reply; any other value reports status 0.
        if (data.substring(data.length() - 4, data.length()).equals("9000")) {
            parseData(data, "ED");
            checkServerVersion();
        } else {
            callback.onReceiveTerminalStatus(0, RemoteTCListener.UPDATE_TYPE.NONE, "", "", false);
        }
    }

    private void checkServerVersion() {
        // The controller detaches from the reader before the server request starts.
        miuraDevice.stopController();

        //set request params
        HashMap<String, String> dataParams = getDataParams();

        new GetReaderVersions(this.context, this, dataParams).execute();
    }

    private HashMap<String, String> getDataParams() {
        HashMap<String, String> dataParams = new HashMap<String, String>();
        dataParams.put("reader_type", String.valueOf(RTConfigVersion.Reader_TYPE.miura.getValue()));
        dataParams.put("is_test", is_test);

        return dataParams;
    }

    @Override
    public void onReceiveReaderData(byte[] data) {
        // identifyResponse returns the full payload only when the final frame arrives, and an
        // empty string for partial or ignored frames.
        String dataResult = new String();

        dataResult = Helper.Bytes2HexString(data);
        dataResult = identifyResponse(dataResult);

        if (dataResult.isEmpty())
            return;

        switch (status) {
            case GETCONFIG:
                processGetConfigResult(dataResult);
                break;
            default:
                break;
        }

        // The buffer is cleared only after a complete response has been handled, so partial frames
        // keep accumulating.
        dataTemp = "";
    }

    /**
     * The first two bytes give the frame type; type 0101 frames are buffered, a 0100 frame
     * completes and returns the payload, and every other frame returns an empty string.
     */
    private String identifyResponse(String dataResult)
    {
        String res = "";

        String type = dataResult.substring(0,4);

        if(type.equals("0140")) {

        } else if (dataResult.equals("010002900093")) {

        } else if (type.equals("0101")) {
            if(!dataTemp.isEmpty()) {
                // Three header bytes and one trailing byte are stripped, so "010103AABBCC7F" gives
                // "AABBCC".
                dataTemp = dataTemp + dataResult.substring(6,dataResult.length()-2);
            } else {
                dataTemp = dataResult.substring(6,dataResult.length()-2);
            }

        } else if (type.equals("0100")) {
            // A 0100 frame is appended like the others, and then the whole buffer is returned.
            if(!dataTemp.isEmpty()) {
                dataTemp = dataTemp + dataResult.substring(6,dataResult.length()-2);
            } else {
                dataTemp = dataResult.substring(6,dataResult.length()-2);
            }

            res = dataTemp;

        } else {

        }

        return res;
    }

    @Override
    public void onReceiveServerData(HashMap<String, String> ServerConfig) {
        RTConfigVersion.ServerConfig = parseData(ServerConfig);
        String ServerConfigStr = RTConfigVersion.ServerConfig.toString();

        processResults();
    }

    /**
     * Copies the server map, drops keys containing additional_data, and renames keys that contain
     * a file name to the bare name so they match the reader keys.
     */
    private HashMap<String, String> parseData(HashMap<String, String> ServerConfig) {
        // The loop reads the original map and changes only the copy, so removing entries during
        // iteration causes no concurrent modification.
        HashMap<String, String> data = new HashMap(ServerConfig);

        for (Map.Entry<String, String> entry : ServerConfig.entrySet()) {
            String key = entry.getKey();
            if (key.contains(ADDITIONAL_DATA)) {
                data.remove(key);
            } else {
                if (is_test.equals("1")) {
                    // The trailing dash keeps update keys apart, because "M000-TESTOSUPDATE"
                    // contains "M000-TESTOS" but not "M000-TESTOS-".
                    if (key.contains(OSFileTest_1 + "-")) {
                        data.put(OSFileTest_1, ServerConfig.get(key));
                        data.remove(key);
                    } else if (key.contains(OSFileTest_2)) {
                        data.put(OSFileTest_2, ServerConfig.get(key));
                        data.remove(key);
                    }else if (key.contains(MPIFileTest_1)) {
                        // In test mode the MPI version is stored under the production MPI name.
                        data.put(MPIFileProd_1, ServerConfig.get(key));
                        data.remove(key);
                    }
                } else {
                    if (key.contains(OSFileProd_1 + "-")) {
                        data.put(OSFileProd_1, ServerConfig.get(key));
                        data.remove(key);
                    } else if (key.contains(OSFileProd_2)) {
                        data.put(OSFileProd_2, ServerConfig.get(key));
                        data.remove(key);
                    } else if (key.contains(MPIFileProd_1)) {
                        data.put(MPIFileProd_1, ServerConfig.get(key));
                        data.remove(key);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Float.parseFloat also accepts forms such as "1e3" and "NaN", so these count as numeric.
     */
    private boolean isNumeric(String str) {
        try {
            float d = Float.parseFloat(str);
        } catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Compares part by part as integers, with missing parts read as 0: "1.10" is above "1.9", and
     * "1.2" equals "1.2.0".
     */
    private int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }

    /**
     * Dotted integer versions are compared numerically, other numeric forms as floats, and
     * anything else is requested whenever the text differs, so "1.9" against "1.10" is requested.
     */
    private boolean isRequest(String readerVer, String severVer) {

        if (readerVer.matches("\\d+(\\.\\d+)*") && severVer.matches("\\d+(\\.\\d+)*"))
            return compareVersions(readerVer, severVer) < 0;

        if (isNumeric(readerVer) && isNumeric(severVer))
            return Float.parseFloat(readerVer) < Float.parseFloat(severVer);

        return !readerVer.equals(severVer);
    }

    private void processResults() {
        // RequestConfig is rebuilt on each run and ends up holding the server version for every
        // key that needs an update.
        RTConfigVersion.RequestConfig = new HashMap<String, String>();

        HashMap ReaderConfig = RTConfigVersion.ReaderConfig;
        HashMap ServerConfig = RTConfigVersion.ServerConfig;

        // Only keys present in both maps are compared, so versions known only to the server are
        // ignored.
        for (Object key : ReaderConfig.keySet()) {
            String readerVer = (String) ReaderConfig.get(key);

            if (ServerConfig.containsKey(key)) {
                String severVer = (String) ServerConfig.get(key);

                if (isRequest(readerVer, severVer)) { //server ver > reader ver --> update
                    RTConfigVersion.RequestConfig.put((String) key, severVer);

                    // OS keys set OS_AVAILABLE, MPI keys set FIRMWARE_AVAILABLE, OS update keys
                    // set neither, and any other key marks a configuration update.
                    if (key.equals(OSFileTest_1) || key.equals(OSFileProd_1))
                        OS_AVAILABLE = severVer;
                    else if (key.equals(MPIFileTest_1) || key.equals(MPIFileProd_1))
                        FIRMWARE_AVAILABLE = severVer;
                    else if (key.equals(OSFileTest_2) || key.equals(OSFileProd_2))
                        ;   // don't need to do anything
                    else
                        CONFIG_AVAILABLE = true;
                }
            }
        }

        String RequestVer = RTConfigVersion.RequestConfig.toString();
        // Status 1 carries the update details, and status 2 means no version on the server is
        // newer.
        if (!RTConfigVersion.RequestConfig.isEmpty()) {
            setUpdateType();
            setFilePurpose();
            callback.onReceiveTerminalStatus(1, updateType, OS_AVAILABLE, FIRMWARE_AVAILABLE, CONFIG_AVAILABLE);
        } else {
            callback.onReceiveTerminalStatus(2, RemoteTCListener.UPDATE_TYPE.NONE, "", "", false);
        }
    }

    private void setUpdateType() {

        // Prioritise OS > MPI > CFG
        HashMap RequestConfig = RTConfigVersion.RequestConfig;

        // The order of the checks gives priority to OS over OS update, then MPI, then
        // configuration.
        if (RequestConfig.containsKey(OSFileTest_1) || RequestConfig.containsKey(OSFileProd_1))
            updateType = RemoteTCListener.UPDATE_TYPE.OS;
        else if (RequestConfig.containsKey(OSFileTest_2) || RequestConfig.containsKey(OSFileProd_2))
            updateType = RemoteTCListener.UPDATE_TYPE.OS;
        else if (RequestConfig.containsKey(MPIFileTest_1) || RequestConfig.containsKey(MPIFileProd_1))
            updateType = RemoteTCListener.UPDATE_TYPE.FIRMWARE;
        else
            updateType = RemoteTCListener.UPDATE_TYPE.CONFIG;
    }

    /**
     * Maps the chosen update type to the shared file purpose; any other type falls back to a
     * configuration file update.
     */
    private void setFilePurpose() {
        switch (updateType) {
            case OS:
                RTConfigVersion.file_purpose = RTConfigVersion.File_Purpose_TYPE.OS_Update;
                break;
            case FIRMWARE:
                RTConfigVersion.file_purpose = RTConfigVersion.File_Purpose_TYPE.Firmware_Update;
                break;
            case CONFIG:
                RTConfigVersion.file_purpose = RTConfigVersion.File_Purpose_TYPE.Config_File_Update;
                break;
            default:
                RTConfigVersion.file_purpose = RTConfigVersion.File_Purpose_TYPE.Config_File_Update;
                break;
        }
    }

    /**
     * A reader error reports status 0 with no update details.
     */
    @Override
    public void onReceiveError() {
        callback.onReceiveTerminalStatus(0, RemoteTCListener.UPDATE_TYPE.NONE, "", "", false);
    }
}
