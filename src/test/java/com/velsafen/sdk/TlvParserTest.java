package com.velsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.HashMap;

public class TlvParserTest {

    @Test
    public void aTemplateWithALongFormLengthKeepsItsChildren() throws Exception {
        String cipher = new String(new char[128]).replace("\0", "AB");
        HashMap<String, String> tags = TLVParser.Parse(Helper2.Hex2Bytes(
                "E1818E" + "9F2608A1B2C3D4E5F60708" + "C28180" + cipher));
        assertEquals("A1B2C3D4E5F60708", tags.get("9F26"));
        assertEquals(cipher, tags.get("C2"));
    }

    @Test
    public void aTruncatedValueIsRejected() {
        try {
            TLVParser.Parse(Helper2.Hex2Bytes("9F2608A1B2"));
            fail();
        } catch (Exception expected) {
        }
    }
}
