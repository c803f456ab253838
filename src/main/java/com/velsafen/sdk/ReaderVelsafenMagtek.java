/*
 * Drives a swipe card reader through the MagTekSCRA library and reports what happens to a
 * VelsafenReaderInterfaceListener. The constructor creates the reader and registers two audio
 * broadcast receivers. It also starts a one-second polling timer that reports connection status.
 * Reader events come back through SCRAHandlerCallback: state changes become status codes, and card
 * data becomes a HashMap. Plugging in a headset with a microphone opens the reader as an
 * audio-jack device, configured either from a locally saved XML file or from parameters chosen by
 * phone model. The status fields and the tick counter are shared by the timer thread, the handler
 * and the receivers.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.magtek.mobile.android.scra.ConfigParam;
import com.magtek.mobile.android.scra.MTSCRAException;
import com.magtek.mobile.android.scra.MagTekSCRA;
import com.magtek.mobile.android.scra.ProcessMessageResponse;
import com.magtek.mobile.android.scra.SCRAConfiguration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Call release or stopListen once, and only while the receivers are registered, because
 * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
 * registered.
 */
class ReaderVelsafenMagtek{

    /**
     * Name of the app-private file that getConfigurationLocal reads and setConfigurationLocal
     * writes, holding the reader configuration XML.
     */
    public static final String CONFIG_FILE = "MTSCRADevConfig.cfg";
    public static final String CONFIGWS_URL = "https://deviceconfigtest.magensa.net/service.asmx";
    private static final String CONFIGWS_USERNAME = "magtek";
    private static final String CONFIGWS_PASSWORD = "YOUR_CONFIGWS_PASSWORD";
    private static final int CONFIGWS_READERTYPE = 0;

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    /**
     * MESSAGE_WRITE and MESSAGE_DEVICE_NAME have the values 3 and 4, which handleMessage matches
     * as literals for card data and reader errors.
     */
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";

    public static final String PARTIAL_AUTH_INDICATOR = "1";

    /**
     * Value of mIntCurrentStatus while no card is in progress, which is the only state in which
     * the timer reports status.
     */
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_PROCESSCARD = 2;

    /**
     * Set to STATUS_IDLE by InitializeData and by a state-change message with arg1 of 1.
     */
    private int mIntCurrentStatus;
    /**
     * Holds the last arg1 of a state-change message (0, 1 or 2), and the timer sets it to
     * STATUS_IDLE, which is also 1. Only its zero value is tested, to allow the timer's
     * disconnected report.
     */
    private int mIntCurrentDeviceStatus;


    private Activity activity;
    private MagTekSCRA reader;
    /**
     * Created in a field initializer, so it binds to the Looper of the thread running the
     * constructor. That thread must therefore have a Looper, or the Handler constructor throws.
     */
    private Handler mSCRADataHandler =  new Handler(new SCRAHandlerCallback());
    final ReaderVelsafenMagtek.headSetBroadCastReceiver mHeadsetReceiver = new ReaderVelsafenMagtek.headSetBroadCastReceiver();
    final ReaderVelsafenMagtek.NoisyAudioStreamReceiver mNoisyAudioStreamReceiver = new ReaderVelsafenMagtek.NoisyAudioStreamReceiver();
    final Handler mUIProcessCardHandler = new Handler();

    private AudioManager mAudioMgr;
    /**
     * Music stream volume captured at construction and restored by minVolume when the reader
     * disconnects.
     */
    private int mIntCurrentVolume;
    private boolean mbAudioConnected;
    /**
     * Counts timer ticks between connected-status reports and is reset to 0 after each report.
     */
    private long mLongTimerInterval;
    /**
     * Holds the XML last applied by setupAudioParameters and is emptied after each card read.
     */
    String mStringLocalConfig;

    private VelsafenReaderInterfaceListener callback;
    private Context context;
    Handler GUIUpdateTimerHandler;
    private Timer GUIUpdateTimer;

    public ReaderVelsafenMagtek(Context _context, VelsafenReaderInterfaceListener _callback){
        this.callback = _callback;
        context = _context;
        if(this.reader == null){
            reader = new MagTekSCRA(mSCRADataHandler);
        }

        // InitializeData calls reader.clearBuffers, so the reader must exist first. It also zeroes
        // mIntCurrentVolume, so the real volume has to be read afterwards on the next line, or
        // minVolume would later drop the volume to 0.
        InitializeData();
        mAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mIntCurrentVolume =  mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        registerListen();

        // Polls the reader connection once per second and reports status changes
        GUIUpdateTimer = new Timer();
        // java.util.Timer runs this task on its own background thread, so these listener calls
        // arrive off the thread that handles reader messages. The first tick runs immediately.
        GUIUpdateTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if(reader.isDeviceConnected())
                {
                    // Worked through for a reader connected from the start: ticks 0 and 1 raise
                    // the counter to 1 and then 2, tick 2 reports and resets it, and the trailing
                    // increment makes it 1. A report then follows every second tick.
                    if(mLongTimerInterval>=2)
                    {
                        // Checked again because the connection can drop between the outer check
                        // and this point. That is the only way the else branch below is reached.
                        if(reader.isDeviceConnected())
                        {
                            if(mIntCurrentStatus == STATUS_IDLE)
                            {
                                mIntCurrentDeviceStatus = STATUS_IDLE;
                                callback.onReceiveReaderStatus(0);
                            }
                        }
                        else
                        {
                            // Unlike the idle report above, this one is sent whatever
                            // mIntCurrentStatus is.
                            callback.onReceiveReaderStatus(2);
                        }
                        mLongTimerInterval = 0;
                    }
                }
                else
                {
                    // Repeats status 2 every second while disconnected, but only when idle and
                    // after a state-change message with arg1 of 0 has set the device status to 0.
                    if((mIntCurrentStatus == STATUS_IDLE) && (mIntCurrentDeviceStatus==0))
                    {
                        callback.onReceiveReaderStatus(2);
                    }
                }
                // Incremented on every tick, including disconnected ones, so the counter keeps
                // growing while no reader is present.
                mLongTimerInterval++;
            }
        }, 0, 1000);
    }

    /**
     * Resets the per-session state and empties the reader's buffers. It relies on reader being
     * non-null.
     */
    private void InitializeData()
    {
        reader.clearBuffers();
        this.mLongTimerInterval = 0;
        this.mbAudioConnected = false;
        this.mIntCurrentVolume=0;
        this.mIntCurrentStatus = STATUS_IDLE;
        this.mIntCurrentDeviceStatus = 0;
    }

    /**
     * Called by the constructor, so a later call without an unregister in between registers the
     * same receivers twice.
     */
    public void registerListen()
    {
        context.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        context.registerReceiver(mNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    /**
     * Unlike release, this leaves the polling timer running, so status callbacks keep arriving.
     */
    public void stopListen()
    {
        context.unregisterReceiver(mHeadsetReceiver);
        context.unregisterReceiver(mNoisyAudioStreamReceiver);
        if(reader != null)
        {
            closeDevice();
        }
    }
    /**
     * Cancels the timer, so no ticks follow, although a tick already running may still finish.
     */
    public void release()
    {
        GUIUpdateTimer.cancel();
        context.unregisterReceiver(mHeadsetReceiver);
        context.unregisterReceiver(mNoisyAudioStreamReceiver);
        if(reader != null)
        {
            closeDevice();
        }
    }

    /**
     * Returns true when a message with data is consumed and false otherwise. Any exception is
     * swallowed and also ends in false.
     */
    private class SCRAHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            try{
                switch (msg.what) {
                    case MESSAGE_STATE_CHANGE:
                        switch (msg.arg1) {
                            // arg1 of 0 restores the saved volume and reports 2.
                            case 0:
                                mIntCurrentDeviceStatus = 0;
                                minVolume();
                                callback.onReceiveReaderStatus(2);
                                break;
                            // arg1 of 1 marks the session idle, raises the music volume to its
                            // maximum and reports 0.
                            case 1:
                                mIntCurrentStatus = STATUS_IDLE;
                                mIntCurrentDeviceStatus = 1;
                                maxVolume();
                                callback.onReceiveReaderStatus(0);
                                break;
                            // arg1 of 2 reports 3 and does not change the volume.
                            case 2:
                                mIntCurrentDeviceStatus = 2;
                                callback.onReceiveReaderStatus(3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MESSAGE_READ:
                        // A read message with data is consumed without further action.
                        if (null != msg.obj)
                        {
                            return true;
                        }
                        break;
                    // Only runs when msg.obj is non-null. Without data, the message falls through
                    // to return false.
                    case 3: // card response data
                        if(null != msg.obj)
                        {
                            reader.getResponseData();
                            String strText = "";
                            strText = strText + "EncryptionStatus=" +reader.getEncryptionStatus() + "\n";
                            strText = strText + "SDK.Version=" +reader.getSDKVersion() + "\n";
                            strText = strText + "Reader.Type=" +reader.getDeviceType() + "\n";
                            strText = strText + "Track.Status=" +reader.getTrackDecodeStatus() + "\n";
                            strText = strText + "KSN=" +reader.getKSN() + "\n";
                            strText = strText + "Track1.Masked=" +reader.getTrack1Masked() + "\n";
                            strText = strText + "Track2.Masked=" +reader.getTrack2Masked() + "\n";
                            strText = strText + "Track3.Masked=" +reader.getTrack3Masked() + "\n";
                            strText = strText + "Track1.Encrypted=" +reader.getTrack1() + "\n";
                            strText = strText + "Track2.Encrypted=" +reader.getTrack2() + "\n";
                            strText = strText + "Track3.Encrypted=" +reader.getTrack3() + "\n";
                            strText = strText + "MagnePrint.Encrypted=" +reader.getMagnePrint() + "\n";
                            strText = strText + "MagnePrint.Status=" +reader.getMagnePrintStatus() + "\n";
                            strText = strText + "Card.IIN=" +reader.getCardIIN() + "\n";
                            strText = strText + "Card.Name=" +reader.getCardName() + "\n";
                            strText = strText + "Card.Last4=" +reader.getCardLast4() + "\n";
                            strText = strText + "Card.ExpDate=" +reader.getCardExpDate() + "\n";
                            strText = strText + "Card.SvcCode=" +reader.getCardServiceCode() + "\n";
                            strText = strText + "Card.PANLength=" +reader.getCardPANLength() + "\n";
                            strText = strText + "Device.Serial=" +reader.getDeviceSerial() + "\n";
                            strText = strText+"SessionID="+reader.getSessionID()+"\n";

                            // The shared singleton is cleared before parsing, and on a failed
                            // swipe nothing new is written to it.
                            VelsafenData data = VelsafenData.getInstance();
                            data.clear();

                            // readEncyrptedData pulls the swipe fields from the reader. Its
                            // boolean result chooses between the success map and the error map.
                            MagTekCardReader parser = new MagTekCardReader();
                            boolean swipe_result = parser.readEncyrptedData(reader);

                            HashMap<String,String> data_map = new HashMap<String,String>();
                            // On success the callback map holds only ccname, the masked ccnum,
                            // expiry_yyyy and expiry_mm. The KSN, cipher text and split length
                            // stay in VelsafenData. On failure the map holds only error_message.
                            if(swipe_result){
                                data.ccname = parser.tokenCCName;
                                data.ccnum_masked = Helper.maskCCNum(parser.tokenCCNum);
                                data.ksn = parser.ksn;
                                data.cipher_text = parser.cipherText;
                                data.expiry_yyyy = parser.tokenExpDateYYYY;
                                data.expiry_mm = parser.tokenExpDateMM;
                                data.cipher_text_split_length = parser.cipherTextSplitLength;

                                data_map.put("ccname",data.ccname);
                                data_map.put("ccnum",data.ccnum_masked);
                                data_map.put("expiry_yyyy",data.expiry_yyyy);
                                data_map.put("expiry_mm",data.expiry_mm);


                            }else{
                                data_map.put("error_message",parser.swipeErrorMsg);
                            }

                            callback.onReceiveResponseReadCard(data_map);

                            // Drops the message's reference to the card data once the listener has
                            // been called.
                            msg.obj = null;

                            // Emptying the cached XML here means it reflects only the setup done
                            // before this read.
                            if(mStringLocalConfig != null && mStringLocalConfig.length()>0)
                            {
                                mStringLocalConfig = "";
                            }
                            return true;
                        }
                        break;
                    // The error text comes from a freshly created MagTekCardReader that has not
                    // parsed anything, so the map holds whatever swipeErrorMsg is at construction.
                    case 4: // reader error
                    {
                        HashMap<String,String> data_map = new HashMap<String,String>();
                        MagTekCardReader parser = new MagTekCardReader();
                        data_map.put("error_message",parser.swipeErrorMsg);
                        callback.onReceiveResponseReadCard(data_map);
                        return true;
                    }
                    // Other message types with data are marked handled, and those without data
                    // return false.
                    default:
                        if (null != msg.obj)
                        {
                            return true;
                        }
                        break;
                }
            }
            catch (Exception e)
            {

            }

            return false;
        }
    }

    /**
     * Formats each SCRAConfiguration's device info, reader type, status code and parameters into
     * text. It returns nothing and swallows any exception.
     */
    void dumpWebConfigResponse(ProcessMessageResponse pmResponse)
    {
        try
        {
            if(pmResponse!=null && pmResponse.Payload!=null && pmResponse.Payload.StatusCode!=null)
            {
                // Configurations are only formatted when the payload status number is 0 and at
                // least one configuration is present. Example: two configurations produce blocks
                // headed Config:1 and Config:2.
                if(pmResponse.Payload.StatusCode.Number == 0 && pmResponse.Payload.SCRAConfigurations.size()>0)
                {
                    int intCountConfig=0;
                    SCRAConfiguration config;
                    for (int intCounter = 0; intCounter<pmResponse.Payload.SCRAConfigurations.size(); intCounter++)
                    {
                        config = (SCRAConfiguration) pmResponse.Payload.SCRAConfigurations.elementAt(intCounter);
                        intCountConfig++;
                        String strConfig="********* Config:"+Integer.toString(intCountConfig)+"***********\n";
                        strConfig+="DeviceInfo:Model:"+config.DeviceInfo.getProperty(5)+"\n"+
                                "DeviceInfo:Device:"+config.DeviceInfo.getProperty(4)+"\n"+
                                "DeviceInfo:Firmware:"+config.DeviceInfo.getProperty(2)+"\n"+
                                "DeviceInfo.Platform:"+config.DeviceInfo.getProperty(3)+"\n"+
                                "DeviceInfo:Product:"+config.DeviceInfo.getProperty(6)+"\n"+
                                "DeviceInfo:Release:"+config.DeviceInfo.getProperty(1)+"\n"+
                                "DeviceInfo:SDK:"+config.DeviceInfo.getProperty(0)+"\n"+
                                "DeviceInfo:Status:"+config.DeviceInfo.getProperty(7)+"\n"+
                                "ReaderType.Name:"+config.ReaderType.getProperty(2)+"\n"+
                                "ReaderType.Type:"+config.ReaderType.getProperty(1)+"\n"+
                                "ReaderType.Version:"+config.ReaderType.getProperty(0)+"\n"+
                                "ReaderType.SDK:"+config.ReaderType.getProperty(3)+"\n"+
                                "StatusCode.Description:"+config.StatusCode.Description+"\n"+
                                "StatusCode.Number:"+config.StatusCode.Number+"\n"+
                                "StatusCode.Version:"+config.StatusCode.Version+"\n";

                        for(int intCounterParam=0; intCounterParam<config.ConfigParams.size(); intCounterParam++)
                        {
                            strConfig+="ConfigParam.Name:"+((ConfigParam) config.ConfigParams.elementAt(intCounterParam)).Name+"\n"+
                                    "ConfigParam.Type:"+((ConfigParam) config.ConfigParams.elementAt(intCounterParam)).Type+"\n"+
                                    "ConfigParam.Value:"+((ConfigParam) config.ConfigParams.elementAt(intCounterParam)).Value+"\n";
                        }
                        strConfig+="*********  Config:"+Integer.toString(intCountConfig)+"***********\n";
                    }
                }
                // The payload status summary is built whenever StatusCode is non-null, even when
                // the configuration list was skipped.
                String strWebConfiguration="Payload.StatusCode.Version:"+pmResponse.Payload.StatusCode.getProperty(2)+"\n"+
                        "Payload.StatusCode.Number:"+pmResponse.Payload.StatusCode.getProperty(0)+"\n"+
                        "Payload.StatusCode.Description:"+pmResponse.Payload.StatusCode.getProperty(1)+"\n";
            }

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Returns the saved file's contents, or an empty string if the file is missing or cannot be
     * read. setupAudioParameters treats that empty string as "no local config".
     */
    String getConfigurationLocal()
    {
        String strReturn="";
        try
        {
            String strCFGFile = ReadSettings(this.context, CONFIG_FILE);
            if(strCFGFile!=null)
            {
                strReturn=strCFGFile;
            }
        }
        catch(Exception e)
        {
        }
        return strReturn;
    }
    /**
     * Write failures are swallowed, so the caller cannot tell whether the file was saved.
     */
    void setConfigurationLocal(String strValue)
    {
        try
        {
            WriteSettings(this.context,strValue,CONFIG_FILE);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist. Bytes are decoded with the
     * platform default charset.
     */
    public static String ReadSettings(Context context, String fileName) throws IOException
    {
        FileInputStream fis = context.openFileInput(fileName);
        InputStreamReader isr = new InputStreamReader(fis);
        // The buffer is sized from available(), which for a local app file is normally its
        // remaining byte length. A single read call then fills it.
        char[] inputBuffer = new char[fis.available()];
        isr.read(inputBuffer);
        String data = new String(inputBuffer);
        isr.close();
        fis.close();
        return data;
    }

    /**
     * MODE_PRIVATE replaces any existing file, and closing the writer flushes the text to it.
     */
    public static void WriteSettings(Context context, String data, String fileName) throws IOException
    {
        // Writes to the app's private files directory, which is the same place ReadSettings opens
        // from.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        osw.write(data);
        osw.close();
        fos.close();
    }

    /**
     * Setup and open share one try block, so if setupAudioParameters throws, openDevice is skipped
     * and the failure is silently dropped.
     */
    protected void openDevice()
    {
        try
        {
            // device type 1 is the audio jack reader
            if(reader.getDeviceType()==1)
            {
                setupAudioParameters();
            }
            reader.openDevice();
        }
        catch(MTSCRAException e)
        {
        }
    }

    private void closeDevice()
    {
        reader.closeDevice();
    }
    private void ClearCardDataBuffer()
    {
        reader.clearBuffers();
    }
    /**
     * Sets the music stream to its maximum and shows the system volume UI. It is called when the
     * reader reports a connection.
     */
    private void maxVolume()
    {
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
    }
    /**
     * Despite its name, this restores the volume saved at construction rather than setting the
     * minimum.
     */
    private void minVolume()
    {
        mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, mIntCurrentVolume, AudioManager.FLAG_SHOW_UI);

    }

    /**
     * Saved XML takes priority over the model-based defaults and is cached in mStringLocalConfig
     * when applied.
     */
    void setupAudioParameters() throws MTSCRAException
    {
        String strConfig="";

        try
        {
            strConfig = getConfigurationLocal();
            if(strConfig.length()>0)
            {
                reader.setConfigurationXML(strConfig);
                mStringLocalConfig = strConfig;
            }
            else
            {
                setAudioConfigManual();
            }

        }
        catch(MTSCRAException e)
        {
            // Rethrown with the message only, so openDevice's catch sees it.
            throw new MTSCRAException(e.getMessage());
        }
    }
    /**
     * Build.MODEL is upper-cased once. The first group is matched by substring and the other two
     * by exact equality, and a model in none of the lists gets no extra parameters.
     */
    void setAudioConfigManual() throws MTSCRAException
    {
        String strText = Build.MODEL.toUpperCase();
        try
        {

            // Example: a model string that contains the first phrase as part of a longer name
            // still matches here, while the later groups would need the whole string to be equal.
            if(strText.contains("DROID RAZR") || strText.toUpperCase().contains("XT910"))
            {
                reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=48000,");
            }
            else if (strText.equals("DROID PRO") || strText.equals("MB508") || strText.equals("DROIDX") || strText.equals("DROID2") || strText.equals("MB525"))
            {
                reader.setConfigurationParams("INPUT_SAMPLE_RATE_IN_HZ=32000,");
            }
            else if(strText.equals("GT-I9300") || strText.equals("SPH-L710") || strText.equals("SGH-T999") || strText.equals("SCH-I535") || strText.equals("SCH-R530") ||  strText.equals("SAMSUNG-SGH-I747") || strText.equals("M532") || strText.equals("GT-P3113") || strText.equals("GT-P6200"))
            {
                reader.setConfigurationParams("INPUT_AUDIO_SOURCE=VRECOG,");
            }
        }
        catch(MTSCRAException e)
        {
            throw new MTSCRAException(e.getMessage());
        }
    }

    public boolean isDeviceConnected(){
        return this.reader.isDeviceConnected();
    }

    public void setDeviceType(int type){
        this.reader.setDeviceType(type);
    }
    public void setDeviceID(String identifier){
        this.reader.setDeviceID(identifier);
    }

    /**
     * Registered only for ACTION_HEADSET_PLUG. A plug with a microphone opens the reader as device
     * type 1, the audio-jack type.
     */
    public class headSetBroadCastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // The intent extras default to 0, so an intent without them is treated as
                // unplugged and no microphone.
                if (intent.getAction().compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
                {
                    int headSetState = intent.getIntExtra("state", 0);
                    int headSetMicrophone = intent.getIntExtra("microphone", 0);
                    if (headSetState == 1 && headSetMicrophone == 1)
                    {
                        mbAudioConnected=true;
                        // Skipping the open while already connected avoids reopening an active
                        // reader on a repeated plug broadcast.
                        if(!reader.isDeviceConnected())
                        {
                            reader.setDeviceType(1);
                            ReaderVelsafenMagtek.this.openDevice();
                        }
                    }

                }
                else
                {
                    // Taken only for intents whose action is not ACTION_HEADSET_PLUG. It closes an
                    // open audio reader and reports 2.
                    mbAudioConnected=false;
                    if((reader.getDeviceType()==1) && (reader.isDeviceConnected()))
                    {
                        closeDevice();
                        callback.onReceiveReaderStatus(2);
                    }
                }
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY is broadcast when audio output moves away from the headset. The
     * audio reader is closed then, while other device types are left open.
     */
    public class NoisyAudioStreamReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked because onReceive gets the intent as delivered, even though
            // the filter only matches this action.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
            {
                mbAudioConnected=false;
                if((reader.getDeviceType()==1) && (reader.isDeviceConnected()))
                {
                    closeDevice();
                    callback.onReceiveReaderStatus(2);
                }
            }
        }
    }
}
