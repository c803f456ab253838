/*
 * Holds state shared by the reader check controllers: reader, server and requested version maps,
 * reader type codes, and the file purpose chosen for an update.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public class RTConfigVersion {
    public static HashMap<String, String> ReaderConfig = new HashMap<String, String>();
    public static HashMap<String, String> ServerConfig = new HashMap<String, String>();
    /**
     * Holds the server version for every key that processResults found needing an update.
     */
    public static HashMap<String, String> RequestConfig = new HashMap<String, String>();

    /**
     * getValue is sent to the server as the reader_type parameter.
     */
    public enum Reader_TYPE {
        unimag(0),
        miura(1),
        bbpos(2),
        goldenseed(3),
        ST100(4);

        private final int value;

        Reader_TYPE(int value) { this.value = value; }
        public final int getValue() { return this.value; }
    }

    public enum File_Purpose_TYPE {
        None(-1),
        OS_Update(0),
        Firmware_Update(1),
        Config_File_Update(2);

        private final int value;

        File_Purpose_TYPE(int value) { this.value = value; }
        public final int getValue() { return this.value; }
    }

    /**
     * Set by the controllers' setFilePurpose only when an update is found.
     */
    public static File_Purpose_TYPE file_purpose;
}
