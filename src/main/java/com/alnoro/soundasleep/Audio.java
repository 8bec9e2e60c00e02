/*
 * Runs a bound service that watches the microphone level and, each time the level crosses a
 * threshold, records a clip to external storage, repeating up to recCount times. A client gets the
 * instance through MyBinder, calls setupAM and setup, then uses runrun (detection and recording)
 * or runrun_cal (calibration), which post work onto a private looper thread. Both loops poll an
 * AudioRecord, track the peak sample in bufferMax and report progress through local broadcasts
 * carrying level, trigger state, trigger level, error code and mode. Shared flags such as stopped
 * and phoneBusy are written from other threads (stop, the call-state listener) and read by the
 * loops. Recorded clips are later opened for playback through preparePlayers and preparePlayer.
 */
package com.alnoro.soundasleep;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Audio extends Service implements AudioManager.OnAudioFocusChangeListener {
	    //Binder given to clients
	    private final IBinder mBinder = new MyBinder();
	    private static final int SAMPLE_RATE = 8000;  
	    /**
	     * Samples read per poll; both loops take the peak over one buffer of this size.
	     */
	    private static final short BUFFER_SIZE = 128;
	    private static final int SAMPLE_RATE_COMP = 44100;  
	    
	    private short[] buffer;
		private TelephonyManager mgr;
	    private Vibrator vibrator;
	    private boolean isPro = false;
	    
		/**
		 * Written by stop, onDestroy and the posted runnables, and read by the loops on the looper
		 * thread; volatile so a loop sees a stop made from another thread.
		 */
		private volatile boolean stopped = false;
	    private AudioRecord recorder = null;
	    private AudioTrack track = null;
	    private MediaRecorder mRecorder = null;
	    private MediaPlayer[] mPlayers = null;
	    private String path = null;
	    private String status = null;
	    private boolean aboveThreshMode = false;
	    private boolean aboveThreshPlay = false;
		/**
		 * Order in which findAudioRecord tries sample rates; the first rate that yields an
		 * initialized recorder wins, so 11025 Hz is used wherever it works.
		 */
		private static int[] mSampleRates = new int[] {11025, 8000, 22050, 44100};
	    /**
	     * Values broadcast under MODE. After a finished recording the mode is MODE_STOPPED plus
	     * that recording's index (5 for the first, 6 for the second), and 99 marks the end of
	     * runit.
	     */
	    private static final int MODE_CAL = 1;
	    private static final int MODE_CAL_FINISHED = 2;
	    private static final int MODE_RECORDING = 3;
	    private static final int MODE_LISTENING = 4;
	    private static final int MODE_STOPPED = 5;
	    private short[][] buffers  = new short [256][160];
		private int count =0;
		private int buffer_index = 0;
	    private int n_mult = 1;
	    private int n_mult_safe = 8;
	    private int minBuffer = 0;
	    private int bufferMax = 0;
	    /**
	     * Written by the call-state listener and read by the polling loops; volatile so the loops
	     * see changes made on the listener's thread.
	     */
	    private volatile boolean phoneBusy = false;
	    private PhoneStateListener phoneStateListener;
	    private boolean triggerOn = false;
	    private boolean cal;
	    /**
	     * Trigger setting that calcTriggerLinear converts into triggerLinear; run_cal overwrites
	     * it with the measured mean sample magnitude.
	     */
	    private int triggerLevel = 90;
	    /**
	     * Peak-sample threshold that runit compares with bufferMax; setup recomputes it from
	     * triggerLevel.
	     */
	    private int triggerLinear = 11695;
	    private AudioManager mAudioManager = null;
	    private boolean muteMusic = true;
	    
	    private boolean bluetoothMic;

	    private int buffer_triggered = 1;
	    private boolean resumeMusic = true;
	    private int maxCount = 500;
	    private int N = 0;
	    
	    private int error_code = 0;
	    private boolean boost = false;
	    private int callVolume = 0;
	    private int callVolumeMax = 0;
	    private boolean everThresh = false;
	    /**
	     * Length in milliseconds of each recording after a trigger; setTimeout takes seconds.
	     */
	    private int timeout = 10*1000;
	    /**
	     * How long run_cal samples, in milliseconds.
	     */
	    private int cal_timeout = 5*1000;
	    /**
	     * Number of triggered recordings runit makes before it ends; the files are numbered 1 to
	     * recCount.
	     */
	    private int recCount = 5;
	    private int mode = 0;
		/**
		 * Played once (repeat index -1) after each finished recording when vibrate is on.
		 */
		long pattern_en[] = {0,500,200,500,400,500};
	    long pattern_dis[] = {0,100};
	    private boolean vibrate = false;
	    private boolean pause = false;
	    
	    
	    
	    private int sample_rate_actual = SAMPLE_RATE;

	    
	    // Audio update variables
	    private int update_interval = 2;
	    
	    // Handler for embedded thread
	    private Handler handler = null;
	    
	    // Recording intent broadcaster
	    public static final String LEVEL_UPDATE = "com.AlnoRo.AroundSound.Audio.LEVEL_UPDATE";
	    /**
	     * Extra keys for the LEVEL_UPDATE broadcast; COUNT carries triggerLevel, not a count.
	     */
	    public static final String ERROR_CODE = "com.AlnoRo.AroundSound.Audio.ERROR_CODE";
	    public static final String MODE = "com.AlnoRo.AroundSound.Audio.MODE";
	    public static final String LEVEL = "com.AlnoRo.AroundSound.Audio.LEVEL";
	    public static final String COUNT = "com.AlnoRo.AroundSound.Audio.COUNT";
	    public static final String TRIGGERSTATE = "com.AlnoRo.AroundSound.Audio.TRIGGERSTATE";
	    
	    
	    
		private static final String LOG_TAG = "SoundAsleep REC";
	    
	    /**
	     * Class used for the client Binder.  Because we know this service always runs in
	     * the same process as its clients, we don't need to deal with IPC.
	     */
	    public class MyBinder extends Binder {
	        public Audio getService() {
	            return Audio.this;
	        }
	    }

	    @Override
	    public IBinder onBind(Intent arg0) {
	        return mBinder;
	    }

	    /**
	     * Sends a snapshot of the shared fields through LocalBroadcastManager, so only receivers
	     * in this process get it; callers set the fields first and then announce.
	     */
	    private void announceLevelChanges() {
	        Intent intent = new Intent(Audio.LEVEL_UPDATE);

	        intent.putExtra(Audio.LEVEL, bufferMax);
	        intent.putExtra(Audio.TRIGGERSTATE, triggerOn);
	        intent.putExtra(Audio.COUNT, triggerLevel);
	        intent.putExtra(Audio.ERROR_CODE, error_code);
	        intent.putExtra(Audio.MODE, mode);
	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent); 
	             
	    }
	    /**
	     * Starts or stops Bluetooth SCO through mAudioManager, so setupAM must have run first.
	     */
	    public void setBluetoothMic(Boolean on)
	    {
	    	bluetoothMic = on;
	    	
	    	if (bluetoothMic)
	    	{
	    		mAudioManager.startBluetoothSco();
	    	}else
	    	{
	    		mAudioManager.stopBluetoothSco();
	    	}
	    }
	    /**
	     * Also clears pause, so changing the setting ends any post-vibration pause in level
	     * detection at once.
	     */
	    public void setVibrate(boolean on)
	    {
	    	vibrate = on;
	    	pause = false;
	    }
	    public boolean getVibrate()
	    {
	    	return vibrate;
	    }
	    public void setRecCount(int count)
	    {
	    	recCount = count;
	    }
	    public int getRecCount()
	    {
	    	return recCount;
	    }
	    public void setTimeout(int seconds)
	    {
	    	timeout = seconds*1000;
	    }
	    public void setIsPro(boolean temp)
	    {
	    	isPro = temp;
	    }
	    /**
	     * Converts back with integer division, so a value set in whole seconds round-trips
	     * exactly: 10 gives 10000 ms and back 10.
	     */
	    public int getTimeout()
	    {
	    	return timeout/1000;
	    }
	    public boolean getTriggerOn() 
	    {
	    	return triggerOn;
	    }
	    public boolean getStopped() 
	    {
	    	return stopped;
	    }
	    public boolean getEverThresh() 
	    {
	    	return everThresh;
	    }
	    public void setStopped(boolean stop) 
	    {
	    	stopped=stop;
	    }
	    public void setTriggerOn(boolean on) 
	    {
	    	triggerOn = on;
	    }
	    public boolean getMuteMusic() 
	    {
	    	return muteMusic;
	    }
	    /**
	     * aboveThreshMode is derived from the current isPro, so setIsPro must be called first for
	     * a pro setting to take effect.
	     */
	    public void setMuteMusic(boolean mute) 
	    {
	    	muteMusic = mute;
	    	if(isPro && !mute)
	    	{
	    		aboveThreshMode = true;
	    	}else{
	    		aboveThreshMode = false;
	    	}
	    }
	    public boolean getResumeMusic() 
	    {
	    	return resumeMusic;
	    }
	    public void setResumeMusic(boolean resume) 
	    {
	    	resumeMusic = resume;
	    }
	    public int getCount() 
	    {
	    	return count;
	    }
	    public int getBuffer_index() 
	    {
	    	return buffer_index;
	    }
	    public int getBufferMax() 
	    {
	    	return bufferMax;
	    }
	    public int getTriggerLevel() 
	    {
	    	return triggerLevel;
	    }
	    public void setTriggerLevel(int trigger)
	    {
	    	triggerLevel = trigger;
	    	calcTriggerLinear();
	    }
	    public int getMaxCount() 
	    {
	    	return maxCount;
	    }
	    public void setMaxCount(int max) 
	    {
	    	maxCount = max;
	    }
	    /**
	     * The level is used as an exponent: triggerLevel 90 gives 10^(90*4.515/100) = 10^4.0635 ≈
	     * 11575, and 100 gives about 32734. Levels above 100 exceed 32766 and are clamped to it,
	     * which keeps the value inside the short range.
	     */
	    public short calcTriggerLinear()
	    {
	    	triggerLinear = (int) (Math.pow(10,(triggerLevel*4.515/100)));
	    	if (triggerLinear > 32766)
	    	{
	    		triggerLinear = 32766;
	    	}
	    	return (short)triggerLinear;
	    }
	    
	    /**
	     * Returns the cached value without recomputing it; it matches triggerLevel only after
	     * calcTriggerLinear has run.
	     */
	    public short getTriggerLinear()
	    {
	    	return (short)(triggerLinear);
	    	
	    }
	    
	    /**
	     * Must run before runrun, runrun_cal, setBluetoothMic and the volume methods, which all
	     * use mAudioManager.
	     */
	    public void setupAM()
	    {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
	    }
	    
		public void Audio() 
	  	{
	  	}
		public void onCreate(Intent i) 
		{
	  	}
		
		 // Find, set up and return AudioRecord or null on failure
		   private AudioRecord findAudioRecord() {

	        // Tries each rate with mono and then stereo 16-bit input and returns the first
	        // AudioRecord that reaches STATE_INITIALIZED; a failed instance is released before the
	        // next try, and an exception only moves on to the next combination.
	        for (int rate : mSampleRates) {
	                for (int channelConfig : new int[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
	                    try {
		                    Log.d("Find Recorder", "Attempting rate " + rate + "Hz, bits: 2, channel: "  + channelConfig);
	                   		minBuffer = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
	                    	
	                        if (minBuffer != AudioRecord.ERROR_BAD_VALUE) {
	                            
		                          // check if we can instantiate and have a success
	                              AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBuffer);
	
	                              if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
	                              {
	                            	  sample_rate_actual = rate;
	                            	  Log.d("Find Recorder", "rate " + Integer.toString(recorder.getSampleRate()));
	                                  // Derived settings follow the chosen rate: at 11025 Hz
	                                  // update_interval is 11025/4000 = 2 and maxCount is 11025/16
	                                  // = 689; at 8000 Hz they are 2 and 500.
	                                  update_interval = sample_rate_actual/4000;
	                                  maxCount = sample_rate_actual/16;
	                            	  return recorder;
	                              }
	                              recorder.release();
	                        }
	                    } catch (Exception e) {
	                        Log.e("Find Recorder", rate + "Exception, keep trying.",e);
	                    }
	                }
	        }
	        // Null when no combination initializes; setup_recorder turns that into error 10.
	        return null;
	    }
		/**
		 * Registers the call-state listener, computes triggerLinear and starts the thread whose
		 * looper later runs runit and run_cal. handler is assigned on that thread, so runrun and
		 * runrun_cal need it to have started first.
		 */
		public void setup()
		{
			mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		    phoneStateListener = new PhoneStateListener() {
		    	@Override
		        public void onCallStateChanged(int state, String incomingNumber) {
		            // Ringing and off-hook set phoneBusy, idle clears it. While phoneBusy is set,
		            // the polling loops skip reading.
		            if ( state == TelephonyManager.CALL_STATE_RINGING ) 
		            {
		            	phoneBusy = true;
		            }else if ( state == TelephonyManager.CALL_STATE_IDLE) 
		            {
		            	phoneBusy = false;
		            }else if ( state == TelephonyManager.CALL_STATE_OFFHOOK) 
		            {
		            	phoneBusy = true;
		            }
		            
		        	super.onCallStateChanged(state, incomingNumber);
		        }
		    };
		    
			calcTriggerLinear();
			
			if(mgr != null) {
				mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
			}
			
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			

			// Embed in another thread that hosts the handler
		       Thread t = new Thread() {

		           @Override
		           public void run() {
		               Log.d("thread","Creating handler ...");
		               // prepare must come before creating the Handler so that it binds to this
		               // thread's looper; loop then blocks until onDestroy quits it.
		               Looper.prepare();

		               //Create the local Handler 
		               handler = new Handler();

		               Looper.loop();
		               Log.d("thread","Looper thread ends");
		           }
		       };
		       t.start();
		}
		
		
		
		
		/**
		 * Replaces recorder with a fresh instance; on failure recorder is null and error 10 is
		 * broadcast, and callers must check for null or catch the resulting exception.
		 */
		private void setup_recorder()
	    {
	    	// Find appropriate recorder
			recorder = findAudioRecord();

			if (recorder == null)
			{
	    	 error_code = 10;
	         announceLevelChanges();
			}
	    }
		
		/**
		 * Builds the file for recording count as SoundAsleep<count+1>.3gp, so the first recording
		 * (count 0) writes SoundAsleep1.3gp, the same name preparePlayer(0) later opens.
		 */
		private void setup_media(int count)
	    {
			// Make SoundAsleep directory
	         path = Environment.getExternalStorageDirectory().getAbsolutePath();
	         File SoundAsleepDir = new File(path + "/SoundAsleep");
	         // A false result from mkdir is not checked; an existing directory is simply kept.
	         SoundAsleepDir.mkdir();
	         File SavedSoundsDir = new File(path + "/SoundAsleep/SavedSounds");
	         SavedSoundsDir.mkdir();
	         path = path + "/SoundAsleep/SoundAsleep" + Integer.toString(count+1) + ".3gp";
	         mRecorder = new MediaRecorder();
	        
	     	mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        mRecorder.setOutputFile(path);
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	        
	        // A failed prepare is only logged; the later start then throws, and runit's catch
	        // reports error 15.
	        try {
	             mRecorder.prepare();
	        } catch (IOException e) {
	             Log.e(LOG_TAG, "prepare() failed");
	         }
	    }

		
		/**
		 * Runs runit on the looper thread so the detection loop never blocks the caller; a second
		 * post waits until the running loop ends.
		 */
		public void runrun()
		{

			// Post action to execute in embedded thread
            handler.post(new Runnable() {
            	@Override
            	public void run() {
                	Log.d("run","hit run");
                	stopped=false;
                	Audio.this.runit();

                }
            });
                		
		}
		
		
		/**
		 * Alternates between listening and recording until recCount clips are made or stopped is
		 * set, then releases whatever recorders remain and broadcasts mode 99.
		 */
		private void runit()
		 {   
			stopped = false;
			triggerOn = false;
			
			// Set up the recorder
			int counter = 0;
			setup_recorder();

			// Make sure the microphone is not muted
			mAudioManager.setMicrophoneMute(false);
			if (muteMusic)
			{
				muteNow();
			}
		
				buffer = new short[BUFFER_SIZE];
				
				pause = false;
				
				
			 try 
			 {   recorder.startRecording();
			     mode = MODE_LISTENING;
			     announceLevelChanges();
			 }
			 catch (Throwable y) 
			 {
				 	Log.w("Audio", "Error starting recorder", y);
					error_code = 15;
					announceLevelChanges();
					stopped = true;
	         }
			// Start time of the current recording, set when the trigger fires.
			long time_ms = 0;
			// This is the loop where we continually poll for background noise level.
			while (!stopped && counter < recCount) 
			{
				buffer_index++;
				if (!phoneBusy)
				{
					if (!triggerOn && recorder != null) {
						N = recorder.read(buffer, 0, buffer.length);
						// The scan starts at 1 and stores each new, larger magnitude minus one:
						// samples 5, 3, 5 give 4, and a buffer with nothing above 1 leaves 1.
						// While pause is set the scan is skipped and bufferMax stays 1, so no
						// trigger fires.
						bufferMax = 1;
						
						if(!pause)
						{
							for(int m = 0; m < buffer.length; m++)
							{
								if (Math.abs(buffer[m]) > bufferMax)
								{
									bufferMax = Math.abs(buffer[m]) - 1;
								}
							}
						}
						// Crossing the threshold hands the microphone from the AudioRecord to a
						// MediaRecorder; the AudioRecord is released first.
						if (bufferMax > triggerLinear) 
						{
							triggerOn = true;
							
				        	// Release the listening recorder and open the file for the recording
				        	recorder.stop();
				        	recorder.release();
				        	recorder = null;
				        	
                            setup_media(counter);
							mode = MODE_RECORDING;
							announceLevelChanges();
				           
							try 
							{   mRecorder.start();
							}
							catch (Throwable y) 
							{
								Log.w("Audio", "Error starting recorder", y);
								// Never started, so the stop() after the loop would throw before release().
								mRecorder.release();
								error_code = 15;
								announceLevelChanges();
								stopped = true;
							}
							
							// The trigger branch measures timeout from this time.
							time_ms = System.currentTimeMillis();
						}
				           
					}else //if the sound trigger is on
					{
						// The loop spins here until timeout milliseconds have passed since the
						// trigger.
						if(System.currentTimeMillis()-time_ms < timeout && !stopped)
						{
							// Do nothing
						}else
						{
							mode = MODE_STOPPED + counter;
							mRecorder.stop();
							mRecorder.release();
							announceLevelChanges();
							triggerOn = false;
							// counter also names the next file, so after the first clip the next
							// trigger writes SoundAsleep2.3gp.
							counter++;
							if(vibrate)
							{
								vibrator.vibrate(pattern_en,-1);
								// Detection is suppressed for 2100 ms; pauseTimer clears pause on
								// the Timer's thread.
								pause = true;
								Timer timer = new Timer();
								timer.schedule(new pauseTimer(), 2100);
							}
							
							// When more clips remain, a fresh listening recorder replaces the
							// released one; if that fails, error 151 is set and the run stops.
							if(counter < recCount && !stopped)
							{
								 try 
								 {   setup_recorder();
									 recorder.startRecording();
									 mode = MODE_LISTENING;
									 announceLevelChanges();
								 }
								 catch (Throwable y) 
								 {
									 	Log.w("Audio", "Error starting recorder", y);
										error_code = 151;
										announceLevelChanges();
										stopped = true;
					            }
							}
				        }
						
					}
				}

			}
			
		    // A recording that stop() cut short is finished here. Otherwise mRecorder is null or
		    // already released, and the catch absorbs that.
		    try 
		    {
				mRecorder.stop();
				mRecorder.release();
			} catch (Throwable e) 
			{
			}
		    // After a finished recording recorder is null and this throws into the empty catch; if
		    // the run ended while listening, the recorder is stopped and released here.
		    try 
		    {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (Throwable e) 
			{
			}
			
			// Tells receivers that runit has finished.
			mode = 99;
			announceLevelChanges();
	   		// Reset after the broadcast so that the final message still carries the last peak.
	   		bufferMax = 0;
	   		triggerOn = false;
		}
		/**
		 * This Timer ends the pause in level detection after vibrating
		 */
		private class pauseTimer extends TimerTask
		    {
			@Override
			public void run()
			    {
				pause=false;
			    }
		    }
		/**
		 * Requires preparePlayers and preparePlayer(index) first; index i plays
		 * SoundAsleep<i+1>.3gp.
		 */
		public void play(int index)
		{
			mPlayers[index].start();
			
			
		}
		/**
		 * Creates a player for clip index and prepares it synchronously; a missing file is only
		 * logged, leaving an unprepared player in the slot.
		 */
		public void preparePlayer(int index)
		{
			mPlayers[index] = new MediaPlayer();
	        // Overwrites the shared path field that setup_media also writes.
	        path = Environment.getExternalStorageDirectory().getAbsolutePath();
	         path = path + "/SoundAsleep/SoundAsleep" + Integer.toString(index+1) + ".3gp";
	        try {
	        	 mPlayers[index].setDataSource(path);
	       	     mPlayers[index].prepare();
	        } catch (IOException e) {
	             Log.e(LOG_TAG, "prepare() failed");
	         }
		}
		/**
		 * Allocates the array only once; later calls with another size keep the first array.
		 */
		public void preparePlayers(int size)
		{
			if(mPlayers == null)
			{
				mPlayers = new MediaPlayer[size];
			}
		}
		public MediaPlayer getPlayer(int index)
		{
			return mPlayers[index];
		}
		/**
		 * Runs run_cal on the looper thread, in the same way that runrun runs runit.
		 */
		public void runrun_cal()
		{
			
			
			// Post action to execute in embedded thread
            handler.post(new Runnable() {
            	@Override
            	public void run() {
                	Log.d("run","hit run");
                	stopped=false;
                	Audio.this.run_cal();

                }
            });
                		
		}		
		/**
		 * Samples for cal_timeout ms and sets triggerLevel to the mean absolute sample value over
		 * buffers from the 11th on, broadcasting MODE_CAL progress and then MODE_CAL_FINISHED.
		 */
		private void run_cal()
		{
			stopped = false;
			double buffer_avg = 0;
			double running_avg = 0;
			int itr_count = 0;
			int[] avg = new int[10];
			setup_recorder();
			if (recorder != null)
			{
			// Make sure the microphone is not muted
				mAudioManager.setMicrophoneMute(false);

					long time_ms = System.currentTimeMillis();
			
					buffer = new short[BUFFER_SIZE];

					// Restarted at zero so that the first 10 buffers are left out of the mean in
					// each calibration.
					buffer_index = 0;
					
					while (!stopped && (System.currentTimeMillis() - time_ms <cal_timeout))
					{
						buffer_index++;
						if (!phoneBusy)
						{
		    			
							try 
							{
								mode = MODE_CAL;
								announceLevelChanges();
								recorder.startRecording();
							} catch (Throwable y) 
							{
								Log.w("Audio", "Error starting recorder", y);
								error_code = 150;
								announceLevelChanges();
								stopped = true;
							}
							N = recorder.read(buffer, 0, buffer.length);
							bufferMax = 1;
							
							for(int m = 0; m < buffer.length; m++)
							{
								if (Math.abs(buffer[m]) > bufferMax)
								{
									bufferMax = Math.abs(buffer[m]) - 1;
									
								}
								buffer_avg = buffer_avg + Math.abs(buffer[m]);
							}
							
							avg[(buffer_index % 10)] = bufferMax;
							// From the 11th buffer on, the buffer's sum becomes a per-sample
							// mean and is added to running_avg.
							if(buffer_index >10)
							{
								// A buffer whose magnitudes sum to 1280 adds 1280/128 = 10 to
								// running_avg.
								buffer_avg = buffer_avg /buffer.length;
								running_avg = running_avg + buffer_avg;
								itr_count++;
							}
							buffer_avg = 0;
							// Progress is broadcast every update_interval buffers, for example on
							// every second buffer when it is 2.
							if ((buffer_index%update_interval) == 0)
							{
								// Before the 11th buffer itr_count is 0; the division is then done
								// in double, 0.0/0 gives NaN, and the int cast turns that into 0.
								triggerLevel = (int) (running_avg/itr_count) ;
								announceLevelChanges();
							}

						}

			
					}
				}
			    // Runs whether or not a recorder was found; with none, stop throws and error 12 is
			    // broadcast.
			    try 
			    {
					recorder.stop();
					recorder.release();
					recorder = null;
	
				} catch (Throwable x) 
				{
					Log.w("Audio", "Error reading voice audio", x);
					error_code = 12;
					announceLevelChanges();
				}
				
				triggerOn = false;
				cal = true;
				
				// Same mean as the progress updates; when no buffer past the tenth was read it
				// comes out as 0.
				triggerLevel = (int) (running_avg/itr_count);
				mode = MODE_CAL_FINISHED;
				announceLevelChanges();
				cal = false;
		}

		/**
		 * Takes focus on the voice-call stream so other players pause; with resumeMusic the gain
		 * is transient, which lets them resume once onDestroy abandons focus.
		 */
		private void muteNow() 
	    {
	    	 if (resumeMusic)
	         {
	    		 mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	         }else 
	         {
	         	 mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
	         }
	    }
	    private void releaseFocus()
	    {
	          mAudioManager.abandonAudioFocus(this);
	    }
	    public void musicVolumeUp()
	    {
	    	
	 
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
	    	
	    }
	    public void musicVolumeDown()
	    {
	    	
	    	
	    	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
	    	
	    	
	    }

		/**
		 * Only sets flags: the loop on the looper thread sees stopped, leaves, and releases the
		 * recorders itself. With boost on, music volume also drops two steps.
		 */
		public void stop() 
		{
			if (boost)
			{
				musicVolumeDown();
				musicVolumeDown();
			}
			stopped=true;
			count = 0;
	    	triggerOn = false;
	    	everThresh = false;
		}
		/**
		 * Requires preparePlayers to have run, since mPlayers is indexed without a null check.
		 */
		public void flushPlayersAndRecorders()
		{
			for(int i = 0; i < mPlayers.length; i++)
			{
				if(mPlayers[i]!= null)
				{
					mPlayers[i].release();
					mPlayers[i] = null;
				}
			}
			if(recorder != null)
			{
				recorder.release();
				recorder = null;
			}
			if(mRecorder != null)
			{
				mRecorder.release();
				mRecorder = null;
			}
		}
		/**
		 * Quitting the looper does not interrupt a loop that is already running; setting stopped
		 * makes it exit, after which the thread ends.
		 */
		@Override
		public void onDestroy() 
		{
			stopped =true;
			if (handler != null)
			{
				handler.getLooper().quit();
			}
			releaseFocus();
            if(mgr != null) {
				mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
			}
		}

	/**
	 * Focus changes are ignored; this listener only gives requestAudioFocus and abandonAudioFocus
	 * an owner.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
	}
}
