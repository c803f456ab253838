/*
 * Gives the digit-group and decimal separators for a three-letter currency code from a static
 * table. Each value holds "group;decimal", and both getters split it at the first ';' and take the
 * first character of one side. Unknown codes use the entry stored under the empty key.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public class CurrencyFormatter {

    /**
     * Each value's first character is the group separator and its third is the decimal separator,
     * so "CHF" -> "';." gives an apostrophe and a dot.
     */
    private static HashMap<String, String> CurrencyFormat = new HashMap<String, String>();

    static {
        CurrencyFormat.put("AED", ",;.");
        CurrencyFormat.put("ARS", ".;,");
        // The group separator can be a space, as here; the getters return ' ' for "AUD".
        CurrencyFormat.put("AUD", " ;.");
        CurrencyFormat.put("AZN", ",;.");
        CurrencyFormat.put("BND", ",;.");
        CurrencyFormat.put("BRL", ".;,");
        CurrencyFormat.put("BYR", " ;.");
        CurrencyFormat.put("CAD", ",;.");
        CurrencyFormat.put("CHF", "';.");
        CurrencyFormat.put("CNY", ",;.");
        CurrencyFormat.put("DKK", ".;,");
        CurrencyFormat.put("EUR", ",;.");
        CurrencyFormat.put("GBP", ",;.");
        CurrencyFormat.put("GHS", ",;.");
        CurrencyFormat.put("HKD", ",;.");
        CurrencyFormat.put("IDR", ".;,");
        CurrencyFormat.put("JPY", ",;.");
        CurrencyFormat.put("KZT", " ;,");
        CurrencyFormat.put("LBP", " ;.");
        CurrencyFormat.put("MXN", ",;.");
        CurrencyFormat.put("MXV", ",;.");
        CurrencyFormat.put("MYR", ",;.");
        CurrencyFormat.put("NZD", ",;.");
        CurrencyFormat.put("PHP", ",;.");
        CurrencyFormat.put("RUB", ".;,");
        CurrencyFormat.put("RUR", ",;.");
        CurrencyFormat.put("SEK", ".;,");
        CurrencyFormat.put("SGD", ",;.");
        CurrencyFormat.put("THB", ",;.");
        CurrencyFormat.put("TWD", ",;.");
        CurrencyFormat.put("USD", ",;.");
        CurrencyFormat.put("XOF", ".;,");
        // The lookup for any unknown currency lands on this entry, so it gives ',' for grouping
        // and '.' for decimals.
        CurrencyFormat.put("", ",;.");
    }

    public static char getDecimalSeparator(String currency) {
        if (!CurrencyFormat.containsKey(currency)) {
            currency = "";
        }

        // For example, "BRL" -> ".;," splits into "." and ",", so this returns ','. A null or
        // unknown code returns '.' from the default entry.
        return CurrencyFormat.get(currency).split(";", 2)[1].charAt(0);
    }

    public static char getGroupSeparator(String currency) {
        if (!CurrencyFormat.containsKey(currency)) {
            currency = "";
        }
        // For "KZT" -> " ;," this returns a space; for an unknown code it returns ','.
        return CurrencyFormat.get(currency).split(";", 2)[0].charAt(0);
    }
}
