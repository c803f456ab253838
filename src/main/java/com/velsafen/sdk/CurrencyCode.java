/*
 * Maps three-letter ISO 4217 currency codes to their three-digit numeric codes through one static
 * lookup method. The table is filled once, when the class loads. A lookup that finds no entry
 * returns the numeric code that the table also stores for USD.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public class CurrencyCode {
    /**
     * Keys are the upper-case alphabetic codes exactly as written. The map is static, so every
     * caller shares one instance, and nothing in this class changes it after the static block.
     */
    private static HashMap<String, String> CurrencyNumericCode = new HashMap<String, String>();

    static {
        // The values are strings rather than ints, so codes with leading zeros keep all three
        // digits.
        CurrencyNumericCode.put("AED", "784");
        CurrencyNumericCode.put("AFN", "971");
        // For example, "ALL" returns "008" rather than "8", which keeps every returned code three
        // characters long.
        CurrencyNumericCode.put("ALL", "008");
        CurrencyNumericCode.put("AMD", "051");
        CurrencyNumericCode.put("ANG", "532");
        CurrencyNumericCode.put("AOA", "973");
        CurrencyNumericCode.put("ARS", "032");
        CurrencyNumericCode.put("AUD", "036");
        CurrencyNumericCode.put("AWG", "533");
        CurrencyNumericCode.put("AZN", "944");
        CurrencyNumericCode.put("BAM", "977");
        CurrencyNumericCode.put("BBD", "052");
        CurrencyNumericCode.put("BDT", "050");
        CurrencyNumericCode.put("BGN", "975");
        CurrencyNumericCode.put("BHD", "048");
        CurrencyNumericCode.put("BIF", "108");
        CurrencyNumericCode.put("BMD", "060");
        CurrencyNumericCode.put("BND", "096");
        CurrencyNumericCode.put("BOB", "068");
        CurrencyNumericCode.put("BOV", "984");
        CurrencyNumericCode.put("BRL", "986");
        CurrencyNumericCode.put("BSD", "044");
        CurrencyNumericCode.put("BTN", "064");
        CurrencyNumericCode.put("BWP", "072");
        CurrencyNumericCode.put("BYR", "974");
        CurrencyNumericCode.put("BZD", "084");
        CurrencyNumericCode.put("CAD", "124");
        CurrencyNumericCode.put("CDF", "976");
        CurrencyNumericCode.put("CHE", "947");
        CurrencyNumericCode.put("CHF", "756");
        CurrencyNumericCode.put("CHW", "948");
        CurrencyNumericCode.put("CLF", "990");
        CurrencyNumericCode.put("CLP", "152");
        CurrencyNumericCode.put("CNY", "156");
        CurrencyNumericCode.put("COP", "170");
        CurrencyNumericCode.put("COU", "970");
        CurrencyNumericCode.put("CRC", "188");
        CurrencyNumericCode.put("CUC", "931");
        CurrencyNumericCode.put("CUP", "192");
        CurrencyNumericCode.put("CVE", "132");
        CurrencyNumericCode.put("CZK", "203");
        CurrencyNumericCode.put("DJF", "262");
        CurrencyNumericCode.put("DKK", "208");
        CurrencyNumericCode.put("DOP", "214");
        CurrencyNumericCode.put("DZD", "012");
        CurrencyNumericCode.put("EGP", "818");
        CurrencyNumericCode.put("ERN", "232");
        CurrencyNumericCode.put("ETB", "230");
        CurrencyNumericCode.put("EUR", "978");
        CurrencyNumericCode.put("FJD", "242");
        CurrencyNumericCode.put("FKP", "238");
        CurrencyNumericCode.put("GBP", "826");
        CurrencyNumericCode.put("GEL", "981");
        CurrencyNumericCode.put("GHS", "936");
        CurrencyNumericCode.put("GIP", "292");
        CurrencyNumericCode.put("GMD", "270");
        CurrencyNumericCode.put("GNF", "324");
        CurrencyNumericCode.put("GTQ", "320");
        CurrencyNumericCode.put("GYD", "328");
        CurrencyNumericCode.put("HKD", "344");
        CurrencyNumericCode.put("HNL", "340");
        CurrencyNumericCode.put("HRK", "191");
        CurrencyNumericCode.put("HTG", "332");
        CurrencyNumericCode.put("HUF", "348");
        CurrencyNumericCode.put("IDR", "360");
        CurrencyNumericCode.put("ILS", "376");
        CurrencyNumericCode.put("INR", "356");
        CurrencyNumericCode.put("IQD", "368");
        CurrencyNumericCode.put("IRR", "364");
        CurrencyNumericCode.put("ISK", "352");
        CurrencyNumericCode.put("JMD", "388");
        CurrencyNumericCode.put("JOD", "400");
        CurrencyNumericCode.put("JPY", "392");
        CurrencyNumericCode.put("KES", "404");
        CurrencyNumericCode.put("KGS", "417");
        CurrencyNumericCode.put("KHR", "116");
        CurrencyNumericCode.put("KMF", "174");
        CurrencyNumericCode.put("KPW", "408");
        CurrencyNumericCode.put("KRW", "410");
        CurrencyNumericCode.put("KWD", "414");
        CurrencyNumericCode.put("KYD", "136");
        CurrencyNumericCode.put("KZT", "398");
        CurrencyNumericCode.put("LAK", "418");
        CurrencyNumericCode.put("LBP", "422");
        CurrencyNumericCode.put("LKR", "144");
        CurrencyNumericCode.put("LRD", "430");
        CurrencyNumericCode.put("LSL", "426");
        CurrencyNumericCode.put("LTL", "440");
        CurrencyNumericCode.put("LYD", "434");
        CurrencyNumericCode.put("MAD", "504");
        CurrencyNumericCode.put("MDL", "498");
        CurrencyNumericCode.put("MGA", "969");
        CurrencyNumericCode.put("MKD", "807");
        CurrencyNumericCode.put("MMK", "104");
        CurrencyNumericCode.put("MNT", "496");
        CurrencyNumericCode.put("MOP", "446");
        CurrencyNumericCode.put("MRO", "478");
        CurrencyNumericCode.put("MUR", "480");
        CurrencyNumericCode.put("MVR", "462");
        CurrencyNumericCode.put("MWK", "454");
        CurrencyNumericCode.put("MXN", "484");
        CurrencyNumericCode.put("MXV", "979");
        CurrencyNumericCode.put("MYR", "458");
        CurrencyNumericCode.put("MZN", "943");
        CurrencyNumericCode.put("NAD", "516");
        CurrencyNumericCode.put("NGN", "566");
        CurrencyNumericCode.put("NIO", "558");
        CurrencyNumericCode.put("NOK", "578");
        CurrencyNumericCode.put("NPR", "524");
        CurrencyNumericCode.put("NZD", "554");
        CurrencyNumericCode.put("OMR", "512");
        CurrencyNumericCode.put("PAB", "590");
        CurrencyNumericCode.put("PEN", "604");
        CurrencyNumericCode.put("PGK", "598");
        CurrencyNumericCode.put("PHP", "608");
        CurrencyNumericCode.put("PKR", "586");
        CurrencyNumericCode.put("PLN", "985");
        CurrencyNumericCode.put("PYG", "600");
        CurrencyNumericCode.put("QAR", "634");
        CurrencyNumericCode.put("RON", "946");
        CurrencyNumericCode.put("RSD", "641");
        CurrencyNumericCode.put("RUB", "643");
        CurrencyNumericCode.put("RWF", "646");
        CurrencyNumericCode.put("SAR", "682");
        CurrencyNumericCode.put("SBD", "090");
        CurrencyNumericCode.put("SCR", "690");
        CurrencyNumericCode.put("SDG", "938");
        CurrencyNumericCode.put("SEK", "752");
        CurrencyNumericCode.put("SGD", "702");
        CurrencyNumericCode.put("SHP", "654");
        CurrencyNumericCode.put("SLL", "694");
        CurrencyNumericCode.put("SOS", "706");
        CurrencyNumericCode.put("SRD", "968");
        CurrencyNumericCode.put("SSP", "728");
        CurrencyNumericCode.put("STD", "678");
        CurrencyNumericCode.put("SYP", "760");
        CurrencyNumericCode.put("SZL", "748");
        CurrencyNumericCode.put("THB", "764");
        CurrencyNumericCode.put("TJS", "972");
        CurrencyNumericCode.put("TMT", "934");
        CurrencyNumericCode.put("TND", "788");
        CurrencyNumericCode.put("TOP", "776");
        CurrencyNumericCode.put("TRY", "949");
        CurrencyNumericCode.put("TTD", "780");
        CurrencyNumericCode.put("TWD", "901");
        CurrencyNumericCode.put("TZS", "834");
        CurrencyNumericCode.put("UAH", "980");
        CurrencyNumericCode.put("UGX", "800");
        CurrencyNumericCode.put("USD", "840");
        CurrencyNumericCode.put("USN", "997");
        CurrencyNumericCode.put("USS", "998");
        CurrencyNumericCode.put("UYI", "940");
        CurrencyNumericCode.put("UYU", "858");
        CurrencyNumericCode.put("UZS", "860");
        CurrencyNumericCode.put("VEF", "937");
        CurrencyNumericCode.put("VND", "704");
        CurrencyNumericCode.put("VUV", "548");
        CurrencyNumericCode.put("WST", "882");
        CurrencyNumericCode.put("XAF", "950");
        CurrencyNumericCode.put("XAG", "961");
        CurrencyNumericCode.put("XAU", "959");
        CurrencyNumericCode.put("XBA", "955");
        CurrencyNumericCode.put("XBB", "956");
        CurrencyNumericCode.put("XBC", "957");
        CurrencyNumericCode.put("XBD", "958");
        CurrencyNumericCode.put("XCD", "951");
        CurrencyNumericCode.put("XDR", "960");
        CurrencyNumericCode.put("XOF", "952");
        CurrencyNumericCode.put("XPD", "964");
        CurrencyNumericCode.put("XPF", "953");
        CurrencyNumericCode.put("XPT", "962");
        CurrencyNumericCode.put("XSU", "994");
        CurrencyNumericCode.put("XTS", "963");
        CurrencyNumericCode.put("XUA", "965");
        // "XXX" is an ordinary entry and returns "999"; it does not act as the fallback.
        CurrencyNumericCode.put("XXX", "999");
        CurrencyNumericCode.put("YER", "886");
        CurrencyNumericCode.put("ZAR", "710");
        CurrencyNumericCode.put("ZMW", "967");
        CurrencyNumericCode.put("ZWD", "932");
    }

    /**
     * Callers always get a non-null three-digit string, whether or not the currency is known.
     */
    public static String getNumericCode(String currency) {
        String code;
        // The lookup is case-sensitive and exact: "usd" and " USD" both miss and fall through to
        // the default. HashMap accepts a null key, so a null currency also misses instead of
        // throwing.
        if (CurrencyNumericCode.containsKey(currency)) {
            code = CurrencyNumericCode.get(currency);
        } else {
            // This matches the "USD" entry, so "EUR" returns "978" and an unknown "ABC" returns
            // "840", the same code as "USD".
            code = "840";
        }

        return code;
    }
}
