/*
 * Shows a camera barcode scanner and returns the first scanned value to the caller. onCreate
 * layers a frame, a line, crosshairs and a prompt over the scanner view, and on Android M and
 * later it asks for camera permission if that permission is missing. Scanning starts in onStart
 * when permission is already held, or in onRequestPermissionsResult once it is granted; a denial
 * finishes the activity. A result sets RESULT_OK with scanned_value and scanned_type extras and
 * closes, while the error handler returns RESULT_CANCELED. onStop calls a() on whatever
 * startScanning stored in disposable.
 */
package com.lanmenex.swiffpay.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.permission.PermissionRequester;
import com.lanmenex.swiffpay.widgets.RectOverlayView;

import io.a.d.e;

public class BarcodeScannerA extends AppCompatActivity
{
	private com.bobekos.bobek.scanner.BarcodeView barcodeView;
	/**
	 * Null until startScanning first runs, which is why onStop checks it before use.
	 */
	private io.a.b.b disposable;
	private PermissionRequester cameraPermission;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.barcode_scanner );
		PaymentUtils.setActionBarTitle( this, getResources().getString( R.string.barcodescanner_label ) );

		barcodeView = (com.bobekos.bobek.scanner.BarcodeView) findViewById( R.id.barcodeView );

		ImageView scanFrame = new ImageView( this );
		scanFrame.setImageResource( R.drawable.scan_frame );
		scanFrame.setAdjustViewBounds( true );
		scanFrame.setScaleType( ImageView.ScaleType.FIT_XY );
		barcodeView.addView( scanFrame );

		ImageView redLine = new ImageView( this );
		redLine.setImageResource( R.drawable.redline );
		barcodeView.addView( redLine );

		ImageView crosshairs = new ImageView( this );
		crosshairs.setImageResource( R.drawable.crosshairs );
		// setPadding takes pixels, so this inset changes in size with screen density.
		crosshairs.setPadding( 100, 30, 100, 90 );
		barcodeView.addView( crosshairs );

		TextView scanMessage = new TextView( this );
		scanMessage.setText( R.string.scan_message );
		// The one-argument setTextSize is in scaled pixels, so the prompt follows the user's font
		// scale.
		scanMessage.setTextSize( 16 );
		scanMessage.setTextColor( getResources().getColor( R.color.footer_text ) );
		scanMessage.setPadding( 0, 0, 0, 25 );
		scanMessage.setGravity( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
		barcodeView.addView( scanMessage );

		//request permission to use camera
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			// Below M, permissions are granted at install time, so no request is made there.
			if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
			{
				cameraPermission = new PermissionRequester( this );
				cameraPermission.requestPermission( Manifest.permission.CAMERA, 108 );
			}
		}
	}

	@SuppressLint( "CheckResult" ) @Override
	protected void onStart()
	{
		super.onStart();

		// While the request is still pending, scanning waits for onRequestPermissionsResult; this
		// check also restarts scanning each time the activity comes back after onStop.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED )
			startScanning();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if ( disposable != null ) disposable.a();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// The request code isn't checked, and an empty result array, which is what an interrupted
		// request delivers, counts as a denial and finishes the screen.
		if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
		{
			startScanning();
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			// The action-bar home button finishes without setting a result, so the caller sees
			// RESULT_CANCELED.
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected( item );
		}
	}

	private void startScanning()
	{
		// A new object is created on every call and replaces any earlier one held in the field.
		disposable = new io.a.b.a_2();
		RectOverlayView overlay = new RectOverlayView( this );
		// scanner configuration: overlay, flags, 500 ms refresh, no rotation
		barcodeView.b_3 = overlay;
		barcodeView.getConfig().b = true;
		barcodeView.getConfig().g = true;
		barcodeView.getConfig().a_5 = true;
		barcodeView.getConfig().h = 500L;
		barcodeView.getConfig().d = 0;
		( (io.a.b.a_2) disposable ).a( barcodeView.getObservable()
				.a( io.a.a.b.a_2.a() ).a(
						new e()
						{
							@Override
							public void a( Object result )
							{
								// The argument is cast without a check; its c_3 and a fields are
								// returned as scanned_value and scanned_type.
								com.google.android.gms.f.a.a_2 barcode = (com.google.android.gms.f.a.a_2) result;
								try
								{
									Intent returnIntent = new Intent();
									returnIntent.putExtra( "scanned_value", barcode.c_3 );
									returnIntent.putExtra( "scanned_type", barcode.a );
									setResult( Activity.RESULT_OK, returnIntent );
									finish();
								}
								catch ( Exception ex )
								{
									ex.printStackTrace();
								}
							}
						}, new e()
						{
							@Override
							public void a( Object throwable )
							{
								try
								{
									// The error path returns RESULT_CANCELED with an empty intent
									// rather than null data.
									Intent returnIntent = new Intent();
									setResult( Activity.RESULT_CANCELED, returnIntent );
									finish();
								}
								catch ( Exception ex )
								{
									ex.printStackTrace();
								}
							}
						}
				)
		);
	}
}
