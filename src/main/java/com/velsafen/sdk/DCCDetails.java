/*
 * Holds a currency-conversion quote read from a map of strings. It keeps the transaction amount
 * and currency, the cardholder currency with its exponent and scaled amount, a display text, and
 * the conversion rate in two formats. The constructor fills the fields only when the response code
 * is "0". Scaled values come from setDecimalPlace, which divides integer-like strings by powers of
 * ten and uses separators from CurrencyFormatter.
 */
package com.velsafen.sdk;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

public class DCCDetails {

    public String ID;

    public String amount;

    public String content;

    public String currency;

    public int foreign_exp;

    public String foreign_amount;

    public String foreign_conv_rate;

    public String foreign_currency;

    public String foreign_currency_numeric;

    public String foreign_exchange_rate;

    public DCCDetails(HashMap<String, String> params) {

        // Any other code leaves every String field null and foreign_exp 0. The map must contain
        // this key, because equals is called on the value it returns.
        if (params.get("transaction_response_code").equals("0")) {
            this.ID = params.get("rate_inq_id");
            this.amount = params.get("txn_amt");
            this.currency = params.get("txn_curr_alpha");
            this.foreign_exp = Integer.parseInt(params.get("ch_curr_exp"));
            this.foreign_currency = params.get("ch_curr_alpha");
            this.foreign_currency_numeric = params.get("ch_curr_num");
            // The cardholder amount is scaled by its own exponent and formatted with that
            // currency's separator. For example, "12345" with exponent 2 and "BRL" gives "123,45".
            this.foreign_amount = setDecimalPlace(params.get("ch_txn_amt"), this.foreign_exp,
                    this.foreign_currency);
            this.content = params.get("display_txt");
            String convRate = params.get("conv_rate");
            String convRateExp = params.get("conv_rate_exp");
            int rateExponent = Integer.parseInt(convRateExp);
            // Passing "" as the currency selects the fallback separator, so the rate always uses
            // '.'. For example, "15432" with exponent 4 gives "1.5432".
            this.foreign_conv_rate = setDecimalPlace(convRate, rateExponent, "");
            String fromCurrency = this.currency;
            String toCurrency = this.foreign_currency;
            String exchangeConvRate = params.get("conv_rate");
            String exchangeConvRateExp = params.get("conv_rate_exp");
            rateExponent = Integer.parseInt(exchangeConvRateExp);
            // The same conv_rate is read a second time and embedded in a sentence. With USD, EUR,
            // "15432" and 4, this gives "1 USD = 1.5432 EUR".
            this.foreign_exchange_rate = getExchangeRate(fromCurrency, toCurrency, exchangeConvRate, rateExponent);
            return;
        }
    }

    private String getExchangeRate(String fromCurrency, String toCurrency, String rate, int exponent) {
        String one = "1";
        String fromPart = one + " " + fromCurrency;
        String withEquals = fromPart + " = ";
        String formattedRate = setDecimalPlace(rate, exponent, "");
        String exchangeRate = withEquals + formattedRate + " " + toCurrency;
        return exchangeRate;
    }

    // Divides the value by 10^exponent and formats it with exactly that many decimals,
    // using the currency's decimal separator.
    private String setDecimalPlace(String value, int exponent, String currency) {
        // With exponent 0 the input string is returned unchanged; no parsing or separator change
        // happens.
        String result = value;

        if (exponent != 0) {
            // The pattern gets one '0' for each unit of exponent, so exponent 3 gives "0.000",
            // which keeps trailing zeros such as "1.500".
            String pattern = "0.";
            for (int count = 0; count < exponent; count++) {
                pattern = pattern + "0";
            }
            double scaled = Double.parseDouble(value) / Math.pow(10.0D, exponent);
            // Locale.US symbols make the formatter always write '.' first, so the replace below
            // can swap in the currency's own separator.
            DecimalFormat decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
            char decimalSeparator = CurrencyFormatter.getDecimalSeparator(currency);
            result = decimalFormat.format(scaled).replace(".", String.valueOf(decimalSeparator));
        }

        return result;
    }
}
