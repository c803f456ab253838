package com.lanmenex.swiffpay.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's built-in defaults. MerchantPreferences applies the fgs counts, flags and PIN limits on
 * each load and the enable flags on activation; PaymentUtils reads the barcode formats. One shared
 * instance, which needs no context, so callers may pass null.
 */
public final class AppConfig {
	private static AppConfig instance;

	/** Currency code used until the merchant's own one is stored. */
	public String currency = "USD";
	/** Chip read failures before the swipe fallback is allowed. */
	public int fgsCountOne = 3;
	/** Contactless is offered on the M010, and the WisePad starts with contact. */
	public boolean fgsCountTwo = true;
	/** An approval that needs a signature is signed before its receipt. */
	public boolean fgsCountThree = true;
	/** The reader settings show the Bluetooth reader update section. */
	public boolean fgsFlagOne = true;
	/** A completed refund can be voided. */
	public boolean fgsFlagTwo = true;
	public boolean fgsFlagThree, fgsFlagFive;
	/** Amounts show the currency symbol rather than the code. */
	public boolean fgsFlagFour = true;
	/** Transaction details show the TC. */
	public boolean fgsFlagSix = true;
	public int maxPinEnter = 3;
	/** Staff PIN length. */
	public int fgsLimitOne = 4;
	/** Merchant PIN length. */
	public int fgsLimitTwo = 4;
	public boolean voidEnabled = true, refundEnabled = true, settleEnabled = true, barcodeEnabled = true;
	/** "MRQ*" scans every format and puts the scan into the first enabled reference. */
	public ArrayList<String> barcodeSupported = new ArrayList<String>(Arrays.asList("MRQ*"));

	public static AppConfig getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
}
