/*
 * Checks an ST100 reader's firmware and its three EMV configuration files against server versions
 * and reports through RemoteTCListener. start registers this controller, records the firmware
 * pair, and queries the TERMINAL, PROCESSING and CAKeys files one after another; each reply's hash
 * is stored as that file's version before the next query is sent. After the third reply the
 * controller detaches and runs GetReaderVersions; onReceiveServerData normalises the server map,
 * and processResults reports status 1, 2 or 0 as the Miura controller does, with the OS slot
 * always left empty.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class RTCheckControllerST100 implements BTReaderController {
    private static final String TAG = "RTCheckControllerST100";

    /**
     * Each GETCONFIG step marks which configuration query is awaiting its reply.
     */
    private enum STATUS
    {
        NONE, GETCONFIG1, GETCONFIG2, GETCONFIG3
    }

    private boolean CONFIG_AVAILABLE;
    private String FIRMWARE_AVAILABLE;
    private RemoteTCListener.UPDATE_TYPE updateType;
    private String device_info;

    private String is_test = "0";
    /**
     * These substrings are matched against server key names in parseData.
     */
    private String CFG_TERMINAL_ADDL = "TERMINAL_additional_data";
    private String CFG_PROCESSING_ADDL = "PROCESSING_additional_data";
    private String CFG_CA_ADDL = "CAKeys_additional_data";
    private String FW_UPDATE = "update";
    private String ADDITIONAL_DATA = "additional_data";

    private Context context;
    private RemoteTCListener callback;
    private ReaderST100 st100Device;
    private STATUS status;

    public RTCheckControllerST100(Context context, ReaderST100 st100Device, RemoteTCListener callback) {
        this.context = context;
        this.callback = callback;
        this.st100Device = st100Device;

        status = STATUS.NONE;
        // Replacing the shared maps discards versions left by any earlier check.
        RTConfigVersion.ReaderConfig = new HashMap<String, String>();
        RTConfigVersion.ServerConfig = new HashMap<String, String>();
    }

    public void start() {
        st100Device.startController(this);
        processDeviceInfo();
    }

    private void processDeviceInfo() {
        RTConfigVersion.ReaderConfig.put(st100Device.FIRMWARE_VERSION[0], st100Device.FIRMWARE_VERSION[1]);
        getConfigTerminal();
    }

    // receive config from Reader
    private void processReaderConfig(String data) {
        // Every step stores a hash and sends the next query, so the chain relies on exactly one
        // reply arriving per query.
        if (status == STATUS.GETCONFIG1) {
            String hashVer = getConfigHash(data);
            RTConfigVersion.ReaderConfig.put(ReaderST100.CONFIG_FILE.TERMINAL.toString(), hashVer);
            getConfigProcessing();
        }
        else if (status == STATUS.GETCONFIG2) {
            String hashVer = getConfigHash(data);
            RTConfigVersion.ReaderConfig.put(ReaderST100.CONFIG_FILE.PROCESSING.toString(), hashVer);
            getConfigCA();
        }
        else if (status == STATUS.GETCONFIG3) {
            String hashVer = getConfigHash(data);
            RTConfigVersion.ReaderConfig.put(ReaderST100.CONFIG_FILE.CAKeys.toString(), hashVer);
            checkServerVersion();
        }
    }

    private void getConfigTerminal() {
        status = STATUS.GETCONFIG1;
        getEmvConfig(ReaderST100.CONFIG_FILE.TERMINAL);
    }

    private void getConfigProcessing() {
        status = STATUS.GETCONFIG2;
        getEmvConfig(ReaderST100.CONFIG_FILE.PROCESSING);
    }

    private void getConfigCA() { status = STATUS.GETCONFIG3;
        getEmvConfig(ReaderST100.CONFIG_FILE.CAKeys);
    }

    private void getEmvConfig(ReaderST100.CONFIG_FILE configFile) {
        // The ordinal is formatted as two decimal digits and then read as hex, so ordinal 1 sends
        // "E801"; the two readings agree only for ordinals below 10.
        byte[] eSignCoaData = APDU.generateSerialCommand(Helper.hexStringToByteArray("E8" + String.format("%02d", configFile.ordinal())));
        st100Device.write(eSignCoaData);
    }

    private String getConfigHash(String data) {
        String hash = "";

        if(!TextUtils.isEmpty(data)) {
            int len = data.length();

            // The hash is the 40 hex characters before the final byte, so a 50-character reply
            // gives substring 8 to 48, and a reply shorter than 42 gives an empty string.
            if (len >= 42) {
                hash = data.substring(len-42, len-2);
            }
        }

        return hash;
    }

    private void checkServerVersion() {
        // The controller detaches from the reader before the server request.
        st100Device.stopController();

        // set request params
        HashMap<String, String> dataParams = getDataParams();

        new GetReaderVersions(this.context, this, dataParams).execute();
    }

    private HashMap<String, String> getDataParams() {
        HashMap<String, String> dataParams = new HashMap<String, String>();
        dataParams.put("reader_type", String.valueOf(RTConfigVersion.Reader_TYPE.ST100.getValue()));
        dataParams.put("is_test", this.is_test);

        return dataParams;
    }

    /**
     * Each notification is handled as a complete reply, with no frame joining, and any data that
     * arrives while status is NONE is ignored.
     */
    @Override
    public void onReceiveReaderData(byte[] data) {
        String dataStr = new String();
        dataStr = Helper.Bytes2HexString(data);

        switch (status) {
            case NONE:
                break;
            case GETCONFIG1:
            case GETCONFIG2:
            case GETCONFIG3:
                if(!TextUtils.isEmpty(dataStr))
                    processReaderConfig(dataStr);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveServerData(HashMap<String, String> ServerConfig) {
        RTConfigVersion.ServerConfig = parseData(ServerConfig);
        processResults();
    }

    /**
     * Builds a new map with at most four normalised keys and drops every other server entry; if
     * several keys match one rule, the last one in HashMap order wins.
     */
    private HashMap<String, String> parseData(HashMap<String, String> ServerConfig) {
        HashMap<String, String> data = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : ServerConfig.entrySet()) {
            String key = entry.getKey();

            // A key containing "update" becomes the firmware version unless it is additional data,
            // and configuration hashes are taken from the matching additional_data keys.
            if (key.contains(FW_UPDATE) && !key.contains(ADDITIONAL_DATA)) {
                data.put("FW_VERSION", ServerConfig.get(key));
            } else if (key.contains(CFG_TERMINAL_ADDL)) {
                data.put(ReaderST100.CONFIG_FILE.TERMINAL.toString(), ServerConfig.get(key));
            } else if (key.contains(CFG_PROCESSING_ADDL)) {
                data.put(ReaderST100.CONFIG_FILE.PROCESSING.toString(), ServerConfig.get(key));
            } else if (key.contains(CFG_CA_ADDL)) {
                data.put(ReaderST100.CONFIG_FILE.CAKeys.toString(), ServerConfig.get(key));
            }
        }

        return data;
    }

    /**
     * Skips equal leading parts and compares the first differing part as hex, so "1.10" against
     * "1.9" compares 0x10 with 9 and is not requested.
     */
    private boolean isRequest(String readerVer, String severVer) {
        boolean rs = false;

        String[] arrV1 = readerVer.split("\\.");
        String[] arrV2 = severVer.split("\\.");

        int i = 0;
        while (i < arrV1.length && i < arrV2.length && arrV1[i].equals(arrV2[i])) {
            i++;
        }

        if (i < arrV1.length && i < arrV2.length) {
            // a configuration's version is its 40-hex-digit hash, too long for an int: one that differs is requested
            rs = arrV1[i].length() > 7 || arrV2[i].length() > 7 || Integer.parseInt(arrV1[i], 16) < Integer.parseInt(arrV2[i], 16);
        } else {
            // When one version is a prefix of the other, only a shorter reader version is
            // requested, so "1.2" against "1.2.1" is true and equal versions give false.
            rs = Integer.signum(arrV1.length - arrV2.length) < 0;
        }

        return rs;
    }

    private void processResults() {
        RTConfigVersion.RequestConfig = new HashMap<String, String>();

        HashMap<String, String> ReaderConfig = RTConfigVersion.ReaderConfig;
        HashMap<String, String> ServerConfig = RTConfigVersion.ServerConfig;

        for (String key : ReaderConfig.keySet()) {
            String ReaderVer = ReaderConfig.get(key);

            if (ServerConfig.containsKey(key)) {
                String ServerVer = ServerConfig.get(key);

                if (isRequest(ReaderVer, ServerConfig.get(key))) { //server ver > reader ver --> update
                    RTConfigVersion.RequestConfig.put(key, ServerVer);

                    // A firmware key sets FIRMWARE_AVAILABLE, and any other differing key marks a
                    // configuration update.
                    if (key.contains("FW_VERSION"))
                        FIRMWARE_AVAILABLE  = ServerVer;
                    else
                        CONFIG_AVAILABLE = true;
                }
            }
        }

        // Status 1 carries the update details with an empty OS value, and status 2 means nothing
        // on the server is newer.
        if (!RTConfigVersion.RequestConfig.isEmpty()) {
            setUpdateType();
            setFilePurpose();
            callback.onReceiveTerminalStatus(1, updateType, "", FIRMWARE_AVAILABLE, CONFIG_AVAILABLE);
        } else {
            callback.onReceiveTerminalStatus(2, RemoteTCListener.UPDATE_TYPE.NONE, "", "", false);
        }
    }

    /**
     * Firmware takes priority over configuration when both are requested.
     */
    private void setUpdateType() {
        HashMap<String, String> RequestConfig = RTConfigVersion.RequestConfig;

        if (RequestConfig.containsKey("FW_VERSION"))
            updateType = RemoteTCListener.UPDATE_TYPE.FIRMWARE;
        else
            updateType = RemoteTCListener.UPDATE_TYPE.CONFIG;
    }

    private void setFilePurpose() {
        switch (updateType) {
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
