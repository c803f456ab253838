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

    /** The name DOE/ZOE holds 5A (Z), the number's tag, before the number itself. */
    @Test
    public void miuraCardDataIsReadTagByTag() throws Exception {
        HashMap<String, String> card = Helper.miuraDataParser("5F2007444F452F5A4F45" + "5A084761739001010010" + "5F2403271231");
        assertEquals("DOE/ZOE", card.get("ccname"));
        assertEquals("4761739001010010", card.get("ccnum"));
        assertEquals("2027/12", card.get("expiry_yyyy") + "/" + card.get("expiry_mm"));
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
