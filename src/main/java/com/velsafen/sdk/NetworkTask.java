/*
 * Runs one TLS session with the kernel server as an AsyncTask. doInBackground opens the socket and
 * loops reading and rebuilding length-prefixed frames, publishing each complete frame that starts
 * with 0x02 or 0x06. onProgressUpdate runs on the UI thread, answers each longer frame with an ACK
 * byte, and routes it by the bytes at offsets 3 and 4 to the reader, the USB receiver or the
 * callback. Other threads write requests through SendDataToNetwork or SendPlainDataToNetwork,
 * which first wait for the bSocketStarted flag. When the read loop ends, onPostExecute reports
 * success or failure with the last sent query fields.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.SSLSocket;

class NetworkTask extends AsyncTask<Void, byte[], Boolean> {

	private Context context;
	private VelsafenData velsafenData;
	Socket nsocket; //Network Socket
	SSLSocket ssocket;
	InputStream inputStream;
	InputStream networkInputStream;
	OutputStream outputStream;
	OutputStream networkOutputStream;
    private mUsbReceiver usbReceiver;
    /**
     * The background thread writes this flag and senders on other threads poll it, hence volatile.
     * It becomes true only after both streams are assigned.
     */
    volatile boolean bSocketStarted = false;
    private SettingSDK setting;
    /**
     * A single byte written back to the server for every received frame longer than five bytes.
     */
    private byte[] ack = {(byte) 0x06};

    /**
     * These two bound waitForSocketToConnect: up to 10000 ms in 500 ms sleeps, so at most 20
     * polls.
     */
    private int TOO_MUCH_TIME = 10000;
    private int HALF_SECOND = 500;
    private NetworkTaskInterfaceListener callback;

    /**
     * Holds the fields of the last query built by SendDataToNetwork, and is what onPostExecute
     * passes to the network-status callback.
     */
    private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public NetworkTask(Context context, NetworkTaskInterfaceListener callback)
    {
    	this.context = context;
    	this.callback = callback;
    	setting = SettingSDK.getInstance(context);
    }

    @Override
    protected void onPreExecute() 
    {
    }

    /**
     * @return true when the connection failed
     */
    @Override
    protected Boolean doInBackground(Void... params) 
    {
    	boolean result = false;
    	try {

            callback.onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS.sending);

             // A handshake timeout of 0 puts no limit on the handshake. Reading the peer
             // certificates below forces the handshake now, and a failure there throws, ending the
             // task with true.
             SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(0);
             ssocket = (SSLSocket)factory.createSocket(GlobalVariable.kernelAddress, Integer.parseInt(GlobalVariable.kernelPort));
             ssocket.getSession().getPeerCertificates();

             // Each blocking read may wait up to two minutes. A timeout surfaces as an IOException
             // and the task returns true; onProgressUpdate shortens this to one minute after an
             // ACK.
             ssocket.setSoTimeout(120000);

             if( ssocket.isConnected() )
             {
				 inputStream = ssocket.getInputStream();
                 outputStream = ssocket.getOutputStream();
                 bSocketStarted = true;

                 int nLength = 1024;
                 byte[] buffer = new byte[nLength];

                 int nRead = 0;
                 int nTotalRead = 0;
                 int nUsed = 0;

                 // The first read happens before the loop; after that, the end of each pass either
                 // reads again or reuses leftover bytes.
                 nRead = inputStream.read(buffer, 0, nLength);

                 boolean isTruncated = false;
                 int nTranxLength = 0;
                 byte[] tranxReceived = null;

                 // Each read, or the bytes a read left past a frame, is either the start of a new
                 // frame or the next chunk of a frame that did not fit in earlier reads.
                 while( nRead != -1)
                 {
                     // A frame still being filled takes only as many bytes as it lacks. For
                     // example, a 1500-byte frame after a first read of 1024 needs 476 more, so a
                     // 600-byte read copies 476 and leaves 124 for the next frame.
                     if( isTruncated)
                     {
                         int nCopy = Math.min(nRead, nTranxLength - nTotalRead);
                         System.arraycopy(buffer, 0, tranxReceived, nTotalRead, nCopy);
                         nTotalRead += nCopy;
                         nUsed = nCopy;
                         if( nTotalRead >= nTranxLength )
                         {
                             isTruncated = false;
                         }
                     }
                     else
                     {
                         // The length field needs more than five bytes to be read; a shorter
                         // chunk, such as a bare ACK, is kept whole as one frame.
                         if( nRead > 5 )
                         {
                             //non standard length calculation
                             nTranxLength = (((int) buffer[1] & 0xFF) << 8) + 4 + (((int) buffer[2] & 0xFF));

                             // The frame size is the big-endian value in bytes 1 and 2 plus 4, so
                             // bytes 0x01 0x00 give 256 + 4 = 260. A read shorter than that sets
                             // isTruncated, and later reads complete the frame.
                             tranxReceived = new byte[nTranxLength];
                             int nCopy = Math.min(nRead, nTranxLength);
                             System.arraycopy(buffer, 0, tranxReceived, 0, nCopy);
                             nTotalRead = nCopy;
                             nUsed = nCopy;
                             if( nTotalRead < nTranxLength)
                             {
                                 isTruncated = true;
                             }
                         }
                         else
                         {
                             //no length data in the TLV
                             tranxReceived = new byte[nRead];
                             System.arraycopy(buffer, 0, tranxReceived, 0, nRead );
                             nUsed = nRead;
                         }
                     }
                     // Only complete frames whose first byte is 0x02 or 0x06 reach
                     // onProgressUpdate; others are dropped.
                     if( !isTruncated && (tranxReceived[0] == (byte)0x02 || tranxReceived[0] == (byte)0x06)) {
                         publishProgress(tranxReceived);
                     }
                     // Bytes past this frame start the next one, handled before reading again. A
                     // return of -1 means the server closed the stream, and the task then reports
                     // success.
                     if( nUsed < nRead )
                     {
                         // Shifts the unused tail to the front so the next pass treats it as a new
                         // frame without reading. In the 476-of-600 example, 124 bytes move to
                         // offset 0.
                         System.arraycopy(buffer, nUsed, buffer, 0, nRead - nUsed);
                         nRead -= nUsed;
                     }
                     else
                         nRead = inputStream.read(buffer, 0, nLength);
				 }
             }

    	}
		catch (IOException e)
		{
			e.printStackTrace();
			// Any exception, including a read timeout or a failed handshake, makes the result
			// true, which onPostExecute reports as closed with error.
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = true;
		}
        finally
        {
            // Closes the streams and socket however the loop ended. Exceptions here are only
            // logged and do not change the result.
            try
            {
                inputStream.close();
                outputStream.close();
                ssocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    	return result;
    }

    /**
     * Builds the signed query, records it in velsafenData and sends it framed as command "01".
     */
    public void SendDataToNetwork(String request)
    {
        // The flag is added before parsing, so it becomes a field of params and part of the signed
        // query.
        request = request + "&require_signature="+ "1";
        params = (LinkedHashMap<String, String>)Helper.queryToLinkedHashMap(request);

        velsafenData = VelsafenData.getInstance();

        if( params != null && !params.isEmpty() )
        {
            // velsafenData keeps every parsed field, including those removed from params further
            // down.
            velsafenData.append(params);
        }

        // A pay command that is not already pending is saved as pending with a copy of its fields,
        // taken before wait_for_ack is added.
        if( request.contains("command=pay") && !velsafenData.status.contains("pending")) {
            HashMap<String, String> properties = new HashMap<>();
            properties.putAll(params);
            Helper.savePending(context, velsafenData, properties);
            request = request + "&wait_for_ack=" + "1";
            // wait_for_ack also goes into params because the request string is rebuilt from params
            // below.
            params.put("wait_for_ack", "1");
        }

        if( params != null && !params.isEmpty() )
        {
            // These fields stay in velsafenData, appended above, but are left out of the query that
            // is signed and sent.
            params.remove("currency_code");
            params.remove("ref1_label");
            params.remove("ref2_label");
            params.remove("ref3_label");
            params.remove("ref4_label");
            params.remove("merchant_name");
            params.remove("user");

            request = Helper.constructQuery(params);
        }

        // The signature is computed over the final query without the sig field and appended last.
        String hashCode = "&sig=" + Helper.createHashKey( request );
        request = request + hashCode;

        byte[] nBuffer = Helper.hexStringToByteArray(Helper.Bytes2HexString(Helper.commandToSend("01", request)));

        // Blocks the calling thread up to 10 seconds while the background thread opens the socket.
        // The write is attempted whatever the wait returned.
        waitForSocketToConnect();

        try
        {
            if( ssocket.isConnected() )
            {
                outputStream.write(nBuffer);
                outputStream.flush();
            }else
            {
                disconnect();
            }
        } catch (Exception e)
        {
            // Write failures are not rethrown. Closing the socket makes the blocked read throw, so
            // doInBackground ends and onPostExecute reports an error.
            disconnect();
        }
    }

    /**
     * Writes raw bytes, used here to send the ACK, after reporting receiving progress to the
     * callback.
     */
    public void SendPlainDataToNetwork(byte[] nBuffer)
    {

        callback.onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS.receiving);

        nBuffer = Helper.hexStringToByteArray( Helper.Bytes2HexString(nBuffer));

        waitForSocketToConnect();

        try
        {
            if( ssocket.isConnected() )
            {
                outputStream.write(nBuffer);
                outputStream.flush();
            }else
            {
                disconnect();
            }
        } catch (Exception e)
        {
            disconnect();
        }

    }

    /**
     * Each resource is closed only if set. An IOException stops the remaining closes and is only
     * logged.
     */
    public void disconnect() {
        try {
            if( outputStream != null )
                outputStream.close();
            if( inputStream != null )
                inputStream.close();
            if( ssocket != null )
                ssocket.close();

        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread with the frame passed to one publishProgress call, so only index 0 is
     * used.
     */
    @Override
    protected void onProgressUpdate(byte[]... tranxReceived)
    {
        if( tranxReceived.length == 0 ) {
            return;
        }
        try {
            outputStream.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
        }


        // Frames of five bytes or fewer are taken as the server's ACK: no reply is sent and the
        // read timeout drops to one minute.
        if(tranxReceived[0].length <= 5 )
        {
            //ACK
            try {
				ssocket.setSoTimeout(60000);
			} catch (SocketException e){
				e.printStackTrace();
			}
            return;
        }

        // Every longer frame is acknowledged before it is handled.
        SendPlainDataToNetwork(ack);

        // A leading 0x06 is an ACK that arrived in the same chunk ahead of the frame. Stripping it
        // lines up the offsets below, so 0x06 0x02 … becomes 0x02 ….
        if(tranxReceived[0][0] == 0x06)
        {
            //tag
            byte[] tempReceived = new byte[tranxReceived[0].length - 1];
            for(int i=0;i<tranxReceived[0].length-1;i++)
                tempReceived[i] = tranxReceived[0][i+1];
            tranxReceived[0] = null;
            tranxReceived[0] = tempReceived;
        }

        // Byte 3 picks the message kind, and for kind 2 byte 4 picks the security command. E0, ED
        // and EA are each stored with saveEnc before routing.
        if(tranxReceived[0][3] == 2 && tranxReceived[0][4] == (byte)0xE0) // sec command
        {
            setting.saveEnc("E0");
            VelsafenController.getInstance().getUSBReceiver().onReceive("received.unparsed.apdu", Helper.parseSecAPDUcommand(tranxReceived[0]));
        }
        else if( tranxReceived[0][3] == 2 && tranxReceived[0][4] == (byte)0xED ) // sec command
        {
            setting.saveEnc("ED");
            String currentReader = GlobalVariable.readerSelect;
            // With the ibank reader the ED command goes to the USB receiver; any other reader gets
            // it through sendAPDUSecCommand.
            if( GlobalVariable.readerSelect.equals("ibank") )
            {
                VelsafenController.getInstance().getUSBReceiver().onReceive("received.unparsed.sec.apdu", Helper.parseSecAPDUcommand(tranxReceived[0]));
            }
            else
            {
                VelsafenController.getInstance().getVelsafenReader().sendAPDUSecCommand(Helper.parseSecAPDUcommand(tranxReceived[0]));
            }

        }
        else if( tranxReceived[0][3] == 2 && tranxReceived[0][4] == (byte)0xEA)
        {
            setting.saveEnc("EA");
        }
        else if( tranxReceived[0][3] == 4 ) // AID list
        {

            List<String> AIDs = new ArrayList<String>();
            try {
                // A parse failure is only logged, and the callback then receives an empty list.
                AIDs = Helper.parseAID(tranxReceived[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.onReceiveSelectAIDCommand(AIDs);
        }
        else if( tranxReceived[0][3] == 6 )
        {
            // transaction result

            callback.onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS.verifying);
            HashMap<String, String> params = new HashMap<String, String>();
            params=Helper.parseTransactionResult(tranxReceived[0]);
            // For the ibank reader, card checking resumes as soon as the result arrives.
            if( GlobalVariable.readerSelect.equals("ibank") )
            {
                //continue checking card
                VelsafenController.getInstance().getUSBReceiver().cr.continueCheckCardThread();
            }

            // The result's AC entry is passed on under the key TC.
            if( params.containsKey("AC") )
            {
                params.put("TC", params.get("AC") );
                params.remove("AC");
            }

            callback.onReceiveParsedTransactionResponse(params);
        }

    }

    @Override
    protected void onPostExecute(Boolean bConnectionFailed) {

        // true means doInBackground caught an exception. The message is added to the last query
        // fields before reporting, and both branches end by closing the socket.
        if( bConnectionFailed )
        {
            if( params == null)
                params = new LinkedHashMap<String, String>();
            params.put("transaction_message", "Unable to connect to the server");
            callback.onReceiveNetworkStatus(NetworkTaskInterfaceListener.NETWORK_CLOSE_WITH_ERROR, params);
            disconnect();
        }
        else {
            if( params == null)
                params = new LinkedHashMap<String, String>();
            callback.onReceiveNetworkStatus(NetworkTaskInterfaceListener.NETWORK_CLOSE_AFTER_COMPLETE, params);
            disconnect();

        }

    }


    /**
     * Returns at once if the socket is up. Otherwise it polls on the caller's thread every half
     * second up to TOO_MUCH_TIME and returns whether the socket started.
     */
    public boolean waitForSocketToConnect()
    {
        if( bSocketStarted )
        {
            return true;
        }
        else
        {
            int nWaitTime = 0;
            while( !bSocketStarted && nWaitTime < TOO_MUCH_TIME ) {
                try {
                    Thread.sleep(HALF_SECOND);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                nWaitTime += HALF_SECOND;
            }
            return bSocketStarted;
        }
    }

    @Override
    protected void onCancelled() {
    }

}
