/*
 * Runs device activation by having the user type an eight-character code, which is checked through
 * the VelsafenInterface SDK, with this activity acting as the listener for activation,
 * server-verification and merchant-settings callbacks. A good activation response is stored by
 * MerchantPreferences and then triggers a merchant-settings request carrying the next nonce. That
 * reply shows a success dialog whose OK returns RESULT_OK. The progress dialog opened on Activate
 * stays up across these calls until a final callback closes it. The caller reads the outcome from
 * the result: RESULT_OK, RESULT_OK with a contactSupport extra, or cancelled.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.ActivationInterfaceListener;
import com.velsafen.sdk.InitializeDeveloperInterfaceListener;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.HashMap;

public class ActivationViewA extends Activity implements ActivationInterfaceListener, InitializeDeveloperInterfaceListener, VerifyServerInterfaceListener
{
    /**
     * Created in onCreate; both response callbacks use it to store activation and settings data,
     * and it supplies the nonce for the settings request.
     */
    MerchantPreferences activationManager;
    EditText activationCodeField;
    Button activateButton;

    /**
     * Starts false, so the first tap on the help text sets the license scroll view to VISIBLE
     * whatever the layout gave it.
     */
    private boolean licenseExpanded = false;

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        activationManager = new MerchantPreferences( this );

        setContentView( R.layout.activation_project );
        final TextView needHelpView = (TextView) findViewById( R.id.need_help );
        final TextView privacyLabel = (TextView) findViewById( R.id.privacy_policy );
        privacyLabel.setMovementMethod( LinkMovementMethod.getInstance() );

        final ScrollView scrollView = (ScrollView) ActivationViewA.this.findViewById( R.id.license_agree_scrollView );
        needHelpView.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Visibility and flag flip together, so taps alternate: VISIBLE, then
                        // GONE, then VISIBLE.
                        scrollView.setVisibility( licenseExpanded ? View.GONE : View.VISIBLE );
                        licenseExpanded = !licenseExpanded;
                    }
                }
        );
        activateButton = (Button) findViewById( R.id.activate_button );
        activationCodeField = (EditText) findViewById( R.id.activation_code );

        activateButton.setOnClickListener( activateClickListener );
        findViewById( R.id.activate_later ).setOnClickListener( activateLaterListener );
        findViewById( R.id.contact_support ).setOnClickListener( contactSupportClickListener );
    }

    @Override
    protected void onResume()
    {

        // Portrait is forced on phones and on any device below Honeycomb; only tablets on
        // Honeycomb or later keep free rotation.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean( R.bool.is_tablet ) )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        super.onResume();
    }

    @Override
    public void onReceiveDeviceBlock( final int errorMessageType )
    {
        // The error type is ignored; every device block shows the same fixed message with an empty
        // title.
        PaymentUtils.hideProgress();
        PaymentUtils.showAlert( this, "", getResources().getString( R.string.alert_activation_device_block ) );
    }

    private OnClickListener activateClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Exactly eight characters are required, so a 7- or 9-character entry shows the length
            // error and never reaches the SDK.
            if ( activationCodeField.getText().length() == 8 )
            {
                // The code is upper-cased before it is sent, so lower-case input is accepted. The
                // progress dialog opens before the call, since an expired session is answered
                // through the callbacks before it returns; a false result closes it, and
                // otherwise the response callbacks do.
                PaymentUtils.showProgress( ActivationViewA.this );
                if ( !VelsafenInterface.getInstance().verifyActivationCode(
                        ActivationViewA.this, //Activity: The current state of the application
                        ActivationViewA.this, //ActivationInterfaceListener: The class that extends
                        //ActivationInterfaceListener.
                        activationCodeField.getText().toString().toUpperCase(), //String: The activation code.
                        ActivationViewA.this //VerifyServerInterfaceListener: The class that extends
                        //VerifyServerInterfaceListener
                ) )
                {
                    PaymentUtils.hideProgress();
                }
            }
            else
                PaymentUtils.showAlert( ActivationViewA.this, getResources().getString( R.string.error_title ), getResources().getString( R.string.error_activation_length ) );
        }
    };

    private OnClickListener activateLaterListener = new OnClickListener()
    {

        @Override
        public void onClick( View v )
        {
            // Confirmation dialog: cancelListener has an empty body, while exitListener finishes
            // the activity.
            PaymentUtils.showAlertDialogWithCancel( ActivationViewA.this, getResources().getString( R.string.label_activate_later ), getResources().getString( R.string.activate_later ), cancelListener,
                    exitListener, getResources().getString( R.string.cancel ), getResources().getString( R.string.ok ) );
        }
    };

    private OnClickListener contactSupportClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // No listener is passed for Close; only the contact-support button leads anywhere, to
            // contactSupportListener.
            PaymentUtils.showAlertDialogWithCancel( ActivationViewA.this, getResources().getString( R.string.header_activation_info ), getResources().getString( R.string.alert_activation_info ), null,
                    contactSupportListener, getResources().getString( R.string.close ), getResources().getString( R.string.contact_support_label ) );
        }
    };

    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // No setResult precedes finish, so the caller gets the Activity default,
            // RESULT_CANCELED with no data.
            ActivationViewA.this.finish();
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick( DialogInterface dialog, int which )
        {
        }
    };

    @Override
    public void onBackPressed()
    {
        // Back reports cancellation with an empty intent rather than null data.
        setResult( RESULT_CANCELED, new Intent() );
        finish();
    }

    private DialogInterface.OnClickListener activationSuccessListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            Intent intent = new Intent();
            setResult( RESULT_OK, intent );
            finish();
        }
    };

    private DialogInterface.OnClickListener contactSupportListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            Intent intent = new Intent();
            // The extra lets the caller tell a support request apart from a finished activation,
            // since both return RESULT_OK.
            intent.putExtra( "contactSupport", true );
            setResult( RESULT_OK, intent );
            finish();
        }
    };

    @Override
    public void onReceiveActivationResponse( HashMap<String, String> responseMap )
    {
        // activate fills these builders with the alert text shown when it returns false.
        StringBuilder title = new StringBuilder( "" );
        StringBuilder message = new StringBuilder( "" );
        if ( activationManager.activate( responseMap, title, message ) )
        {
            // Progress stays open here and is closed by onReceiveGetMerchantSettings; the nonce
            // from nextNonce is sent as a string.
            VelsafenInterface.getInstance().getMerchantSettings(
                    ActivationViewA.this,
                    ActivationViewA.this,
                    String.valueOf( activationManager.nextNonce() )
            );
        }
        else
        {
            PaymentUtils.hideProgress();
            PaymentUtils.showAlert( ActivationViewA.this, title.toString(), message.toString() );
        }
    }

    @Override
    public void onReceiveVerifyServerResponse( int errorMessageType )
    {
        PaymentUtils.hideProgress();
        // The error type is turned into the alert text by PaymentUtils.getSslErrorMessage.
        PaymentUtils.showAlert( ActivationViewA.this, "", PaymentUtils.getSslErrorMessage( ActivationViewA.this, errorMessageType ) );
    }

    @Override
    public void onReceiveLoginServerResponse( int errorMessageType )
    {
        // Do nothing
    }

    @Override
    public void onReceiveGetMerchantSettings( String returnType, String response, MerchantSettings mSettings )
    {
        // Only return type "0" updates stored settings; any other value skips the update but still
        // shows the success dialog, because activate had already returned true.
        if ( returnType.equals( "0" ) )//Success
        {
            activationManager.updateFromSettings( mSettings );
        }

        PaymentUtils.hideProgress();

        PaymentUtils.showAlertDialogWithCancel(
                ActivationViewA.this,
                "",
                getResources().getString( R.string.activate_success ),
                null,
                activationSuccessListener,
                null,
                getResources().getString( R.string.ok )
        );

        // The keyboard is hidden through the activate button's window token after the dialog is
        // shown.
        PaymentUtils.hideKeyboard( this, activateButton.getWindowToken() );
    }

    @Override
    public void onReceiveFGSLoginServerResponse( Boolean statusCode )
    {
        // Do nothing
    }

    @Override
    public void onReceiveUpdateOSVersionResult( String OSVersionResult, String MODPVersionResult )
    {
        // do nothing
    }
}
