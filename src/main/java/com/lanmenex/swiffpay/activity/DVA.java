/*
 * Opens with a placeholder layout, calls processAttach on the usbReceiver of the
 * TransactionController singleton's ibankHandler, then finishes immediately.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.reader.TransactionController;

public class DVA extends Activity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        Log.i( "DVA", "CREATE" );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.fake );
        TransactionController.getInstance().ibankHandler.usbReceiver.processAttach();
        finish();
    }
}
