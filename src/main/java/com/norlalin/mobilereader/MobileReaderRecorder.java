/*
 * Captures 44.1 kHz mono 16-bit microphone audio into a shared static buffer, keeping samples once
 * a preamble is found and stopping when a valid signal is seen or the buffer fills. The
 * constructor starts two threads: run() waits on mStartLock until start() sets startPending, and
 * CallbackWaiter waits on mResultLock and passes the current status to the callback each time the
 * recorder thread notifies. requestStop() ends the read loop at its next read, and
 * stopAndRelease() also releases the AudioRecord and sets exited so both threads leave their
 * loops. saveRecording writes the captured samples to external storage.
 */
package com.norlalin.mobilereader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.SignalDecoder;

public final class MobileReaderRecorder implements Runnable { 
	
	public enum RecordStatus { BEGIN_RECEIVE, RECEIVE_OK, BUF_OVERFLOW, RECODER_START_ERROR }
	/**
	 * Invoked on the CallbackWaiter thread, not on the recording thread or the caller's thread.
	 */
	public interface CallInterface {
	    public void call(RecordStatus status);
	}
	private static boolean logEnabled;
    private static String logTag;
    public static void log(String message)
    {
    	if ( logEnabled ) {
    		new StringBuilder(String.valueOf(message)).append('\n');
    	}
    }
    /**
     * Enabling with an empty tag swaps in a default tag. The last line assigns logTag in every branch,
     * including when logging is disabled.
     */
    public static void setLogging(String tag, boolean isEnabled)
    {
    	if ( isEnabled ) {
    		logEnabled = true;
    		if(tag.length() > 0) {
    			logTag = tag;
    		} else {
    			tag = "acme-reader";
    		}
    	}
    	else {
    		logEnabled = false;
    	}
    	logTag = tag;
    }
    
    private static void saveBuffer(short[] samples, int dataLength, String name) { 
        
        if(samples == null) {
            log( "Buffer is NULL!");
            return;
        }
 
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() 
                + "/Android/data/acme-reader/debug_out/";
        
        try {
            // Each sample becomes two bytes, low byte first: sample 0x1234 is written as 0x34 then
            // 0x12.
            byte[] sBuffer = new byte[2 * (dataLength + 1)];
            for(int i = 0; i < dataLength; i++) {
                // The short widens to int before the shift; the mask keeps only bits 8 to 15, so
                // sign extension has no effect.
                sBuffer[i * 2 + 1] = (byte) ((samples[i] >>> 8) & 0xff);
                sBuffer[i * 2] = (byte) (samples[i] & 0xff);         
            }
            
            String path = new String();              
            path = savePath + name;
            log(path);
            File fpath = new File(path);
            // If the directory cannot be created the method returns without writing anything.
            if(! fpath.getParentFile().exists()) {
                if(! fpath.getParentFile().mkdirs()) {
                    return;
                }
            }
            if(! fpath.exists() ) {
                fpath.createNewFile();
            }
            // FileOutputStream truncates an existing file, so a save under the same name replaces
            // the earlier content.
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(sBuffer);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
	
	/**
	 * Runs on callbackThread. Results have no pending flag like startPending, so only
	 * notifications that arrive while this thread is waiting are delivered, each reporting
	 * whatever status holds at that moment.
	 */
	class CallbackWaiter extends Thread {
        public void run() {
            for(;;) {
                log( "mCallback Wait ....");
                try {
                    synchronized(mResultLock) {
                        // Testing exited under the lock keeps the final notify from stopAndRelease
                        // from being missed when it came before this wait.
                        if (!exited) mResultLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (exited) break;
                log( "RecoderScaner Wakeup ");
                if (callback != null) {
                    callback.call(status);
                }           
            }
        }
	}
	
	/**
	 * Static, so every instance shares both buffers. 44100 samples hold one second at the 44.1 kHz
	 * rate, and each read takes up to 4410 samples (0.1 s).
	 */
	private static short[] audioBuffer = new short[44100];
	private static short[] readBuffer = new short[4410];
	/**
	 * Count of valid samples at the front of audioBuffer; advanced by appendSamples on the
	 * recording thread.
	 */
	public int writePos = 0;
	
	private AudioRecord audioRecord;   
	private CallInterface callback;   
	private Thread recordThread;
	private Thread callbackThread;
	
	private volatile boolean exited;
	private volatile boolean stopRequested;
	/**
	 * Set under mStartLock by start(), so a start issued before run() reaches its wait still
	 * triggers a capture.
	 */
	private volatile boolean startPending;

	// Object for request
	private Object mStartLock; 
	// Object for result
	private Object mResultLock;
	static {
	    logEnabled = false;
	    logTag = new String();
	}
	
	private RecordStatus status;
	/**
	 * Copies newSamples[startPos, endPos) to audioBuffer at writePos and advances writePos; a
	 * reversed range or one that would run past audioBuffer copies nothing and returns false.
	 * Example: writePos 41000 plus a 4410-sample read gives 45410 > 44100, so false.
	 */
	private boolean appendSamples(short[] newSamples, int startPos, int endPos) {
		if(startPos < 0 || endPos > audioBuffer.length) return false;
		if(endPos < startPos) return false;
		
		if(writePos + (endPos - startPos) > audioBuffer.length) return false;
		System.arraycopy(newSamples, startPos, audioBuffer, writePos, endPos - startPos);
		writePos += (endPos - startPos);
		return true;
	}
	
	private boolean initRecorder() {
		try {
			this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 441000);
			log("AudioRecord new +++++++");
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			log( "AudioRecord new +++++++ ERROR !");
		}
		// Reached when the constructor threw; audioRecord stays null, so run() tries again on the
		// next start.
		if( this.audioRecord == null) {
			log( "<<<<<<<<<<<<<<<<AudioRecord is null>>>>>>>>>>>>>>!");
			this.status = RecordStatus.RECODER_START_ERROR;
			synchronized(mResultLock) {
				mResultLock.notify();
			}
			return false;
		}
		if (this.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			this.audioRecord.release();
			this.audioRecord = null;
			log( "<<<<<<<<<<<<<<<<AudioRecord is UNINITIALIZED>>>>>>>>>>>>>>!");
			this.status = RecordStatus.RECODER_START_ERROR;
			synchronized(mResultLock) {
				mResultLock.notify();
			}
			return false;
		}
		return true;
	}
	
	private void releaseRecorder() {
		// A recording AudioRecord is stopped before it is released.
		this.stopRecording();
        if( null != this.audioRecord) {
        	this.audioRecord.release();
        	this.audioRecord = null;
        }
	}
	
	private void stopRecording() {
		if(null != this.audioRecord) {
		    	int state = this.audioRecord.getRecordingState();
			if( AudioRecord.RECORDSTATE_RECORDING == state ) {
				this.audioRecord.stop();
			}
		}
	}
	
	
	public MobileReaderRecorder(CallInterface callback)
	{
	    this.exited = false;
	    // Starts true; only start() clears it, so no capture runs before start().
	    this.stopRequested = true;
		this.audioRecord = null;
		this.writePos = 0;
        this.mStartLock = new Object(); 
        this.mResultLock = new Object();
        this.callback = callback;
		this.status = RecordStatus.BEGIN_RECEIVE;
		
		// Both threads run as soon as the constructor returns and block until signalled.
		this.recordThread = new Thread(this); 
		this.callbackThread = new Thread(this.new CallbackWaiter());
		this.recordThread.start();
		this.callbackThread.start();
	}
	
	public final void requestStop() {
		log("MobileReaderRecorder Stop");
		stopRequested = true;
	}
	
	/**
	 * The request is kept until the thread next waits in run(). A call made while it is
	 * recording just clears stopRequested.
	 */
	public final boolean start() { 
	    log("MobileReaderRecorder Start");
        stopRequested = false;
        synchronized(mStartLock) {
            startPending = true;
            mStartLock.notify();
        }
        log("MobileReaderRecorder Start End");
        return true;
	}
	
	public final short[] getAudioBuffer() { 
		return audioBuffer;
	}
	
	public final void stopAndRelease() {
		this.requestStop();
		try {
			// The pause gives the read loop time to see stopRequested and leave before the
			// recorder is released under it.
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.releaseRecorder();	
		// Both threads end: the recorder's wait and the callback's wait are woken to see exited.
		this.exited = true;
		synchronized(mStartLock) {
			mStartLock.notify();
		}
		synchronized(mResultLock) {
			mResultLock.notify();
		}
	}
	
	public final void saveRecording(String name) {
	    log("Write --> "+name);
	    MobileReaderRecorder.saveBuffer(this.audioBuffer, this.writePos, name);
	}
	
	@Override
	protected final void finalize()
	{
		// Stops and releases the recorder and ends both threads if the object is collected without
		// stopAndRelease.
		this.stopAndRelease();
	}
	
	@Override
	public final void run() {
		
		int bufCnt = 0;
	    // -16 is THREAD_PRIORITY_AUDIO in android.os.Process.
	    Process.setThreadPriority(-16);
  
	    while( !this.exited ) {
	    	try {
                log("Wait ---> mSingal");
                synchronized (this.mStartLock) {
                    // The loop guards against spurious wakeups; clearing startPending consumes the
                    // request, so one start() yields one capture.
                    while (!this.startPending && !this.exited) {
                        this.mStartLock.wait();
                    }
                    this.startPending = false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	    	if(this.exited) break;
	    	// The recorder is reused across captures and is only created again after
	    	// releaseRecorder or a failed init.
	    	if(null == this.audioRecord)
	    		if( !initRecorder() ) continue;
            
            log( "Wakeup ....");
            try {               
                this.audioRecord.startRecording();
            } catch (IllegalStateException e) {
                log( "startRecording Error xxxxxxxxxxxxxxxxxxxxxxxxxx!");
                e.printStackTrace();
                this.stopRecording();
                this.status = RecordStatus.RECODER_START_ERROR;
                synchronized(mResultLock) {
                    mResultLock.notify();
                }
                continue;
            }
            // Polls up to 20 times at 100 ms, giving startRecording about two seconds to reach the
            // recording state.
            for(int i=0; i<20; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }  
                if( AudioRecord.RECORDSTATE_RECORDING == this.audioRecord.getRecordingState() ) break;
            }
            if( AudioRecord.RECORDSTATE_RECORDING != this.audioRecord.getRecordingState()) {
                this.releaseRecorder();      
                this.status = RecordStatus.RECODER_START_ERROR;
                synchronized(mResultLock) {
                    mResultLock.notify();
                }
                continue;
            }
            
            // Each capture fills audioBuffer from index 0 again.
            this.writePos = 0;
            boolean isRecording = false;//status of recording data
			int dataLength = 0;
            for(;;) {
            	try {
            		dataLength = this.audioRecord.read(readBuffer, 0, readBuffer.length);
            		// Drops a start() made during this capture, so it does not begin another
            		// capture once this one ends.
            		this.startPending = false;
            		if(this.stopRequested) {
            			this.stopRecording(); 
            			break;
            		}
            		// Error codes end the capture, and reads of zero are retried.
            		if(dataLength < 0) {
            			this.status = RecordStatus.RECODER_START_ERROR;
            			synchronized(mResultLock) {
            				mResultLock.notify();
            			}
            			break;
            		}
            		if(dataLength == 0) continue;
                   
            		bufCnt++;
            		if(bufCnt > 8) {
            			bufCnt = 0;
            			log("Recording......");
            		}
                
            		// A full buffer counts as success, RECEIVE_OK, not as an error.
            		if(!appendSamples(readBuffer, 0, dataLength)) {
            		//Enough samples !!!
            			log("Receive Buf Flow +++");
            			this.stopRecording();
            			this.status = RecordStatus.RECEIVE_OK;
                    
            			synchronized( this.mResultLock ) {
            				this.mResultLock.notify();
            			}
            			break;
            		}
                   
            		// Until a preamble is found, findPreamble scans audioBuffer[0, writePos) and a
            		// miss resets the buffer to hold only the current chunk, so each search covers
            		// the previous and current chunks, e.g. two 4410-sample reads, 8820 samples.
            		if (!isRecording) {
            			// Check preamble
            			if(SignalDecoder.findPreamble(audioBuffer, writePos) > 0) { 
            				isRecording = true;
            			} 

            			if(isRecording) {
            				log( "Recorder Begin +++" + " dataLength:" + dataLength);
            				this.status = RecordStatus.BEGIN_RECEIVE;
                        
            				synchronized( this.mResultLock ) {
            					this.mResultLock.notify();
            				}
            			}
            			else {
            				this.writePos = 0;
            				appendSamples(readBuffer, 0, dataLength);  
            				this.writePos = dataLength;
            			}                    
            		}
            		else{
                    
            			// After the preamble, only the newest chunk in readBuffer is tested for a
            			// valid signal, while every chunk keeps accumulating in audioBuffer.
            			log("Recording +++" + " dataLength:" + dataLength);
                 
            			// Check if a signal was successfully read
            			if( SignalDecoder.isValidSignal(readBuffer, dataLength) ){
            				log( "Recorder End +++++++++++++++++++++++ " );
            				this.stopRecording();
            				this.status = RecordStatus.RECEIVE_OK;
                        
            				synchronized( this.mResultLock ) {
            					this.mResultLock.notify();
            				}
            				break;
            			}
            		}   
            	} 
            	catch(Exception e) {
            		e.printStackTrace();
            		this.status = RecordStatus.RECODER_START_ERROR;
            		synchronized(mResultLock) {
            			mResultLock.notify();
            		}
            		break;
            	}
            }  
        	// Runs after every exit from the read loop, so the recorder is stopped before the
        	// thread waits for the next start().
        	this.stopRecording();
        }     
        
	    // This last notify after exited lets CallbackWaiter wake, see exited and end.
	    synchronized(mResultLock) {
            mResultLock.notify();
        }
	}

}
