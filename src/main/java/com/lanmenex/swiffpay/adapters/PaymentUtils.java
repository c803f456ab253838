/*
 * Static helpers shared by the payment screens. They convert between bytes and hex and frame
 * reader commands; show alerts, progress dialogs and toasts; format and add separator-free
 * minor-unit amount strings; fill a transaction detail view; store results through the SDK
 * database; build result intents; and map barcode settings and scans. Most alert helpers keep the
 * last shown dialog in alertDialog so dismissAlertDialog can close it. The two progress variants
 * share the progressShowing flag, so the hide call must match the variant shown. Amount helpers
 * read amountPattern, which is loaded lazily from MerchantPreferences and kept until formatAmount
 * with forceReloadPattern or clearTransactionCache empties it.
 */
package com.lanmenex.swiffpay.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.activity.BarcodeScannerA;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.CurrencyFormatter;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.ErrorCodes;
import com.velsafen.sdk.VelsafenInterface;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static and process-wide: each new dialog overwrites the stored reference
 * without closing the previous one, and the cached amount pattern applies to every caller until it
 * is cleared.
 */
public final class PaymentUtils {

	/** Progress dialog **/
	private static ProgressDialog progressDialog;
	/** Loading Dialog **/
	private static Dialog loadingDialog;
	/** Alert Dialog **/
	private static AlertDialog alertDialog;
	/** Show progress dialog status **/
	private static boolean progressShowing;

	/** Used for formatting currency pattern **/
	private static String amountPattern;

	/**
	 * Converts data to hexadecimal
	 * 
	 * @param source
	 *            source of the data
	 * @return hexadecimal format of the data
	 */
	public static String toHex(byte[] source) {
		// Null input yields the four-character text NULL rather than a null reference.
		if (source == null) {
			return "NULL";
		}

		// Output is ASCII hex, two characters per input byte: an empty array gives an empty
		// string, and {0x1F, (byte)0xA0} gives 1FA0.
		byte[] result = new byte[source.length * 2];  // each byte becomes 2 hex digits

		for (int sourceIndex = 0; sourceIndex < source.length; ++sourceIndex) {
			// The shift works on the sign-extended int, so the mask is what keeps the index in
			// 0..15: byte 0xA0 is -96, shifted right by 4 it is -6, and -6 & 0xf is 10, which
			// picks A.
			result[sourceIndex * 2] = HEX_DIGITS[(source[sourceIndex] >> 4) & 0xf];  // higher 4 bits
			result[sourceIndex * 2 + 1] = HEX_DIGITS[source[sourceIndex] & 0xf];  // lower 4 bits
		} // for each byte

		// The result bytes are all ASCII digits or A to F, so the default charset used here
		// decodes them one to one.
		return new String(result);
	}

	/**
	 * Upper-case digits, so every string toHex returns, and every frame buildReaderCommand
	 * assembles, uses A to F.
	 */
	private static final byte[] HEX_DIGITS = "0123456789ABCDEF"
			.getBytes();
	
	/**
	 * Reverses toHex for an even-length string of hex digits: 02A1 becomes {0x02, (byte)0xA1}. An
	 * odd length makes the last charAt(i+1) run past the end and throw
	 * StringIndexOutOfBoundsException. Character.digit returns -1 for a non-hex character, and
	 * that -1 is folded into the byte rather than raising an error.
	 */
	private static byte[] hexToBytes(String hex){
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first character gives the high nibble, shifted left 4, plus the second
            // character's low nibble; the cast keeps the low 8 bits, so A1 gives 161, stored as
            // the byte -95.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

	/**
	 * Converts Hexadecimal string to text
	 */
	public static String hexToText(String hex) {
		StringBuilder output = new StringBuilder();
		StringBuilder output2 = new StringBuilder();
		for (int i = 0; i < hex.length() - 1; i += 2) {
			String str = hex.substring(i, i + 2);

			int num = Integer.parseInt(str, 16);

			output.append((char) num);

			output2.append(num);
		}

		return output.toString();
	}
	
	/**
	 * XOR of every byte, 0 for an empty array; the order of the bytes does not change the result.
	 */
	private static byte xorChecksum(byte[] source) {
		byte checksum = 0;

		for (int sourceIndex = 0; sourceIndex < source.length; ++sourceIndex) {
			checksum ^= source[sourceIndex];
		} // for each byte

		return checksum;
	}
	
	/**
	 * Builds a framed reader command: a 0x02 byte, a two-byte length with the high byte first, the
	 * bytes of commandName, the bytes of data, and a final XOR check byte over everything before
	 * it. Trace with commandName 41 and data AB: data bytes 41 42, length 3, frame 02 00 03 41 41
	 * 42, check 02^00^03^41^41^42 = 43, result 02 00 03 41 41 42 43.
	 */
	public static byte[] buildReaderCommand(String commandName, String data) {
        // String.getBytes uses the platform default charset, so for non-ASCII data the byte count,
        // and with it the length field, depends on that charset.
        byte[] bytesData = data.getBytes();

        // commandName is spliced in as text and later parsed by hexToBytes, so it must itself be
        // an even number of hex digits; otherwise hexToBytes misreads it or throws.
        String command = commandName + toHex(bytesData);

        // Data length 4 bytes
        int length = bytesData.length + 1;
        // Little-endian split of the length; only the two low bytes are used below.
        byte[] lengthBytes = new byte[4];
        lengthBytes[0] = (byte) (length & 0xFF); // least significant byte (LSB)
        lengthBytes[1] = (byte) ((length >> 8) & 0xFF);
        lengthBytes[2] = (byte) ((length >> 16) & 0xFF);
        lengthBytes[3] = (byte) ((length >> 24) & 0xFF); // most significant byte (MSB)
        
        // Reorders the two low length bytes to high byte first; the upper two bytes are dropped,
        // so a length of 65537 is sent as 00 01.
        byte[] rLen = new byte[2];
        rLen[1] = lengthBytes[0];
        rLen[0] = lengthBytes[1];

        // The leading 02 is joined to the frame before the check byte is computed, so it is
        // included in the XOR.
        String fullCommand = "02" + toHex(rLen) + command;
        // Logs the whole frame in hex, including the hex of data.
        Log.i("full command",fullCommand);
        byte[] arrData = hexToBytes(fullCommand);

        // The check byte covers the 02 byte, the length and the payload, but not itself.
        byte bLRC = xorChecksum(arrData);

        byte[] arrLrc = new byte[1];
        arrLrc[0] = bLRC;

        // Copies the frame and appends the check byte as the last element, so the result is one
        // byte longer than arrData.
        byte[] finalCommandBytes = new byte[arrData.length + 1];
        System.arraycopy(arrData, 0, finalCommandBytes, 0, arrData.length);
        System.arraycopy(arrLrc, 0, finalCommandBytes, arrData.length, 1);

        return finalCommandBytes;
    }

	/**
	 * Two-button alert that the back key cannot close; the shown dialog replaces alertDialog so
	 * dismissAlertDialog can close it later. As with any AlertDialog, pressing either button
	 * dismisses it, even when its listener is null.
	 */
	public static void showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener,
			String negativeLabel, String positiveLabel) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(positiveLabel, positiveListener);
		dialog.setCancelable(false);
		dialog.setNegativeButton(negativeLabel, negativeListener);

		alertDialog = dialog.show();
	}

	/**
	 * Same as showAlertDialog except that setCancelable(true) lets the back key close the dialog
	 * without running either button listener.
	 */
	public static void showCancelableAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener,
			String negativeLabel, String positiveLabel) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(positiveLabel, positiveListener);
		dialog.setCancelable(true);
		dialog.setNegativeButton(negativeLabel, negativeListener);

		alertDialog = dialog.show();
	}

	/**
	 * Closes only the alert stored last; an earlier alert that is still open is no longer
	 * referenced and stays up. cancel() also dismisses the dialog.
	 */
	public static void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.cancel();
		}
	}

	/**
	 * One OK button: the null left label skips the negative button in showAlertDialogWithCancel,
	 * and the null right listener is replaced there by a no-op, which still dismisses.
	 */
	public static void showAlert(Context context, String title, String message) {
		showAlertDialogWithCancel(context, title, message, null, null, null,
				context.getResources().getString(R.string.ok));
	}

	/**
	 * Cancel plus a confirm button; with no listener of its own, the Cancel button gets the
	 * default from showAlertDialogWithCancel, which cancels the dialog.
	 */
	public static void showConfirmDialog(Context context, String title, String message,
			DialogInterface.OnClickListener positiveListener, String okTitle) {
		showAlertDialogWithCancel(context, title, message, null, positiveListener,
				context.getResources().getString(R.string.cancel), okTitle);
	}

	/**
	 * Single-button dialog whose message is parsed as HTML, so markup such as <b> is rendered. An
	 * empty label falls back to the ok string and a null listener to a no-op; the button still
	 * dismisses the dialog.
	 */
	public static void showSingleButtonDialog(Context context, String message,
			DialogInterface.OnClickListener positiveListener, String positiveLabel) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(Html.fromHtml(message));
		positiveLabel = TextUtils.isEmpty(positiveLabel) ? context.getResources().getString(R.string.ok) : positiveLabel;
		positiveListener = (positiveListener == null) ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		} : positiveListener;

		alertBuilder.setPositiveButton(positiveLabel, positiveListener);
		alertBuilder.setCancelable(false);
		alertDialog = alertBuilder.show();

		// long labels on older versions: stack the buttons vertically
		if (positiveLabel.length() > 7 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Reached for labels of 8 or more characters on API 22 and lower; the cast requires
			// the button's parent to be a LinearLayout and throws ClassCastException otherwise.
			LinearLayout parent = (LinearLayout) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
			parent.setOrientation(LinearLayout.VERTICAL);
			parent.setGravity(Gravity.RIGHT);
		}

		// The message view exists only once the dialog has been shown, so this lookup must stay
		// after show(); it centers the text both ways.
		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}

	/**
	 * Like showAlertDialogWithCancel but with an HTML message, plus the same long-label button
	 * stacking and centered text as showSingleButtonDialog.
	 */
	public static void showHtmlAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener,
			String leftLabel, String rightLabel) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(Html.fromHtml(message));
		// The left button is added only for a non-empty label; a label given with no listener gets
		// one that cancels the dialog.
		if (!TextUtils.isEmpty(leftLabel)) {
			leftListener = (leftListener == null) ? new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			} : leftListener;
			alertBuilder.setNegativeButton(leftLabel, leftListener);
		}

		rightLabel = TextUtils.isEmpty(rightLabel) ? context.getResources().getString(R.string.ok) : rightLabel;
		// Holds the caller's listener; the ternary below yields that same listener when it is not
		// null, so the result is the same as using rightListener directly.
		DialogInterface.OnClickListener finalRightListener = rightListener;
		rightListener = (rightListener == null) ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		} : finalRightListener;

		alertBuilder.setPositiveButton(rightLabel, rightListener);
		alertBuilder.setCancelable(false);
		alertDialog = alertBuilder.show();

		// long labels on older versions: stack the buttons vertically
		if (rightLabel.length() > 7 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			LinearLayout parent = (LinearLayout) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
			parent.setOrientation(LinearLayout.VERTICAL);
			parent.setGravity(Gravity.RIGHT);
		}

		TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}

	/**
	 * Base two-button alert used by showAlert, showConfirmDialog and showRetryDialog. The right
	 * button always appears, labelled ok when no label is given, while the left one appears only
	 * with a label. The back key cannot close it, and the dialog is kept in alertDialog.
	 */
	public static void showAlertDialogWithCancel(Context context, String title, String message,
			DialogInterface.OnClickListener leftListener, DialogInterface.OnClickListener rightListener,
			String leftLabel, String rightLabel) {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		if (!TextUtils.isEmpty(leftLabel)) {
			leftListener = (leftListener == null) ? new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			} : leftListener;
			alertBuilder.setNegativeButton(leftLabel, leftListener);
		}

		rightLabel = TextUtils.isEmpty(rightLabel) ? context.getResources().getString(R.string.ok) : rightLabel;
		rightListener = (rightListener == null) ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		} : rightListener;

		alertBuilder.setPositiveButton(rightLabel, rightListener);
		alertBuilder.setCancelable(false);
		alertDialog = alertBuilder.show();
	}

	/**
	 * Flag 0 hides the keyboard even when it was opened explicitly, unlike HIDE_IMPLICIT_ONLY.
	 */
	public static void hideKeyboard(Context context, IBinder windowToken) {

		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Focus is requested first because the input method opens for the focused view; SHOW_IMPLICIT
	 * marks the request as not made explicitly by the user.
	 */
	public static void showKeyboard(Context context, View view) {
		view.requestFocus();

		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Inserts a decimal point before the last two digits of a minor-unit string: 5 gives 0.05, 42
	 * gives 0.42, and 12345 gives 123.45. Null or empty input gives an empty string; no grouping
	 * is added and the pattern cache is not used.
	 */
	public static String formatAmount(String cents) {
		String amount = "";

		if (TextUtils.isEmpty(cents)) {
			return amount;
		}

		if (cents.length() == 1) {
			amount = "0.0" + cents;
		} else if (cents.length() == 2) {
			amount = "0." + cents;
		} else if (cents.length() > 2) {
			amount = cents.substring(0, cents.length() - 2) + "."
					+ cents.substring(cents.length() - 2, cents.length());
		}

		return amount;
	}

	/**
	 * Clearing amountPattern makes formatAmountWithPattern load the currency format from
	 * MerchantPreferences again on this call and keep it for later calls.
	 */
	public static String formatAmount(String amount, String currencyCode, boolean forceReloadPattern) {
		if (forceReloadPattern) {
			amountPattern = "";
		}

		return formatAmountWithPattern(amount, currencyCode, false);
	}

	/**
	 * Uses the cached pattern; see formatAmountWithPattern for how the amount string is read.
	 */
	public static String formatAmount(String amount, String currencyCode) {
		return formatAmount(amount, currencyCode, false);
	}

	/**
	 * Formats an amount string with the cached merchant pattern, or with #,##0.00 when fullPrice
	 * is true. If the pattern has a decimal point, the input is read as minor units: every dot,
	 * comma, apostrophe and space is removed and the number is divided by 100, so 12345 and 123.45
	 * both print as 123.45. Without a decimal point the input is read as whole units. Null or
	 * empty input returns an empty string; non-numeric text throws NumberFormatException.
	 */
	public static String formatAmountWithPattern(String amount, String currencyCode, boolean fullPrice) {
		if (TextUtils.isEmpty(amount)) return "";

		String pattern = "#,##0.00";
		if (!fullPrice) {
			// The pattern is loaded once and then reused for every currency until cleared, so a
			// later call with another currencyCode still gets the pattern that was loaded first.
			if (TextUtils.isEmpty(amountPattern)) {
				if (!TextUtils.isEmpty(currencyCode)) {
					new MerchantPreferences(null);
					amountPattern = MerchantPreferences.getCurrencyFormat(currencyCode);
				} else {
					new MerchantPreferences(null);
					amountPattern = MerchantPreferences.getCurrencyFormat();
				}
			}
			pattern = amountPattern;
		}

		// US separators are the default; with a currency code, the SDK's separators for that
		// currency are used in the output instead.
		char decimalSeparator = '.';
		char groupingSeparator = ',';
		if (!TextUtils.isEmpty(currencyCode)) {
			decimalSeparator = CurrencyFormatter.getDecimalSeparator(currencyCode);
			groupingSeparator = CurrencyFormatter.getGroupSeparator(currencyCode);
		}

		// A pattern without a dot means the currency is shown with no decimal places.
		boolean zeroDecPlaces = !pattern.contains(".");

		// check if price format use 00 ending
		// when currency set to 0 decimal places
		if (zeroDecPlaces) {
			// Removes each decimal separator followed by 00, so with '.' as the decimal separator
			// 1,200.00 becomes 1,200, while 12.50 is left as it is.
			String decimalEnding = String.valueOf(decimalSeparator) + "00";
			if (amount.contains(decimalEnding)) {
				amount = amount.replace(decimalEnding, "");
			}
		}

		// strip the grouping separator when the pattern has no decimal places
		String stripSep = String.valueOf(groupingSeparator);
		// In the whole-unit case only the grouping separator is stripped, so 1,200 becomes 1200
		// and is parsed as is.
		amount = zeroDecPlaces ? amount.replace(stripSep, "") : amount;
		// Minor-unit case: all four separator kinds are removed whatever the currency's own
		// separators are, then the value is divided by 100 and sent through String.valueOf and
		// back to a double. For example, 1,234.56 becomes 123456 and then 1234.56.
		Double val = Double.parseDouble(!zeroDecPlaces ? String.valueOf((
				Double.parseDouble(amount
						.replace(".", "")
						.replace(",", "")
						.replace("'", "")
						.replace(" ", "")) / 100)) : amount);
		// The pattern uses . and , as placeholders; after it is applied, the currency's separators
		// are set on the symbols, so output does not follow the device locale. With decimal ','
		// and grouping '.', 1234.56 prints as 1.234,56.
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		format.applyPattern(pattern);
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSeparator);
		symbols.setGroupingSeparator(groupingSeparator);
		format.setDecimalFormatSymbols(symbols);
		return format.format(val);
	}

	/**
	 * Parses yyyy-MM-dd HH:mm:ss text followed by a zone offset such as +0000 into epoch
	 * milliseconds; the offset in the text decides the instant. Text that does not match returns
	 * 0, which callers cannot tell apart from the epoch itself.
	 */
	public static long parseDateMillis(String datetime) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		format.setTimeZone(TimeZone.getDefault());

		Date converted;
		try {
			converted = format.parse(datetime);
			return converted.getTime();
		} catch (ParseException e) {
		}

		return 0;
	}

	/**
	 * Flattens the signature onto a white background, scales it to 60 pixels high and returns it
	 * as Base64 JPEG text; a null bitmap gives an empty string. Drawing onto white first matters
	 * because JPEG has no alpha channel, so transparent areas would otherwise not come out white.
	 * Example: 600 x 200 gives a ratio of 0.3 and a 180 x 60 image, compressed at quality 60.
	 */
	public static String encodeSignature(Bitmap sig) {

		if (sig == null) return "";

		Bitmap sign = Bitmap.createBitmap(sig.getWidth(), sig.getHeight(), sig.getConfig());
		Canvas canvas = new Canvas(sign);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(sig, 0, 0, null);
		
		// scale to a height of 60 pixels, keeping the aspect ratio
		double ratio = (double) 60 / (double) sig.getHeight();
		int width = (int)(ratio * sig.getWidth());
		int height = (int) 60;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Bitmap scaled = Bitmap.createScaledBitmap(sign, width, height, true);
		scaled.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);

		// Base64.DEFAULT breaks the output into lines with newline characters; base64ToBitmap
		// decodes with the same flag.
		return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Inverse of encodeSignature: invalid Base64 makes decode throw, which returns null here, and
	 * bytes that are not an image make decodeByteArray return null as well.
	 */
	public static Bitmap base64ToBitmap(String base64) {
		Bitmap decodedByte = null;
		try {
			byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
			decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		} catch (Exception e) {
			e.getMessage();
			return null;
		}

		return decodedByte;
	}

	/**
	 * Reads the same text form as parseDateMillis and rewrites it in the device's time zone
	 * without the offset, so 10:00:00 +0000 appears as 12:00:00 on a device at +0200. Unparseable
	 * or null input returns null.
	 */
	public static String formatTimestamp(String datetime) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getDefault()); //set to local phone timezone
		Date converted;
		try {
			converted = format.parse(datetime);
			// Reusing the same formatter with a new pattern keeps the device time zone for the
			// output.
			format.applyPattern("yyyy-MM-dd HH:mm:ss");
			return format.format(converted);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Unlike parseDateMillis, a parse failure returns the current time rather than 0, since
	 * converted starts as now and is replaced only on success.
	 */
	public static Date parseTimestamp(String datetime) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		Date converted = new Date();
		try {
			converted = format.parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return converted;
	}

	/**
	 * Uniform value from 0 to 999,999,999 inclusive.
	 */
	public static int generateRandomNumber() {

		Random r = new Random();
		return r.nextInt(1000000000);
	}

	/**
	 * Returns only a currency prefix: the symbol plus a space when currencyIsSymbol is true,
	 * otherwise the bare code with no space.
	 */
	public static String formatAmount(boolean currencyIsSymbol, String currencyCode) {

		return currencyIsSymbol ? currencySymbol(currencyCode) + " " : currencyCode;
	}

	/**
	 * Fills a transaction detail layout from one History record: result text and colour, signed
	 * amounts, optional tip, cashback, initial, cash-advance and currency-conversion rows, card,
	 * EMV and reference fields, the approve or decline header, and loyalty figures. Later steps
	 * depend on earlier ones: the cash-advance block hides rows set just before it, and the
	 * conversion block appends to texts already written. merchantPreferences must be non-null.
	 */
	public static void populateTransactionView(com.velsafen.sdk.History trx, View rootView, MerchantPreferences merchantPreferences) {
		// A null record or view does nothing.
		if (trx == null || rootView == null) return;
			
		String transType = "";
		
		// A status containing pending takes priority over the type. Response code -109 gives the
		// no-connection text, a status equal to pendingSig ignoring case gives the
		// pending-signature text, and anything else gives the pending text.
		if (trx.status != null && trx.status.contains("pending")) {
			
			if (trx.response_code != null 
					&& trx.response_code.equalsIgnoreCase("-109")) {
				
				transType = rootView.getResources().getString(R.string.map_no_connection);
			} else {
				if (trx.status.equalsIgnoreCase("pendingSig")) {
					
					transType = rootView.getResources().getString(R.string.map_pending_sig);
				} else {
					transType = rootView.getResources().getString(R.string.map_pending);
				}
			}
		} else if (trx.type.equalsIgnoreCase("pay")) {
			
			// A voided or void-settled pay row shows void approved. Otherwise -109 shows no
			// connection, code 0 shows transaction approved, and any other code, such as 51, shows
			// transaction declined.
			if (trx.status.equalsIgnoreCase("voided") 
					|| trx.status.equalsIgnoreCase("voidSettled")) {
				
				transType = rootView.getResources().getString(R.string.map_void_approved);
			} else {
				transType = trx.response_code.equalsIgnoreCase("-109") ?  rootView.getResources().getString(R.string.map_no_connection) :
					rootView.getResources().getString(R.string.map_transaction) + " " + 
					(trx.response_code.equalsIgnoreCase("0") ? rootView.getResources().getString(R.string.map_approved) : 
						rootView.getResources().getString(R.string.map_declined) );
			}
		} else if (trx.type.equalsIgnoreCase("cash") || trx.type.equalsIgnoreCase("cheque")) {
			// Cash and cheque rows have no response-code check: a status of exactly settled,
			// case-sensitive, shows approved, and any other status shows refunded.
			transType = trx.status.equals("settled") ? rootView.getResources().getString(R.string.recp_trans_status_approved) : rootView.getResources().getString(R.string.map_transaction_refunded);
		} else if (trx.type.equalsIgnoreCase("void")) {
			
			// Void rows take their result from the response code, then a settled status replaces
			// it with void-settled.
			transType = trx.response_code.equalsIgnoreCase("0") ? rootView.getResources().getString(R.string.map_void_approved) 
				: rootView.getResources().getString(R.string.map_void_declined);
				if (trx.status.equalsIgnoreCase("settled"))
					transType = rootView.getResources().getString(R.string.map_void_settled);
		} else if (trx.type.equalsIgnoreCase("refund")) {
			// Refund rows follow the same order: refund approved or declined, then a settled
			// status overrides it.
			transType = rootView.getResources().getString(R.string.map_refund) + " " +
				(trx.response_code.equalsIgnoreCase("0") ? rootView.getResources().getString(R.string.map_approved) : rootView.getResources().getString(R.string.map_declined));
				if (trx.status.equalsIgnoreCase("settled"))
					transType = rootView.getResources().getString(R.string.map_refund_settled);
		} else if (trx.type.equalsIgnoreCase("installment") 
				|| trx.type.equalsIgnoreCase("authorization")
				|| trx.type.equalsIgnoreCase("authConfirm")) {

			// These three types share the transaction approved or declined text; a type matched by
			// no branch leaves transType empty.
			transType = rootView.getResources().getString(R.string.map_transaction) + " " + 
				(trx.response_code.equalsIgnoreCase("0") ? rootView.getResources().getString(R.string.map_approved) : rootView.getResources().getString(R.string.map_declined));
		}
			
		// authorizations always get their own result text
		if (trx.type.equalsIgnoreCase("authorization"))
		{
            // This runs after the chain above, so for an authorization it also replaces the
            // pending texts: a pending authorization with code 0 shows transaction approved. Only
            // the status voided gives void approved here.
            transType = trx.status.equalsIgnoreCase("voided") ?
                    rootView.getResources().getString(R.string.map_void_approved) :
            rootView.getResources().getString(R.string.map_transaction) + " " +
				(trx.response_code.equalsIgnoreCase("0") ? rootView.getResources().getString(R.string.map_approved) : rootView.getResources().getString(R.string.map_declined));
		}

		((TextView) rootView.findViewById(R.id.transaction_result)).setText(transType);
		
		// For code 0, the text uses the pending colour when the status contains pending and the
		// approve colour otherwise. For other codes the pending colour is used only for a pending
		// status without -109, so a pending -109 row gets the decline colour.
		if (trx.response_code.equalsIgnoreCase("0")) {
			if (trx.status != null && trx.status.contains("pending"))
				((TextView)rootView.findViewById(R.id.transaction_result)).setTextColor(rootView.getResources().getColor(R.color.pending));
			else
				((TextView)rootView.findViewById(R.id.transaction_result)).setTextColor(rootView.getResources().getColor(R.color.approve));
		} else {

			if (trx.status != null && trx.status.contains("pending") && ( trx.response_code == null || !trx.response_code.equalsIgnoreCase("-109")) )
				((TextView)rootView.findViewById(R.id.transaction_result)).setTextColor(rootView.getResources().getColor(R.color.pending));
			else
				((TextView)rootView.findViewById(R.id.transaction_result)).setTextColor(rootView.getResources().getColor(R.color.decline));
		}
		
		// The prefix is the symbol when fgsFlagFour is set, otherwise the code, followed by a
		// space either way.
		String transAmount = merchantPreferences.fgsFlagFour ? currencySymbol(trx.currency_code) + " " : trx.currency_code + " ";
		// Types outside the seven listed, refund for one, get a minus sign unless pending. With
		// code USD and a two-decimal pattern, a settled refund of 1500 shows USD -15.00, while a
		// pending one shows USD 15.00.
		transAmount = !trx.type.equalsIgnoreCase("authConfirm") && !trx.type.equalsIgnoreCase("authorization")
				&& !trx.type.equalsIgnoreCase("installment")
				&& !trx.type.equalsIgnoreCase("pay")
				&& !trx.type.equalsIgnoreCase("cash")
				&& !trx.type.equalsIgnoreCase("void")
				&& !trx.type.equalsIgnoreCase("cheque")
				? ((trx.status != null && trx.status.contains("pending")) ? transAmount + formatAmount(trx.amount, trx.currency_code)
				: transAmount + "-" + formatAmount(trx.amount, trx.currency_code))
				: transAmount + formatAmount(trx.amount, trx.currency_code);
		
		((TextView) rootView.findViewById(R.id.transaction_amount)).setText(transAmount);
		
		boolean hasTip = false;
		boolean hasCashback = false;
		
		// Tips show when the stored tip is above zero or the merchant supports tips. Separators
		// are stripped first, so 1,50 and 1.50 both parse as 150; any other non-digit character
		// makes Long.parseLong throw.
		String tipAmount = trx.tip;
		if (!TextUtils.isEmpty(tipAmount))
		{
			new MerchantPreferences(rootView.getContext());
			tipAmount = tipAmount.replace(",", "").replace(".", "")
					.replace(" ", "").replace("'", "");

			hasTip = (Long.parseLong(tipAmount) > 0 || (MerchantPreferences.isTipsSupported()));

		}
		
		// Unlike the tip, the cashback row shows whenever the amount is non-empty and cashback is
		// available, even when the amount is zero.
		String cashbackAmount = trx.cashback_amount;
		if (!TextUtils.isEmpty(cashbackAmount))
		{
			MerchantPreferences prefs = new MerchantPreferences(rootView.getContext());
			cashbackAmount = cashbackAmount.replace(",", "").replace(".", "")
					.replace(" ", "").replace("'", "");

			Long.parseLong(cashbackAmount);
			hasCashback = prefs.isCashbackAvailable();

		}
		
		// Refunds show the tip with a minus sign; the text is set only when a tip string exists.
		if (hasTip) {
			if (!TextUtils.isEmpty(trx.tip)) {

				String amount = (merchantPreferences.fgsFlagFour ? currencySymbol(trx.currency_code) : trx.currency_code) + " ";
				amount = trx.type.equalsIgnoreCase("refund") ? amount + "-" + formatAmount(trx.tip, trx.currency_code): amount + formatAmount(trx.tip, trx.currency_code);
				((TextView) rootView.findViewById(R.id.transaction_tip)).setText(amount);
			}
			((LinearLayout) rootView.findViewById(R.id.tip_section)).setVisibility(View.VISIBLE);	
		} else {
			((LinearLayout) rootView.findViewById(R.id.tip_section)).setVisibility(View.GONE);
		}
		
		// Cashback follows the same sign rule as the tip.
		if (hasCashback) {
			if (!TextUtils.isEmpty(trx.cashback_amount)) {

				String amount = (merchantPreferences.fgsFlagFour ? currencySymbol(trx.currency_code) : trx.currency_code) + " ";
				amount = trx.type.equalsIgnoreCase("refund") ? amount + "-" + formatAmount(trx.cashback_amount, trx.currency_code): amount + formatAmount(trx.cashback_amount, trx.currency_code);
				((TextView) rootView.findViewById(R.id.transaction_cashback)).setText(amount);
			}
			((LinearLayout) rootView.findViewById(R.id.cashback_section)).setVisibility(View.VISIBLE);	
		} else {
			((LinearLayout) rootView.findViewById(R.id.cashback_section)).setVisibility(View.GONE);
		}
		
		// The initial-amount row is shown only when a tip or cashback row is.
		if (hasTip || hasCashback) {
			if (!TextUtils.isEmpty(trx.initial_amount)) {
				
				String amount = (merchantPreferences.fgsFlagFour ? currencySymbol(trx.currency_code) : trx.currency_code) + " ";
				amount = trx.type.equalsIgnoreCase("refund") ? amount + "-" + formatAmount(trx.initial_amount, trx.currency_code) : amount + formatAmount(trx.initial_amount, trx.currency_code);
				((TextView) rootView.findViewById(R.id.transaction_initial_amount)).setText(amount);
			}
			((LinearLayout) rootView.findViewById(R.id.initialamount_section)).setVisibility(View.VISIBLE);	
		} else {
			((LinearLayout) rootView.findViewById(R.id.initialamount_section)).setVisibility(View.GONE);
		}
		
		// A positive cash advance shows its own row and hides the tip, initial and total rows, so
		// this block must stay after those blocks; the loyalty block below can show the total row
		// again. Pay, cash and void show the advance unsigned, other types with a minus.
		if (!TextUtils.isEmpty(trx.cash_advance_amount) && isPositiveAmount(trx.cash_advance_amount)) {
			String amount = (merchantPreferences.fgsFlagFour ? currencySymbol(trx.currency_code) : trx.currency_code) + " ";
			amount = trx.type.equalsIgnoreCase("pay")
					|| trx.type.equalsIgnoreCase("cash")
					|| trx.type.equalsIgnoreCase("void")
					? amount + formatAmount(trx.cash_advance_amount, trx.currency_code)
				: amount + "-" + formatAmount(trx.cash_advance_amount, trx.currency_code);
			((TextView) rootView.findViewById(R.id.cashadvance)).setText(amount);
			((LinearLayout) rootView.findViewById(R.id.cashadvance_section)).setVisibility(View.VISIBLE);

			((LinearLayout) rootView.findViewById(R.id.tip_section)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.initialamount_section)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.total_amount_section)).setVisibility(View.GONE);
		} else
			((LinearLayout) rootView.findViewById(R.id.cashadvance_section)).setVisibility(View.GONE);
		
		// Conversion rows: the texts already in the initial, tip and cashback views are read back,
		// and the foreign amount is appended in parentheses, so this block must run after those
		// views are set. Without flag four, a tip text of USD 1.00 becomes USD 1.00 (EUR 0.90).
		// Only the main converted amount uses the cached pattern; the others use the fixed
		// #,##0.00 pattern.
		if (!TextUtils.isEmpty(trx.converted_amount)) {
			String convertedAmount = (merchantPreferences.fgsFlagFour ? "(" + currencySymbol(trx.foreign_currency) : "(" + trx.foreign_currency) + " ";
			String convertedInitialAmount = ((TextView)rootView.findViewById(R.id.transaction_initial_amount)).getText().toString();
			String convertedTip = ((TextView)rootView.findViewById(R.id.transaction_tip)).getText().toString();
			String convertedCashback = ((TextView)rootView.findViewById(R.id.transaction_cashback)).getText().toString();
			if (trx.type.equalsIgnoreCase("refund")) {
				convertedAmount = convertedAmount + "-" + formatAmount(trx.converted_amount, trx.foreign_currency);
				
				if (!TextUtils.isEmpty(trx.converted_initial_amount)) {
					convertedInitialAmount = convertedInitialAmount + (merchantPreferences.fgsFlagFour ? "(" + currencySymbol(trx.foreign_currency) + " " : " (" + trx.foreign_currency + " ")	+ "-" + formatAmountWithPattern(trx.converted_initial_amount, trx.foreign_currency, true) + ")";
				}
				
				if (!TextUtils.isEmpty(trx.converted_tip)) {
					convertedTip = convertedTip + (merchantPreferences.fgsFlagFour ? " (" + currencySymbol(trx.foreign_currency) + " " : " (" + trx.foreign_currency + " ") + "-" + formatAmountWithPattern(trx.converted_tip, trx.foreign_currency, true) + ")";
				}
				
				if (!TextUtils.isEmpty(trx.converted_cashback)) {
					convertedCashback = convertedCashback + (merchantPreferences.fgsFlagFour ? " (" + currencySymbol(trx.foreign_currency) + " " : " (" + trx.foreign_currency + " ") + "-" + formatAmountWithPattern(trx.converted_cashback, trx.foreign_currency, true) + ")";
				}
			} else {
				convertedAmount = convertedAmount + formatAmount(trx.converted_amount, trx.foreign_currency);
				
				if (!TextUtils.isEmpty(trx.converted_initial_amount)) {
					convertedInitialAmount = convertedInitialAmount + (merchantPreferences.fgsFlagFour ? " (" + currencySymbol(trx.foreign_currency) + " " : " (" + trx.foreign_currency + " ")	+ formatAmountWithPattern(trx.converted_initial_amount, trx.foreign_currency, true) + ")";
				}
				
				if (!TextUtils.isEmpty(trx.converted_tip)) {
					convertedTip = convertedTip + (merchantPreferences.fgsFlagFour ? " (" + currencySymbol(trx.foreign_currency) + " " : " (" + trx.foreign_currency + " ") + formatAmountWithPattern(trx.converted_tip, trx.foreign_currency, true) + ")";
				}
				
				if (!TextUtils.isEmpty(trx.converted_cashback)) {
					convertedCashback = convertedCashback + (merchantPreferences.fgsFlagFour ? " (" + currencySymbol(trx.foreign_currency) + " " : " (" + trx.foreign_currency + " ") + formatAmountWithPattern(trx.converted_cashback, trx.foreign_currency, true) + ")";
				}
			}
			// Closes the parenthesis opened with the foreign currency prefix, giving for example
			// (EUR 12.00), or (EUR -12.00) for a refund.
			convertedAmount = convertedAmount + ")";
			((TextView) rootView.findViewById(R.id.converted_amount)).setText(convertedAmount);
			((TextView) rootView.findViewById(R.id.converted_amount)).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.transaction_initial_amount)).setText(convertedInitialAmount);
			((TextView) rootView.findViewById(R.id.transaction_tip)).setText(convertedTip);
			((TextView) rootView.findViewById(R.id.transaction_cashback)).setText(convertedCashback);
			
			((TextView) rootView.findViewById(R.id.transaction_exchange_rate)).setText(trx.exchange_rate);
			((LinearLayout) rootView.findViewById(R.id.dcc_section)).setVisibility(View.VISIBLE);
		} else {
			((TextView) rootView.findViewById(R.id.converted_amount)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.dcc_section)).setVisibility(View.GONE);
		}
		
		// formatTimestamp returns null for an unparseable date, which leaves the date view empty.
		setCardBrandIcon(((ImageView)rootView.findViewById(R.id.card_type)), trx.card_type);
		((TextView)rootView.findViewById(R.id.transaction_date)).setText(formatTimestamp(trx.transaction_date));
		
		((TextView)rootView.findViewById(R.id.transaction_num)).setText(trx.transaction_num);
		((TextView)rootView.findViewById(R.id.transaction_ref)).setText(trx.transaction_ref);
		
		// Name and card number are trimmed; null or blank values clear the views instead of
		// leaving earlier text.
		if (trx.ccname != null && !TextUtils.isEmpty(trx.ccname.trim()))
			((TextView)rootView.findViewById(R.id.transaction_ccname)).setText(trx.ccname.trim());
		else
			((TextView)rootView.findViewById(R.id.transaction_ccname)).setText("");
		
		if (trx.ccnum != null && !TextUtils.isEmpty(trx.ccnum.trim()))
			((TextView)rootView.findViewById(R.id.transaction_ccnum)).setText(trx.ccnum.trim());
		else
			((TextView)rootView.findViewById(R.id.transaction_ccnum)).setText("");

		((TextView) rootView.findViewById(R.id.transaction_order_info)).setText(trx.order_info);
		
		String merchant_string = trx.merchant_id;
		String merchantname_string = trx.merchant_name;
		String terminal_id = trx.terminal_id;
		String auth_code = trx.auth_code;
		
		((TextView) rootView.findViewById(R.id.merchantid_value)).setText(merchant_string);
		((TextView) rootView.findViewById(R.id.merchant_name_value)).setText(merchantname_string);
		((TextView) rootView.findViewById(R.id.terminalid_value)).setText(terminal_id);
		
		if (!TextUtils.isEmpty(auth_code)) {
			((TextView) rootView.findViewById(R.id.transaction_auth_code)).setText(auth_code);
			rootView.findViewById(R.id.auth_code_section).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.auth_code_section).setVisibility(View.GONE);
		}
				
		String tsi = trx.tsi;
		if (!TextUtils.isEmpty(tsi)) {
			((TextView)rootView.findViewById(R.id.transaction_tsi)).setText(tsi);
			rootView.findViewById(R.id.tsi_section).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.tsi_section).setVisibility(View.GONE);
		
		String tvr = trx.tvr;
		if (!TextUtils.isEmpty(tvr)) {
			((TextView)rootView.findViewById(R.id.transaction_tvr)).setText(tvr);
			rootView.findViewById(R.id.tvr_section).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.tvr_section).setVisibility(View.GONE);
		
		// The TC row needs both a value and fgsFlagSix.
		if (TextUtils.isEmpty(trx.tc) || !merchantPreferences.fgsFlagSix) {
			rootView.findViewById(R.id.tc_section).setVisibility(View.GONE);
		} else {
			((TextView)rootView.findViewById(R.id.transaction_tc)).setText(trx.tc);
			rootView.findViewById(R.id.tc_section).setVisibility(View.VISIBLE);
		}
		
		String cvm = trx.cvm_result;
		if (!TextUtils.isEmpty(cvm)) {
			((TextView)rootView.findViewById(R.id.transaction_cvm)).setText(cvm);
			rootView.findViewById(R.id.cvm_section).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.cvm_section).setVisibility(View.GONE);
		
		// The AID row's visibility follows the AID alone. The label and AID texts are set only
		// when present, so an empty value leaves whatever text the view held before.
		if (TextUtils.isEmpty(trx.aid)) {	
			rootView.findViewById(R.id.aid_section).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.aid_section).setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(trx.application_label)){

			((TextView) rootView.findViewById(R.id.application_label)).setText(trx.application_label);
		}
		if (!TextUtils.isEmpty(trx.aid)) {
			((TextView) rootView.findViewById(R.id.transaction_aid)).setText(trx.aid);
		}
		
		if (!TextUtils.isEmpty(trx.installment_months)) {
			((TextView)rootView.findViewById(R.id.transaction_inst_sched)).setText(trx.installment_months);
			rootView.findViewById(R.id.installment_schedule_section).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.installment_schedule_section).setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(trx.installment_plan)) {
			((TextView)rootView.findViewById(R.id.transaction_inst_plan)).setText(trx.installment_plan);
			rootView.findViewById(R.id.installment_plan_section).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.installment_plan_section).setVisibility(View.GONE);
		
		// Each reference row shows when its value is non-empty, with the label stored on the
		// record.
		if (!TextUtils.isEmpty(trx.ref1_value)) {
			((TextView)rootView.findViewById(R.id.ref1_label)).setText(trx.ref1_label);
			((TextView)rootView.findViewById(R.id.ref1_value)).setText(trx.ref1_value);
			rootView.findViewById(R.id.ref1).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.ref1).setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(trx.ref2_value)) {
			((TextView)rootView.findViewById(R.id.ref2_label)).setText(trx.ref2_label);
			((TextView)rootView.findViewById(R.id.ref2_value)).setText(trx.ref2_value);
			rootView.findViewById(R.id.ref2).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.ref2).setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(trx.ref3_value)) {
			((TextView)rootView.findViewById(R.id.ref3_label)).setText(trx.ref3_label);
			((TextView)rootView.findViewById(R.id.ref3_value)).setText(trx.ref3_value);
			rootView.findViewById(R.id.ref3).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.ref3).setVisibility(View.GONE);
		
		if (!TextUtils.isEmpty(trx.ref4_value)) {
			((TextView)rootView.findViewById(R.id.ref4_label)).setText(trx.ref4_label);
			((TextView)rootView.findViewById(R.id.ref4_value)).setText(trx.ref4_value);
			rootView.findViewById(R.id.ref4).setVisibility(View.VISIBLE);
		} else
			rootView.findViewById(R.id.ref4).setVisibility(View.GONE);
		
		// For a non-zero code the decline line is shown. A pending row without -109 tints that
		// line with the pending colour, hides the decline header and clears the message. Other
		// cases show the header and the message as the code in parentheses followed by the
		// response message, for example (-109) and then the text.
		if (!trx.response_code.equalsIgnoreCase("0"))
		{
			((LinearLayout) rootView.findViewById(R.id.approve_line)).setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.decline_line)).setVisibility(View.VISIBLE);
			if (trx.status != null && trx.status.contains("pending")) {
				if (trx.response_code != null && trx.response_code.equalsIgnoreCase("-109")) {
					((LinearLayout) rootView.findViewById(R.id.header_decline)).setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.transaction_msg)).setText("(" + trx.response_code + ") " + trx.response_msg);	
				} else {
					((LinearLayout) rootView.findViewById(R.id.header_decline)).setVisibility(View.GONE);
					((LinearLayout) rootView.findViewById(R.id.decline_line)).setBackgroundColor(rootView.getResources().getColor(R.color.pending));
					((TextView) rootView.findViewById(R.id.transaction_msg)).setText("");
				}
				
			} else {
				((LinearLayout) rootView.findViewById(R.id.header_decline)).setVisibility(View.VISIBLE);
				((TextView) rootView.findViewById(R.id.transaction_msg)).setText("(" + trx.response_code + ") " + trx.response_msg);
			}
			
			
		}
		else
		{
			// For code 0, a pending row shows the decline line tinted pending in place of the
			// approve line; the decline header and message are cleared in both cases.
			if (trx.status != null && trx.status.contains("pending")) {
				
				((LinearLayout) rootView.findViewById(R.id.approve_line)).setVisibility(View.GONE);
				((LinearLayout) rootView.findViewById(R.id.decline_line)).setBackgroundColor(rootView.getResources().getColor(R.color.pending));
				((LinearLayout) rootView.findViewById(R.id.decline_line)).setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) rootView.findViewById(R.id.approve_line)).setVisibility(View.VISIBLE);
				((LinearLayout) rootView.findViewById(R.id.decline_line)).setVisibility(View.GONE);
			}
			((LinearLayout) rootView.findViewById(R.id.header_decline)).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.transaction_msg)).setText("");
		}
		// The detail section is made visible only after every field above is filled.
		rootView.findViewById(R.id.transaction_detail_section).setVisibility(View.VISIBLE);
		// Loyalty
		if (!TextUtils.isEmpty(trx.loyalty_json)) {
			((LinearLayout) rootView.findViewById(R.id.loyalty_json)).setVisibility(View.VISIBLE);
			((LinearLayout) rootView.findViewById(R.id.total_amount_section)).setVisibility(View.VISIBLE);
			// Loyalty JSON needs the keys adjustedAmount, redemption, previousBalance, award,
			// balance and xlsTrxId. A missing key throws JSONException at that read; the exception
			// is caught and printed, so views set before the failure keep their new text and the
			// rest stay unchanged.
			JSONObject json_loyalty = null;
			try {
				json_loyalty = new JSONObject(trx.loyalty_json);

				if (!TextUtils.isEmpty(json_loyalty.getString("adjustedAmount"))) {
					// #.00 gives two decimals, which formatAmount then reads as minor units after
					// stripping separators: 12.5 becomes 12.50, then 1250, then 12.50, and 0.5
					// becomes .50, then 50, then 0.50. The total adds redemption to adjustedAmount
					// first, so 10 and 2.5 show 12.50.
					DecimalFormat df = new DecimalFormat("#.00");

					String payAmount = merchantPreferences.fgsFlagFour ? (currencySymbol(trx.currency_code) + " ") : (trx.currency_code + " ");
					payAmount =  trx.type.equalsIgnoreCase("refund")
				? (payAmount + "-" + formatAmount(df.format(Double.valueOf(json_loyalty.getString("adjustedAmount"))), trx.currency_code))
							: (payAmount + formatAmount(df.format(Double.valueOf(json_loyalty.getString("adjustedAmount"))), trx.currency_code));

					((TextView) rootView.findViewById(R.id.payment_amount)).setText(payAmount);

					String totalAmount = merchantPreferences.fgsFlagFour ? (currencySymbol(trx.currency_code) + " ") : (trx.currency_code + " ");
					totalAmount = trx.type.equalsIgnoreCase("refund")
							? (totalAmount + "-" + formatAmount(df.format(Double.valueOf(json_loyalty.getString("adjustedAmount")) + Double.valueOf(json_loyalty.getString("redemption"))), trx.currency_code))
							: (totalAmount + formatAmount(df.format(Double.valueOf(json_loyalty.getString("adjustedAmount")) + Double.valueOf(json_loyalty.getString("redemption"))), trx.currency_code));
					((TextView) rootView.findViewById(R.id.transaction_total_amount)).setText(totalAmount);
				}


				((TextView) rootView.findViewById(R.id.points_initial_balance)).setText(json_loyalty.getString("previousBalance"));
				((TextView) rootView.findViewById(R.id.points_redeemed)).setText(json_loyalty.getString("redemption"));

				// org.json returns the text null for a JSON null value, so both that and an empty
				// award show 0.0.
				if (!json_loyalty.getString("award").equals("null") && !TextUtils.isEmpty(json_loyalty.getString("award")))
					((TextView) rootView.findViewById(R.id.points_awarded)).setText(json_loyalty.getString("award"));
				else
					((TextView) rootView.findViewById(R.id.points_awarded)).setText("0.0");

				((TextView) rootView.findViewById(R.id.points_balance)).setText(json_loyalty.getString("balance"));

				((TextView) rootView.findViewById(R.id.loyalty_ID)).setText("" + json_loyalty.getLong("xlsTrxId"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without a network, the no-internet message is shown in place of the code-specific one.
	 */
	public static void showFgsPinError(Context context, int code) {
		if (!VelsafenInterface.getInstance().isNetworkAvailable(context)) {
			showAlert(context, "", context.getResources()
					.getString(R.string.error_no_internet_fgs));
		} else {
			showAlert(context, "", fgsErrorMessage(context, code));
		}
	}

	/**
	 * The message is prefixed with the code as a negative number, so 12 and -12 both give (-12)
	 * followed by the text; unknown codes use the generic message.
	 */
	public static String fgsErrorMessage(Context context, int code) {
		String message;
		switch (code) {
			case ErrorCodes.FGS_ERROR_TIME_SYNC:
				message = context.getResources().getString(R.string.error_time_sync);
				break;
			case ErrorCodes.FGS_ERROR_INVALID_PIN:
				message = context.getResources().getString(R.string.error_invalid_pin);
				break;
			case ErrorCodes.FGS_ERROR_MEMBER_BLOCKED:
				message = context.getResources().getString(R.string.error_member_blocked);
				break;
			case ErrorCodes.FGS_ERROR_DEVICE_BLOCKED:
				message = context.getResources().getString(R.string.error_device_blocked);
				break;
			case ErrorCodes.FGS_ERROR_AUTHENTICATE_FAIL:
				message = context.getResources().getString(R.string.error_authenticate_fail);
				break;
			default:
				message = context.getResources().getString(R.string.error_fgs_others);
		}

		return "(-" + Math.abs(code) + ") " + message;
	}

	/**
	 * Unknown codes fall back to the generic location message.
	 */
	public static String locationErrorMessage(Context context, int code) {
		String message;
		switch (code) {
			case ErrorCodes.GEO_LOCATION:
				message = context.getResources().getString(R.string.error_location);
				break;
			case ErrorCodes.GEO_LOCATION_MOCK:
				message = context.getResources().getString(R.string.error_location_mock);
				break;
			case ErrorCodes.GEO_FENCING:
				message = context.getResources().getString(R.string.error_location_fencing);
				break;
			case ErrorCodes.GEO_LOCATION_DISABLE:
				message = context.getResources().getString(R.string.error_location_disabled);
				break;
			default:
				message = context.getResources().getString(R.string.error_location_others);
		}

		return message;
	}

	/**
	 * Only a disabled location service gets a title; every other code, the other location codes
	 * included, gives an empty title.
	 */
	public static String getErrorTitle(Context context, int code) {
		String message;
		switch (code) {
			case ErrorCodes.GEO_LOCATION:
				message = "";
				break;
			case ErrorCodes.GEO_LOCATION_MOCK:
				message = "";
				break;
			case ErrorCodes.GEO_FENCING:
				message = "";
				break;
			case ErrorCodes.GEO_LOCATION_DISABLE:
				message = context.getResources().getString(R.string.location_service_disabled);
				break;
			default:
				message = "";
		}

		return message;
	}

	/**
	 * Codes other than the three listed return an empty string, not a generic message.
	 */
	public static String connectionErrorMessage(Context context, int code) {
		String message = "";
		switch (code) {
			case ErrorCodes.INIT_FAILED:
				message = context.getResources().getString(R.string.error_initialize_sdk);
				break;
			case ErrorCodes.CERTIFICATE_ERROR:
				message = context.getResources().getString(R.string.error_certificate);
				break;
			case ErrorCodes.CONNECTION_ERROR:
				message = context.getResources().getString(R.string.error_connection);
				break;
		}

		return message;
	}

	/**
	 * SSL_TIMEOUT and any unknown code share the timeout message.
	 */
	public static String getSslErrorMessage(Context context, int code) {
		String message;
		switch (code) {
			case ErrorCodes.SSL_TOKEN_EXPIRED:
				message = context.getResources().getString(R.string.error_ssl_token_expired);
				break;
			case ErrorCodes.SSL_TOKEN_NOT_MATCH:
				message = context.getResources().getString(R.string.error_token_not_match);
				break;
			case ErrorCodes.SSL_TIMEOUT:
			default:
				message = context.getResources().getString(R.string.error_ssl_timeout);
		}

		return message;
	}

	/**
	 * Full-screen loading dialog with no title. It replaces loadingDialog without closing a
	 * previous one and sets the shared progressShowing flag, which hideProgress clears.
	 */
	public static void showProgress(Context context) {
		loadingDialog = new Dialog(context, R.style.ProgressDialogTheme);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.loading);
		loadingDialog.show();
		progressShowing = true;
	}

	/**
	 * Horizontal 0 to 100 progress bar that neither back nor an outside touch can close. Its only
	 * button is Cancel, which runs progressListener or a no-op; pair it with setProgress and
	 * dismissProgress.
	 */
	public static void showProgress(Context context, DialogInterface.OnClickListener progressListener) {

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle(context.getString(R.string.autoconfig_processing_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setIndeterminate(false);

		progressListener = progressListener != null ? progressListener : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		};

		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel_label), progressListener);

		progressDialog.show();
		progressShowing = true;
	}

	/**
	 * The percentage is truncated, so 42.9 shows as 42. The flag is shared with the loading
	 * dialog, so call this only after showProgress(Context, listener).
	 */
	public static void setProgress(double percentage) {
		if (progressShowing) {
			progressDialog.setProgress((int) percentage);
		}
	}

	/**
	 * Closes only the loading dialog; the shared flag is cleared only when that dialog was
	 * actually showing.
	 */
	public static void hideProgress(){
		if (loadingDialog != null && loadingDialog.isShowing() && progressShowing) {
			loadingDialog.dismiss();
			progressShowing = false;
		}
	}

	/**
	 * Closes only the progress bar dialog and clears the shared flag.
	 */
	public static void dismissProgress(){
		if ( progressDialog != null && progressDialog.isShowing() && progressShowing) {
			progressDialog.dismiss();
			progressShowing = false;
		}
	}

	/**
	 * True from either showProgress variant until the matching hide or dismiss call.
	 */
	public static boolean isProgressShowing() {
		return progressShowing;
	}

	/**
	 * Passes R.layout.actionbar_view and R.drawable.icon_close to the bar, then finds the title
	 * and badge views by id; the badge count is hidden. It differs from setupActionBar only by the
	 * call taking icon_close.
	 */
	public static void setActionBarTitle(final android.support.v7.app.c activity, String title) {
		activity.e().a().a(0.0F);
		activity.e().a().c();
		activity.e().a().b(23);
		activity.e().a().a();
		activity.e().a().a(R.layout.actionbar_view);
		activity.e().a().c(R.drawable.icon_close);

		// title from the custom action bar layout closes the activity
		TextView titleText = (TextView) activity.e().a().d().findViewById(R.id.title);
		titleText.setText(title);
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		((TextView) activity.e().a().d().findViewById(R.id.title_badge_count)).setVisibility(View.GONE);
	}

	/**
	 * Same steps as setActionBarTitle without the call that takes R.drawable.icon_close.
	 */
	public static void setupActionBar(final android.support.v7.app.c activity, String title) {

		activity.e().a().a(0.0F);
		activity.e().a().c();
		activity.e().a().b(23);
		activity.e().a().a();
		activity.e().a().a(R.layout.actionbar_view);

		TextView titleText = (TextView) activity.e().a().d().findViewById(R.id.title);
		titleText.setText(title);
		titleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		((TextView) activity.e().a().d().findViewById(R.id.title_badge_count)).setVisibility(View.GONE);
	}

	/**
	 * Signature variant: passes 17 instead of 23 and its own signature layout, and makes two extra
	 * calls only when shouldHaveBack is true. The title is set on signature_title without a click
	 * handler, so tapping it does not finish the activity.
	 */
	public static void setupSignatureActionBar(android.support.v7.app.c activity, String title, boolean shouldHaveBack) {

		activity.e().a().a(0.0F);
		activity.e().a().c();
		activity.e().a().b(17);
		if (shouldHaveBack) {
			activity.e().a().b();
			activity.e().a().a(true);
		}
		activity.e().a().a();
		activity.e().a().a(R.layout.actionbar_view_signature);

		TextView titleText = (TextView) activity.e().a().d().findViewById(R.id.signature_title);
		titleText.setText(title);
	}

	/**
	 * Strips separators from a string amount and appends "00"
	 * when the amount pattern has no decimal places
	 */
	public static String normalizeAmount(String amount) {
	    // With a pattern that has decimals, 1,234.56 gives 123456; with a whole-unit pattern such
	    // as #,##0, 1,234 gives 123400. Null or empty input gives an empty string, or 00 under a
	    // whole-unit pattern, and the pattern is loaded and cached first if needed.
	    String amount2 = "";
	    if (!TextUtils.isEmpty(amount)) {
	    	amount2 = amount.replace(",", "").replace(".", "")
                .replace(" ", "").replace("'", "");
	    }
		if (TextUtils.isEmpty(amountPattern)) {
			new MerchantPreferences(null);
			amountPattern = MerchantPreferences.getCurrencyFormat();
		}
		return amountPattern.contains(".") ? amount2 : amount2 + "00";
	}
	
	/**
	 * Adds up to three amounts as minor-unit integers after stripping dots, commas, spaces and
	 * apostrophes, then appends 00 under a whole-unit pattern. With a decimal pattern, 10.00, 2.50
	 * and null give 1000 + 250 + 0 = 1250. All inputs must carry the same number of decimal
	 * digits, since 10 and 2.50 would sum to 260. A null or empty first amount counts as 0, an
	 * empty added amount is skipped, and non-digit text makes Long.parseLong throw.
	 */
	public static String sumAmounts(String amount, String addAmount, String addAmount2) {
		String amount2 = "";
	    if (!TextUtils.isEmpty(amount)) {
	    	amount2 = amount.replace(",", "").replace(".", "")
	                .replace(" ", "").replace("'", "");
	    } else {
	    	amount2 = "0";
	    }
		
	    String addAmountString = "0";
		if (addAmount != null) {
			addAmountString = addAmount.replace(",", "").replace(".", "")
	                .replace(" ", "").replace("'", "");
		}
		String addAmount2String = "0";
		if (addAmount2 != null) {
			addAmount2String = addAmount2.replace(",", "").replace(".", "")
	                .replace(" ", "").replace("'", "");
		}
		
		if (!TextUtils.isEmpty(addAmountString)) {
			amount2 = String.valueOf(Long.parseLong(amount2) + Long.parseLong(addAmountString));
		}
		
		if (!TextUtils.isEmpty(addAmount2String)) {
			amount2 = String.valueOf(Long.parseLong(amount2) + Long.parseLong(addAmount2String));
		}

		if (TextUtils.isEmpty(amountPattern)) {
			new MerchantPreferences(null);
			amountPattern = MerchantPreferences.getCurrencyFormat();
		}
		return amountPattern.contains(".") ? amount2 : amount2 + "00";
	}
	
	/**
	 * Maps a lower-case brand key to its display name through the shared AppConstants.extraValues
	 * map, which is filled here only while it is empty; if any entry was put there first, these
	 * names are never added. Lookup is exact and case-sensitive, and an unknown key is returned
	 * unchanged.
	 */
	public static String cardBrandName(String card) {
		if (com.lanmenex.swiffpay.adapters.AppConstants.extraValues.isEmpty()) {

			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("mastercard", "MasterCard");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("visa", "Visa");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("amex", "American Express");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("diners", "Diners Club");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("discover", "Discover");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("jcb", "JCB");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("cup", "UnionPay");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("maestro", "Maestro");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("gim", "GIM");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("readycash", "ReadyCash");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("cash", "Cash");
			com.lanmenex.swiffpay.adapters.AppConstants.extraValues.put("cheque", "Cheque");
		}

		if (com.lanmenex.swiffpay.adapters.AppConstants.extraValues.containsKey(card)) {
			return com.lanmenex.swiffpay.adapters.AppConstants.extraValues.get(card);
		} else {
			return card;			
		}
	}
	
	/**
	 * Matching ignores case; gim, readycash, unrecognized brands and empty values all get the
	 * unknown-card icon.
	 */
	public static void setCardBrandIcon(ImageView v, String card) {
        if (!TextUtils.isEmpty(card)) {
            if (card.equalsIgnoreCase("visa")) {
            	v.setImageResource(R.drawable.icon_visa);
            } else if (card.equalsIgnoreCase("mastercard")) {
            	v.setImageResource(R.drawable.icon_mastercard);
            } else if (card.equalsIgnoreCase("amex")) {
            	v.setImageResource(R.drawable.icon_amex);
            } else if (card.equalsIgnoreCase("diners")) {
            	v.setImageResource(R.drawable.icon_diners);
            } else if (card.equalsIgnoreCase("discover")) {
            	v.setImageResource(R.drawable.icon_discover);
            } else if (card.equalsIgnoreCase("jcb")) {
            	v.setImageResource(R.drawable.icon_jcb);
            } else if (card.equalsIgnoreCase("cup")) {
            	v.setImageResource(R.drawable.icon_cup);
            } else if (card.equalsIgnoreCase("maestro")) {
            	v.setImageResource(R.drawable.icon_maestro);
            } else if (card.equalsIgnoreCase("gim")
            		|| card.equalsIgnoreCase("readycash")) {
            	v.setImageResource(R.drawable.icon_unknown_cc);
            } else if (card.equalsIgnoreCase("cash")) {
            	v.setImageResource(R.drawable.icon_receipt_cash);
            } else if (card.equalsIgnoreCase("cheque")) {
            	v.setImageResource(R.drawable.icon_receipt_cheque);
            } else {
            	v.setImageResource(R.drawable.icon_unknown_cc);
            }
        } else {
        	v.setImageResource(R.drawable.icon_unknown_cc);
        }
    }
	
	/**
	 * Removes dots, commas, spaces and apostrophes without regard to which is the decimal
	 * separator, so 1,234.56 and 1.234,56 both give 123456; null throws NullPointerException.
	 */
	public static String toPlainAmount(String amount) {
	    return amount.replace(".", "").replace(",", "")
                .replace(" ", "").replace("'", "");
	}
	
	public static boolean isCardMode(){
		// interAppMode forces inactive. Otherwise the session is active until the current time passes
		// lastTime, in milliseconds.
		if (com.lanmenex.swiffpay.adapters.AppConstants.interAppMode)
			return false;

		return com.lanmenex.swiffpay.adapters.AppConstants.lastTime >= System.currentTimeMillis();
	}

	/**
	 * Restarts the inactivity timeout of a staff session that is still running; an expired
	 * session stays expired, so no PIN check is skipped.
	 */
	public static void resetTimeout() {
		if (com.lanmenex.swiffpay.adapters.AppConstants.lastTime >= System.currentTimeMillis()) {
			// The timeout is added to the current time in milliseconds, so a value of 300000 ends
			// the session five minutes after this call.
			com.lanmenex.swiffpay.adapters.AppConstants.lastTime = System.currentTimeMillis() + MerchantPreferences.getSessionTimeOut();
		}
	}

	/**
	 * Drops the cached amount pattern, so rows reloaded after a settlement change are formatted
	 * from the stored currency format again.
	 */
	public static void clearTransactionCache() {
		amountPattern = "";
	}

	/**
	 * Returns whatever the SDK merchant list holds under mid, cast to String, so the list must map
	 * merchant ids to strings.
	 */
	public static String formatMerchantId(String mid) {

		return (String) VelsafenInterface.getInstance().getMerchantList().get(mid);
	}

	/**
	 * Shows the custom_toast layout as a long toast at the top center, 500 pixels down; unlike the
	 * alerts it is not stored and needs no dismissal.
	 */
	public static void showTitledAlert(Activity activity, String title, String message) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) activity.findViewById(R.id.toast_layout_root));
		TextView titleText = (TextView) layout.findViewById(R.id.header);
		TextView messageText = (TextView) layout.findViewById(R.id.message);
		
		titleText.setText(title);
		messageText.setText(message);

		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 500);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Shows the given cashback dialog, or builds one with an amount field when null. The built
	 * dialog is assigned only to the parameter, so the caller's variable stays null and the next
	 * call builds a fresh dialog. ctx must be an Activity.
	 */
	public static void showCashbackDialog(Context ctx, AlertDialog cashbackDialog, final String currencyCode,
			DialogInterface.OnClickListener onAddCashback, DialogInterface.OnClickListener onCancelCashback,
			boolean currencyIsSymbol) {
		// A finishing activity cannot host a new window, so nothing is shown then.
		if (((Activity) ctx).isFinishing()) {
			return;
		}

		if (cashbackDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(((Activity) ctx));


			LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
			View layout = inflater.inflate(R.layout.addcashback_dialog,
					null);
			final EditText cashbackValue = (EditText) layout.findViewById(R.id.cashback_value);
			// The hint is zero formatted with the cached pattern, for example 0.00.
			cashbackValue.setHint(formatAmount("0", currencyCode, false));
			((TextView) layout.findViewById(R.id.currency)).setText(currencyIsSymbol ? currencySymbol(currencyCode) : currencyCode);
			InputFilter[] filterArray = new InputFilter[1];
			new MerchantPreferences(null);
			// Caps the field at the merchant's maximum length; the filter also applies to the
			// reformatted text, separators included.
			filterArray[0] = new InputFilter.LengthFilter(MerchantPreferences.getMaxAmountLength());
			cashbackValue.setFilters(filterArray);
			cashbackValue.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// reformat only on plain insertions or deletions, not on replacements
					boolean flag = true;
					// Example: typing 3 after 1.2 is an insertion (count 1, before 0), so 123 is
					// formatted as 1.23. The setText below replaces the whole text with before and
					// count both non-zero, which this test treats as a replacement, so the
					// listener does not reformat its own change.
					if (s.length() == 0) {
						flag = false;
					} else if ((count > 1 || before != 0) &&
							(count > 0 || before <= 0) &&
							(count <= 1 || before != 0)) {
						flag = false;
					}

					if (flag) {
						String amount = s.toString();
						amount = amount.replace(",", "").replace(" ", "")
								.replace("'", "").replace(".", "");
						// Separators are removed first so the digits are read as minor units
						// again.
						amount = PaymentUtils.formatAmount(amount, currencyCode);
						cashbackValue.setText(amount);
						// Moves the cursor to the end, since setText would otherwise leave it at
						// the start.
						Selection.setSelection(cashbackValue.getText(), cashbackValue.length());
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			builder.setView(layout)
					.setTitle(R.string.header_add_cashback)
					.setPositiveButton(R.string.yes, onAddCashback)
					.setNegativeButton(R.string.no, onCancelCashback);
			builder.setCancelable(false);
			cashbackDialog = builder.create();
			// Asks for the keyboard to be shown when the dialog window gets focus.
			cashbackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		cashbackDialog.show();
	}

	/**
	 * Expects plain digits: null or empty counts as 0, so an empty amount against threshold 0
	 * gives false, and any separator makes Long.parseLong throw.
	 */
	public static boolean isAmountGreaterThan(String amount, long threshold) {
		long longAmount = 0L;
		if (!TextUtils.isEmpty(amount)) {
			longAmount = Long.parseLong(amount);
		}
		return (longAmount > threshold);
	}

	/**
	 * Tip takes priority over cashback: the cashback text is built only when no tip message
	 * applies. Both need the command to be exactly pay, void or refund; otherwise the result is
	 * empty.
	 */
	public static String buildSignMessage(Context ctx, MerchantPreferences p, String command,
										  String tipAmount, String cashbackAmount) {
		String message = "";
		if (!TextUtils.isEmpty(tipAmount) && MerchantPreferences.isTipsSupported() &&
					(command.equals("pay") ||
					command.equals("void") ||
					command.equals("refund")))
		{
			message = String.format(ctx.getResources().getString(R.string.sign_tip_message_2), tipAmount);
		} else if (!TextUtils.isEmpty(cashbackAmount) && p.isCashbackAvailable() &&
				(command.equals("pay") ||
						command.equals("void") ||
						command.equals("refund"))) {
			message = String.format(ctx.getResources().getString(R.string.sign_cashback_message2), cashbackAmount);
		}

		return message;
	}

	/**
	 * Counts digits after stripping separators: 1,234,567,890.12 has 12 and returns false, while
	 * 13 digits return true.
	 */
	public static boolean isLongerThan12Digits(String amount) {
		String stripSep = toPlainAmount(amount);
		return stripSep.length() > 12;
	}

	/**
	 * Only commas and dots are removed, so 0.00 is not positive and 1.00 is; a space or apostrophe
	 * makes Long.parseLong throw.
	 */
	public static boolean isPositiveAmount(String amount) {
		if (TextUtils.isEmpty(amount)) return false;

		return Long.parseLong(amount.replace(",", "").replace(".", "")) > 0;
	}

	/**
	 * Letters, digits and dots are stripped from the Java symbol, which depends on the default
	 * locale, so a symbol such as US$ becomes $; if nothing remains, the code itself is returned.
	 * An unknown code makes Currency.getInstance throw IllegalArgumentException, and an empty or
	 * null code is returned as given.
	 */
	public static String currencySymbol(String code) {
		String symbol = "";
		if (!TextUtils.isEmpty(code)) {
			symbol = Currency.getInstance(code).getSymbol().replaceAll("[a-zA-Z0-9.]","");
		}
		if (TextUtils.isEmpty(symbol)) {
			symbol = code;
		}

		return symbol;
	}

	/**
	 * Synchronized on the class like the other database helpers. Code -108 only updates the status
	 * and response of the stored row matching order_info; any other code turns the map into a
	 * History row and saves it, except for void commands. The map is changed in place, gaining
	 * type, status, merchant_id and terminal_id. transaction_response_code must be present, and
	 * command too unless the code is -108.
	 */
	public static synchronized void saveTransactionResult(Context context, HashMap<String, String> hash) {

		hash.toString();
		DBModel dbModel = DBModel.getInstance(context);
		String responseCode = hash.get("transaction_response_code");
		String responseMessage = hash.get("transaction_message");
		String reqId = hash.get("order_info");
		String reqStatus = hash.get("status");

		if (responseCode.equalsIgnoreCase("-108")) {
			com.velsafen.sdk.History.updateStatus(dbModel.getDatabase(true), reqId, "", reqStatus, responseCode, responseMessage);
		}
		else {
			String transType = hash.get("command");
			hash.put("type", transType);
			// A settled flag of true, in any case, forces the status to settled; a missing flag or
			// any other value keeps the incoming status.
			reqStatus = hash.containsKey("is_settled") ? hash.get("is_settled").equalsIgnoreCase("true") ? "settled" : reqStatus : reqStatus;
			hash.put("status", reqStatus);

			hash.put("merchant_id", hash.get("pg_mid"));
			hash.put("terminal_id", hash.get("pg_setting1"));

			if (!transType.equals("void") ){
				com.velsafen.sdk.History transaction = new com.velsafen.sdk.History(hash);
				transaction.saveToDB(dbModel.getDatabase(true));
			}

		}
	}

	/**
	 * Shares the class lock with saveTransactionResult, so a count never overlaps a save made
	 * through it.
	 */
	public static synchronized int getPendingTransactionCount(Context context) {

		DBModel dbModel = DBModel.getInstance(context);
		int pending = com.velsafen.sdk.History.pendingTransactionCount(dbModel.getDatabase(false));
		return pending;
	}

	public static synchronized ArrayList<String> getPendingList(Context context) {

		DBModel dbModel = DBModel.getInstance(context);
		return com.velsafen.sdk.History.getPendingList(dbModel.getDatabase(true));
	}

	/**
	 * Turns a result map into an Intent for intentClass. A null map gives only an error reason,
	 * and a map without a response code gives its message or a generic server error; otherwise
	 * fields are copied under the receiver's key names. Amounts are reformatted with the fixed
	 * #,##0.00 pattern and the merchant's own currency separators, not those of the map's
	 * currency. merchant_name and command are added for any non-null map.
	 */
	public static Intent buildResultIntent(Context context, HashMap<String, String> map, Class intentClass, String commandType, String merchantName) {
		MerchantPreferences merchantPreferences = new MerchantPreferences(context);

		Intent payIntent = new Intent(context, intentClass);

		if (map == null) {
			payIntent.putExtra("reason_msg", context.getResources().getString(R.string.error_connecting_server));
		} else {
			if (map.containsKey("transaction_response_code") && map.get("transaction_response_code") != null) {

				// An empty commandType makes the type pay, while the command extra added at the
				// end still carries the caller's value.
				if (!TextUtils.isEmpty(commandType)) {
					payIntent.putExtra("type", commandType);
				} else {
					payIntent.putExtra("type", "pay");
				}

				payIntent.putExtra("transaction_resp_code", map.get("transaction_response_code"));


				if (map.containsKey("transaction_time"))
					payIntent.putExtra("date", map.get("transaction_time"));

				if (map.containsKey("transaction_message"))
					payIntent.putExtra("reason_msg", map.get("transaction_message"));

				if (map.containsKey("cc_name"))
					payIntent.putExtra("name", map.get("cc_name"));
				if (map.containsKey("cc_number"))
					payIntent.putExtra("ccnum", map.get("cc_number"));

				// The amount is copied only when a currency is present too; the currency itself is
				// passed through unchanged.
				if (map.containsKey("amount") && map.containsKey("currency")) {
					payIntent.putExtra("currency", map.get("currency"));
					payIntent.putExtra("amount", formatAmountWithPattern(map.get("amount"), merchantPreferences.currencyCode, true));
				}

				if (map.containsKey("tip"))
					payIntent.putExtra("tip", formatAmountWithPattern(map.get("tip"), merchantPreferences.currencyCode, true));

				if (map.containsKey("cashback_amount"))
					payIntent.putExtra("cashback_amount",
							formatAmountWithPattern(map.get("cashback_amount"), merchantPreferences.currencyCode, true));

				if (map.containsKey("initial_amount"))
					payIntent.putExtra("initial_amount", formatAmountWithPattern(map.get("initial_amount"), merchantPreferences.currencyCode, true));

				if (map.containsKey("cash_advance_amount"))
					payIntent.putExtra("cash_advance_amount", formatAmountWithPattern(map.get("cash_advance_amount"), merchantPreferences.currencyCode, true));

				if (map.containsKey("card_type"))
					payIntent.putExtra("card_type", map.get("card_type"));
				if (map.containsKey("auth_code"))
					payIntent.putExtra("auth_code", map.get("auth_code"));
				if (map.containsKey("order_info"))
					payIntent.putExtra("order_info", map.get("order_info"));
				if (map.containsKey("transaction_number")) {
					payIntent.putExtra("trans_num", map.get("transaction_number"));
					payIntent.putExtra("transaction_number", map.get("transaction_number"));
				}
				if (map.containsKey("transaction_ref")) {
					payIntent.putExtra("trans_ref", map.get("transaction_ref"));
					payIntent.putExtra("transaction_ref", map.get("transaction_ref"));
					// Also records the reference in the SDK as the last transaction reference, a
					// side effect of building the intent.
					VelsafenInterface.getInstance().setLastTransactionRef(map.get("transaction_ref"));
				}

				map.containsKey("history_id");
				//EMV
				if (map.containsKey("tsi")) {
					// EMV values go out under both lower- and upper-case keys; when the map holds
					// both tsi and TSI, TSI is copied last and wins.
					payIntent.putExtra("tsi", map.get("tsi"));
					payIntent.putExtra("TSI", map.get("tsi"));
				}
				if (map.containsKey("TSI")) {
					payIntent.putExtra("tsi", map.get("TSI"));
					payIntent.putExtra("TSI", map.get("TSI"));
				}
				if (map.containsKey("TVR")) {
					payIntent.putExtra("tvr", map.get("TVR"));
					payIntent.putExtra("TVR", map.get("TVR"));
				}
				if (map.containsKey("TC")) {
					payIntent.putExtra("tc", map.get("TC"));
					payIntent.putExtra("TC", map.get("TC"));
				}
				if (map.containsKey("IAD")) {
					payIntent.putExtra("iad", map.get("IAD"));
					payIntent.putExtra("IAD", map.get("IAD"));
				}
				if (map.containsKey("ARQC")) {
					payIntent.putExtra("arqc", map.get("ARQC"));
					payIntent.putExtra("ARQC", map.get("ARQC"));
				}
				if (map.containsKey("CVMResult")) {
					payIntent.putExtra("cvm_result", map.get("CVMResult"));
				}
				if (map.containsKey("application_label")) {
					payIntent.putExtra("application_label", map.get("application_label"));
				}
				if (map.containsKey("app_preferred_name")) {
					payIntent.putExtra("app_preferred_name", map.get("app_preferred_name"));
				}

				if (map.containsKey("AID")) {
					payIntent.putExtra("aid", map.get("AID"));
				}

				// Without a status in the map, one is derived: code 0 gives done, anything else
				// declined.
				if (map.containsKey("status")) {
					payIntent.putExtra("status", map.get("status"));
				} else {
					if (map.get("transaction_response_code").equalsIgnoreCase("0"))
						payIntent.putExtra("status", "done");
					else
						payIntent.putExtra("status", "declined");
				}

				if (map.containsKey("requireSignature"))
					payIntent.putExtra("requireSignature", map.get("requireSignature"));

				// Reference labels come from the merchant settings and values from ref_1 to ref_4,
				// which may be null extras.
				payIntent.putExtra("ref1_label", merchantPreferences.ref1Name);
				payIntent.putExtra("ref2_label", merchantPreferences.ref2Name);
				payIntent.putExtra("ref3_label", merchantPreferences.ref3Name);
				payIntent.putExtra("ref4_label", merchantPreferences.ref4Name);

				payIntent.putExtra("ref1_value", map.get("ref_1"));
				payIntent.putExtra("ref2_value", map.get("ref_2"));
				payIntent.putExtra("ref3_value", map.get("ref_3"));
				payIntent.putExtra("ref4_value", map.get("ref_4"));

				// pg_mid and pg_setting1 are renamed to merchant_id and terminal_id, as in
				// saveTransactionResult.
				payIntent.putExtra("merchant_id", map.get("pg_mid"));
				payIntent.putExtra("terminal_id", map.get("pg_setting1"));
				
				if (map.containsKey("exchange_rate")) {
					payIntent.putExtra("exchange_rate", map.get("exchange_rate"));
				}
				if (map.containsKey("foreign_currency")) {
					payIntent.putExtra("foreign_currency", map.get("foreign_currency"));
				}
				if (map.containsKey("converted_amount")) {
					payIntent.putExtra("converted_amount", map.get("converted_amount"));
				}
				
				if (map.containsKey("converted_initial_amount")) {
					payIntent.putExtra("converted_initial_amount", map.get("converted_initial_amount"));
				}
				if (map.containsKey("converted_tip")) {
					payIntent.putExtra("converted_tip", map.get("converted_tip"));
				}
				if (map.containsKey("converted_cashback")) {
					payIntent.putExtra("converted_cashback", map.get("converted_cashback"));
				}
				if (map.containsKey("pii"))
					payIntent.putExtra("pii", map.get("pii"));
				if (map.containsKey("customer_email"))
					payIntent.putExtra("customer_email", map.get("customer_email"));
				if (map.containsKey("mobile"))
					payIntent.putExtra("customer_mobile", map.get("mobile"));
				if (map.containsKey("require_signature"))
					payIntent.putExtra("require_signature", map.get("require_signature"));
				if (map.containsKey("fallbackPrompt"))
					payIntent.putExtra("fallbackPrompt", map.get("fallbackPrompt"));
				if (map.containsKey("signature"))
					payIntent.putExtra("signature", map.get("signature"));
				if (map.containsKey("pending_sig"))
					payIntent.putExtra("pending_sig", map.get("pending_sig"));
				if (map.containsKey("loyalty_json"))
					payIntent.putExtra("loyalty_json", map.get("loyalty_json"));
					
			} else {
				if (map.containsKey("transaction_message"))
					payIntent.putExtra("reason_msg", map.get("transaction_message"));
				else
					payIntent.putExtra("reason_msg", context.getResources().getString(R.string.error_server_response));
			}

			payIntent.putExtra("merchant_name", merchantName);
			payIntent.putExtra("command", commandType);
		}

		return payIntent;
	}

	/**
	 * retryLater shows the retry-later text and runs listener on OK; otherwise a connection-error
	 * alert with a plain OK is shown and listener is not used.
	 */
	public static void showRetryDialog(Context context, boolean retryLater, DialogInterface.OnClickListener listener) {
		if (retryLater) {
			showAlertDialogWithCancel(context,
					context.getResources().getString(R.string.retry_later_label),
					context.getResources().getString(
							R.string.retry_later_msg), null,
					listener, null,
					context.getResources().getString(
							R.string.ok));
		} else {
			showAlertDialogWithCancel(context, context
					.getResources().getString(
							R.string.refresh_conn_error_label), context
							.getResources().getString(
									R.string.refresh_conn_error_msg), null,
					null, null, context.getResources().getString(
							R.string.ok));
		}
	}

	/**
	 * SCAN_MODES is added only when the configured barcode list maps to at least one code; any
	 * exception is printed, and the intent is returned without the extra.
	 */
	public static Intent buildBarcodeScanIntent(Context context) {
		Intent cameraIntent = new Intent(context, BarcodeScannerA.class);
		try {
			if (AppConfig.getInstance(null).barcodeSupported != null) {
				int[] barcodeFormats = toBarcodeModes(AppConfig.getInstance(null).barcodeSupported);
				if (barcodeFormats != null)
					cameraIntent.putExtra("SCAN_MODES", barcodeFormats);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return cameraIntent;
	}

	/**
	 * Maps configured barcode names to integer scan codes by substring, and the first match wins,
	 * so the order of the checks decides overlaps: BAY128 matches 128 and gives 1. An entry
	 * containing * adds all nine codes and stops, keeping codes added before it, so QRCODE
	 * followed by * gives 256 and then all nine. Unmatched names add nothing, and an empty result
	 * gives null.
	 */
	private static int[] toBarcodeModes(ArrayList<String> barcodeSupported) {

		int[] modes = null;
		if (barcodeSupported != null && !barcodeSupported.isEmpty() && barcodeSupported.size() > 0) {
			ArrayList<Integer> arrList = new ArrayList<Integer>();
			for (String barcodeMode : barcodeSupported) {
				if (barcodeMode.contains("128")) {
					arrList.add(1);
				} else if (barcodeMode.contains("EAN8")) {
					arrList.add(64);
				} else if (barcodeMode.contains("UPCE")) {
					arrList.add(1024);
				} else if (barcodeMode.contains("ISBN10")) {
					arrList.add(3);
				} else if (barcodeMode.contains("UPCA")) {
					arrList.add(512);
				} else if (barcodeMode.contains("EAN13")) {
					arrList.add(32);
				} else if (barcodeMode.contains("ISBN13")) {
					arrList.add(3);
				} else if (barcodeMode.contains("CODE39")) {
					arrList.add(2);
				} else if (barcodeMode.contains("PDF417")) {
					arrList.add(2048);
				} else if (barcodeMode.contains("QRCODE")) {
					arrList.add(256);
				} else if (barcodeMode.contains("*")) {
					// add all modes
					arrList.add(1);
					arrList.add(64);
					arrList.add(1024);
					arrList.add(3);
					arrList.add(512);
					arrList.add(32);
					arrList.add(2);
					arrList.add(2048);
					arrList.add(256);
					break; //stop loop
				}
			}
			if (!arrList.isEmpty() && arrList.size() > 0) {
				// Unboxes into an int array in the same order.
				modes = new int[arrList.size()];
				int i = 0; // modes index
				for (int arrListVal : arrList) {
					modes[i] = arrListVal;
					i++;
				}
			}
		}

		return modes;
	}

	/**
	 * Extracts amount and reference fields from a scan according to the configured barcode list.
	 * For type 1, the first of BAY128, AZT128 and MRQ* in the list decides the format, and the
	 * first two set amount_required to 1 whatever was scanned; any other type handles only MRQ*.
	 * The list must be non-null, and references go only to slots enabled with 1 or 2.
	 */
	public static HashMap<String, String> parseScanData(int type, String scanned) {
		HashMap<String, String> detailMap = new HashMap<String, String>();
		ArrayList<String> list = AppConfig.getInstance(null).barcodeSupported;
		list.toString();
		if (list != null && !list.isEmpty()) {
			MerchantPreferences merchantPrefs = new MerchantPreferences(null);
			if (type == 1) {
				if (list.contains("BAY128")) {
					detailMap.put("amount_required", "1");
					// BAY128 data must start with a bar; every bar is then removed, not just the
					// first.
					if (!TextUtils.isEmpty(scanned) && scanned.startsWith("|")) {
						scanned = scanned.replace("|", "");
						String ref1 = "";
						String ref2 = "";
						String ref3 = "";
						String ref4 = "";
						String amount = "";
						String[] parts;

						// fields are separated by carriage returns, or by spaces if there are none
						int delimLength = 0;
						// Example: a scan of a bar followed by INV1\rCUST2\r1,500 splits into
						// INV1, CUST2 and 1,500, giving ref_1 INV1, ref_2 CUST2 and amount 1500.
						// The count here only chooses the delimiter.
						String delim = "\r";
						delimLength = scanned.length() - scanned.replace(delim, "").length();
						if (delimLength == 0) {
							delim = " ";
							delimLength = scanned.length() - scanned.replace(delim, "").length();
						}

						// split drops trailing empty fields, so a scan ending in the delimiter has
						// one part fewer. Two to five parts are accepted, with the last one as the
						// amount; one part, or more than five, leaves every field empty.
						parts = scanned.split(delim);
						delimLength = parts.length - 1;
						if (delimLength == 4) {
							ref1 = parts[0];
							ref2 = parts[1];
							ref3 = parts[2];
							ref4 = parts[3];
							amount = parts[4];
						} else if (delimLength == 3) {
							ref1 = parts[0];
							ref2 = parts[1];
							ref3 = parts[2];
							amount = parts[3];
						} else if (delimLength == 2) {
							ref1 = parts[0];
							ref2 = parts[1];
							amount = parts[2];
						} else if (delimLength == 1) {
							ref1 = parts[0];
							amount = parts[1];
						}
						if (!TextUtils.isEmpty(ref1) && (merchantPrefs.ref1Enable.equals("1") || merchantPrefs.ref1Enable.equals("2"))) {
							detailMap.put("ref_1", ref1);
						}
						if (!TextUtils.isEmpty(ref2) && (merchantPrefs.ref2Enable.equals("1") || merchantPrefs.ref2Enable.equals("2"))) {
							detailMap.put("ref_2", ref2);
						}
						if (!TextUtils.isEmpty(ref3) && (merchantPrefs.ref3Enable.equals("1") || merchantPrefs.ref3Enable.equals("2"))) {
							detailMap.put("ref_3", ref3);
						}
						if (!TextUtils.isEmpty(ref4) && (merchantPrefs.ref4Enable.equals("1") || merchantPrefs.ref4Enable.equals("2"))) {
							detailMap.put("ref_4", ref4);
						}
						// The amount is stripped of separators and kept only if it parses as an
						// int; a value over 2147483647 or with non-digit text is stored as an
						// empty amount.
						if (!TextUtils.isEmpty(amount)) {
							amount = amount.replace(",", "").replace(".", "")
									.replace(" ", "").replace("'", "");
							try {
								int value = Integer.parseInt(amount);
							} catch (NumberFormatException e) {
								amount = "";
							}
							detailMap.put("amount", amount);
						}
					}
				} else if (list.contains("AZT128")) {
					detailMap.put("amount_required", "1");
					// AZT128 needs more than 10 characters. The eight characters at positions 2 to
					// 9 are the amount, kept with leading zeros, so XX00012345YZ gives 00012345;
					// the whole scan also becomes the first enabled reference.
					if (!TextUtils.isEmpty(scanned) && scanned.length() > 10) {
						String amount = scanned.substring(2, 10);
						try {
							int value = Integer.parseInt(amount);
						} catch (NumberFormatException e) {
							amount = "";
						}

						detailMap.put("amount", amount);

						putRefValue(merchantPrefs, detailMap, scanned);
					}
				} else if (list.contains("MRQ*")) {
					// MRQ* stores the whole scan as the first enabled reference, with no amount.
					putRefValue(merchantPrefs, detailMap, scanned);
				}
			} else {
				if (list.contains("MRQ*")) {
					putRefValue(merchantPrefs, detailMap, scanned);
				}
			}
		}

		return detailMap;
	}

	/**
	 * Stores the whole scan in the first reference slot enabled with 1 or 2, checking ref 1 to ref
	 * 4 in order; nothing is stored when none is enabled. ref1Enable to ref4Enable must be
	 * non-null.
	 */
	private static void putRefValue(MerchantPreferences merchantPrefs, HashMap<String, String> detailMap, String scanned) {

		if (merchantPrefs.ref1Enable.equals("1") || merchantPrefs.ref1Enable.equals("2")) {
			detailMap.put("ref_1", scanned);
		} else if (merchantPrefs.ref2Enable.equals("1") || merchantPrefs.ref2Enable.equals("2")) {
			detailMap.put("ref_2", scanned);
		} else if (merchantPrefs.ref3Enable.equals("1") || merchantPrefs.ref3Enable.equals("2")) {
			detailMap.put("ref_3", scanned);
		} else if (merchantPrefs.ref4Enable.equals("1") || merchantPrefs.ref4Enable.equals("2")) {
			detailMap.put("ref_4", scanned);
		}
	}

	/**
	 * The scanned text fills the format placeholder in the error string; the dialog is not stored,
	 * so dismissAlertDialog does not close it.
	 */
	public static void showInvalidBarcode(Context context, String scanned) {
		new AlertDialog.Builder(context)
				.setMessage(String.format(context.getResources().getString(R.string.error_invalid_barcode), scanned))
				.setCancelable(false)
				.setNegativeButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}
						}).create().show();
	}

	/**
	 * Exact, case-sensitive match: an authorization counts as a pre-authorization until its status
	 * is captured. A null type throws, and so does a null status for an authorization.
	 */
	public static boolean isPreauth(String type, String status) {
		return (type.equals("authorization") && !status.equals("captured"));
	}

	/**
	 * The Close button uses CancelStartListener, which cancels the dialog; the dialog is not kept
	 * in alertDialog.
	 */
	public static void showCustomDialog(Activity activity, String title, String message) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.customdialog, (ViewGroup) activity.findViewById(R.id.dialog_layout));

		TextView msg = (TextView)view.findViewById(R.id.message);
		msg.setText(message);

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setView(view);
		dialog.setNegativeButton(activity.getResources().getString(R.string.close), new CancelStartListener(activity));

		AlertDialog alert = dialog.create();
		alert.setTitle(title);
		alert.show();
	}

	/**
	 * The cast throws ClassCastException for any other Context. The dialog cannot be cancelled
	 * with back, is stored in alertDialog, and its Close button goes through ReturnToInitListener.
	 */
	public static void showCloseDialog(Context context, String title, String message) {
		// the alert dialog needs an activity context
		Activity activityContext = ((Activity) context);

		AlertDialog.Builder dialog = new AlertDialog.Builder(activityContext);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setNegativeButton(activityContext.getResources().getString(R.string.close), new ReturnToInitListener(activityContext));
		dialog.setCancelable(false);

		alertDialog = dialog.show();
	}
}
