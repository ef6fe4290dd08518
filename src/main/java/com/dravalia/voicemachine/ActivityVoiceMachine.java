/*
 * Main screen of a mono 16-bit voice recorder with playback effects. onCreate builds an
 * AudioRecorder and an AudioPlayback with the same encoding values. It preloads playback from the
 * temp WAV file, or from an all-zero buffer when that file cannot be read. It then wires each
 * control to a playback setter, usually followed by process(). Listeners on both engines keep the
 * toggles, LEDs, VU meter and wake lock in step with play and record state, and a finished
 * recording is reloaded into playback. Control settings go to SharedPreferences in onPause and
 * come back in onStart, and saving or sending a WAV runs on a worker thread behind a progress
 * dialog.
 */
package com.dravalia.voicemachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ActivityVoiceMachine extends Activity {
	private String TAG = "VoiceMachine";
	
	private AudioRecorder record;
	private AudioPlayback playback;
	private AnalogVU analogVU;
	
	//ENCODING VARS
	private final int myChannels = 1;
	/**
	 * Shared by recorder, playback, the startup silence buffer and the speed reset, so all of them
	 * agree on one rate.
	 */
	private final int mySampleRate = 11025;
	private final boolean encode16Bit = true;
	/**
	 * Passed unchanged to both engines, so recorder and player stay consistent.
	 */
	private final int samplesPerSec = 5;
	
	//RECORDING VARS 
	private final int MAXRECORDLENGTH = 60;
	/**
	 * Temp WAV path: the recorder writes it, and playback reloads it at startup and whenever a
	 * recording stops.
	 */
	private String filename;
	/**
	 * Also handed to the save screen and used as the prefix of the file built for sending.
	 */
	private String fileDir;
	
	//VU METER VARS
	private int PeakPercent		= 95;
	
	// resources
	private ToggleButton toggle_play;
	private ToggleButton toggle_record;
	private ToggleButton toggle_loop;
	private ToggleButton toggle_reverse;
	private ToggleButton toggle_distortenable;
	private Button button_reset;
	private Button button_file;
	private Button button_send;
	
	private ImageView led_peak;
	private ImageView led_processing;
	
	private SeekBar seek_distort;
	private SeekBar seek_speed;
	
	/**
	 * Held only while playing or recording; the engine state listeners acquire and release it.
	 */
	protected PowerManager.WakeLock mWakeLock;
	
	// request codes of audio file browser / filesaver
	private static final int GET_CODE_SAVE = 0;
	
	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate()");
		
		// layout from main.xml
		setContentView(R.layout.main);
		
		// tell os that volume rocker controls music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// wakelock keeps the device awake while playing or recording
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on but dimmed.
	    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		
	    // create directory & filenames
	    fileDir		= getString(R.string.path);
		// Joined with no separator, so the path resource must supply any trailing slash.
		filename 	= fileDir + getString(R.string.tmp_filename);
	    
	    // create record class instance (16 bit mono wav)
		record		= new AudioRecorder(
				myChannels,				//myChannels
				mySampleRate,			//mySampleRate
				encode16Bit, 			//encode16Bit
				samplesPerSec,			//samplesPerSec
				MAXRECORDLENGTH			//max_record_length
			);
		record.setFilename(filename);
		
		//create audioPlayback class
		playback 	= new AudioPlayback(
				this,					//appActivity
				myChannels,				//myChannels
				mySampleRate,			//mySampleRate
				encode16Bit, 			//encode16Bit
				samplesPerSec			//samplesPerSec
			);
		
		// [RE]create or load tmp file from homescreen / last instance 
		if (playback.isReadable(filename)) {
			// Restores the last recording, including one left over from an earlier run.
			playback.loadWAV(filename);
		} else {
			// no... create silence and show welcome dialog
			Log.i(TAG,"No file... Generating silence...");
			// mySampleRate zeros gives one second of silence at 11025 Hz mono, so playback always
			// has a buffer.
			playback.loadArrayAudio(new short[mySampleRate]);
			
			// The welcome dialog appears only when no temp file could be read, in practice on
			// first use.
			popDialog(
					getString(R.string.menu_first_title), 
					getString(R.string.welcome_filename), 
					getString(R.string.menu_first_ok)
						);
		}
		
		// check if sdcard is mounted... if not close app!
		checkSdCard(this);
		
		// show eula if not accepted
		Eula.show(this,getString(R.string.eula_file));
		
		// assign layout items
		analogVU =	(AnalogVU)		findViewById(R.id.AnalogVU);
		// Views are bound only after the sd-card and EULA checks, and every listener below depends
		// on these fields.
		button_reset =		(Button)		findViewById(R.id.button_reset);
		button_file = 		(Button)		findViewById(R.id.button_file);
		button_send = 		(Button)		findViewById(R.id.button_send);
		led_peak = (ImageView)	findViewById(R.id.led_peak);
		led_processing = (ImageView) findViewById(R.id.led_processing);
		seek_distort =		(SeekBar)		findViewById(R.id.seek_distort);
		seek_speed =		(SeekBar)		findViewById(R.id.seek_speed);
		toggle_distortenable =		(ToggleButton)	findViewById(R.id.toggle_distortenable);
		toggle_loop =		(ToggleButton)	findViewById(R.id.toggle_loop);
		toggle_play =		(ToggleButton)	findViewById(R.id.toggle_play);
		toggle_record =		(ToggleButton)	findViewById(R.id.toggle_record);
		toggle_reverse =	(ToggleButton)	findViewById(R.id.toggle_reverse);
		
		// init vu-meter text
		analogVU.setText(getString(R.string.app_name));
		
		// create onclick listeners
		button_file.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	menuFile();
            }
        });
		
		button_send.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	menuSend();
            }
        });
		
		toggle_play.setOnClickListener(new OnClickListener() {
	        // Play and record are mutually exclusive: an active recording is stopped before play()
	        // starts.
	        public void onClick(View v) {
	        	// toggle playback
	        	if (toggle_play.isChecked()){
        			// mutually exclusive
        			if (record.isRecording()){
        				record.stop();
        			}
	        		playback.play();
	        	} else {
	        		playback.stop();
	        	}
	        }
        });
		
		toggle_record.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// toggle record
	        	if (toggle_record.isChecked()){
	        		//mutually exclusive
	        		if (playback.isPlaying()){
	        			playback.stop();
	        		}
	        		// Likewise, playback is halted before recording begins.
	        		record.start();
	        	} else {
	        		record.stop();
	        	}
	        }
        });
		
		// Loop only changes a playback flag, so unlike reverse and distortion it does not call
		// process().
		toggle_loop.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// toggle loop
	        	if (toggle_loop.isChecked()){
	        		playback.setLoop(true);
	        	} else {
	        		playback.setLoop(false);
	        	}
	        }
        });
		
		toggle_reverse.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// toggle reverse
	        	if (toggle_reverse.isChecked()){
	        		playback.setReverse(true);
	        	} else {
	        		playback.setReverse(false);
	        	}
	        	// Re-renders the buffer so the new reverse setting is heard.
	        	playback.process();
	        }
        });
		
		button_reset.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// reset speed slider and rate
	        	seek_speed.setProgress(50);
	        	// Order matters: setProgress(50) can fire onProgressChanged and set 11500 Hz, so
	        	// this call afterwards restores the recorded rate of 11025.
	        	playback.setPlaybackRate(mySampleRate);
	        }
        });
		
		seek_speed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps progress 0..100 linearly to 5750..17250 Hz; for example 0 gives 5750, 50
				// gives 11500 and 100 gives 17250.
				int playbackspeed = (int)( ((float)progress / 100) * (11500) + 5750 );
				playback.setPlaybackRate(playbackspeed);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// toggle distortion
		toggle_distortenable.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// toggle distortion
	        	if (toggle_distortenable.isChecked()){
	        		playback.setModulate(true);
	        	} else {
	        		playback.setModulate(false);
	        	}
	        	// Re-renders the buffer with distortion switched on or off.
	        	playback.process();
	        }
        });
		
		seek_distort.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}

			// Applied only when the finger is released, so dragging does not re-render on every
			// step; nothing happens while distortion is off.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (toggle_distortenable.isChecked()){
					// Progress is offset by 100, so progress 0 gives a frequency of 100.
					int distortFreq = seekBar.getProgress() + 100;
					playback.setModulateFreq(distortFreq);
					playback.process();
				}
			}
		});
		
		// create onchange listeners
		playback.setOnChangeListener(new AudioPlayback.onChangeListener() {
			@Override
			public void onPlayStateChanged(int playState) {
				if (playState == playback.PLAYSTATE_PLAY){
					toggle_play.setChecked(true);
					// isHeld guards avoid a second acquire; a reference-counted wake lock would
					// otherwise need two releases.
					if (!mWakeLock.isHeld()) mWakeLock.acquire();
				} else {
					toggle_play.setChecked(false);
					// Released on every stop, looping or not; a loop's replay acquires it again.
					if (mWakeLock.isHeld()) mWakeLock.release();
				}
			}
			@Override
			public void onProcessingChanged(boolean processing) {
				if (processing){
					// A flashing yellow LED is shown while playback is processing the buffer.
					led_processing.setBackgroundResource(R.anim.anm_led_yellow_flash);
	            	AnimationDrawable led_flash = (AnimationDrawable)led_processing.getBackground();
	            	led_flash.start();
				} else {
					led_processing.setBackgroundDrawable(getResources().getDrawable(R.drawable.led_off));
				}				
			}
		});
		
		playback.setOnVolumeListener(10, new AudioPlayback.onVolumeListener() {
			@Override
			public void onVolumeUpdate(int VolumePercent) {
				analogVU.setVolume(VolumePercent);
				// At or above PeakPercent (95) the peak LED turns red; for example 96 lights it
				// and 94 turns it off.
				if (VolumePercent >= PeakPercent) {
					led_peak.setBackgroundDrawable(getResources().getDrawable(R.drawable.led_red_on));
				} else {
					led_peak.setBackgroundDrawable(getResources().getDrawable(R.drawable.led_off));
				}
			}
		});
		
		// Recording drives the same meter and peak LED as playback.
		record.setOnVolumeListener(new AudioRecorder.onVolumeListener() {
			@Override
			public void onVolumeUpdate(int VolumePercent) {
				analogVU.setVolume(VolumePercent);
				if (VolumePercent >= PeakPercent) {
					led_peak.setBackgroundDrawable(getResources().getDrawable(R.drawable.led_red_on));
				} else {
					led_peak.setBackgroundDrawable(getResources().getDrawable(R.drawable.led_off));
				}
			}
		});
		
		record.setOnChangeListener(new AudioRecorder.onChangeListener() {
			@Override
			public void onPlayStateChanged(boolean isRecording) {
				if (isRecording){
					toggle_record.setChecked(true);
					if (!mWakeLock.isHeld()) mWakeLock.acquire();
				} else {
					toggle_record.setChecked(false);
					// Reloads the file just recorded, so the next play uses the new take.
					playback.loadWAV(filename);
					if (mWakeLock.isHeld()) mWakeLock.release();
				}
			}
		});
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		case GET_CODE_SAVE:
			// Cancelled or empty results are ignored.
			if ((resultCode != RESULT_CANCELED) && (data != null)){
				final String fullPath = data.getStringExtra("fullPath");
				// Defaults to 0 when the save screen sends no rate; the value goes straight to
				// saveWav.
				final int saveSampleRate = data.getIntExtra("sampleRate", 0);
				final ProgressDialog myProgressDialog = ProgressDialog.show(this, "", getString(R.string.txt_saving), true);
				
				// start save wav as thread
				new Thread() {
					@Override
					public void run() {
						// The WAV is written off the UI thread, and the dialog stays up until
						// saveWav returns.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
						playback.saveWav(fullPath, saveSampleRate);
						myProgressDialog.dismiss();
					}
				}.start();
			}
			break;
		default:
			break;
		}
    }
	
    // init options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_menu, menu);
	    return true;
	}

	//process options menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Help and fun-ideas both reuse popDialog with different asset files.
        case R.id.menu_help:
        	popDialog(
        			getString(R.string.menu_help),
        			getString(R.string.help_filename),
        			getString(R.string.txt_ok));
            return true;
        case R.id.menu_funideas:
        	popDialog(
        			getString(R.string.menu_funideas),
        			getString(R.string.funideas_filename),
        			getString(R.string.txt_ok));
            return true;
        case R.id.menu_about:
        	//start new activity
            Intent aboutActivity = new Intent(getBaseContext(), ActivityAbout.class);
            // Opens the about screen on top of this one, which stays alive.
            startActivity(aboutActivity);
            return true;
        case R.id.menu_close:
        	//close app
        	finish();
        	// finish() closes the activity, and onPause saves the settings first.
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	// create generic pop up message dialog
	private void popDialog (String dialogTitle, String dialogAsset, String buttonText){
		// Shows a dialog with a title, an HTML body read from an asset, and a single button that
		// dismisses it.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.popdialog);
		dialog.setTitle(dialogTitle);
		
		Button popdialog_okbutton 		= (Button)	dialog.findViewById(R.id.popdialog_okbutton); 
    	popdialog_okbutton.setText(buttonText);
    	
		TextView popdialog_bodytxt 			= (TextView)dialog.findViewById(R.id.popdialog_bodytxt);
		// Markup in the asset is rendered as HTML; if the asset cannot be read the body is empty.
		popdialog_bodytxt.setText(Html.fromHtml(readAsset(dialogAsset, this)));
		
		dialog.show();
    	// dismiss
    	popdialog_okbutton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			dialog.dismiss();
    		}
    	});
	}
	
	// menu: file
	private void menuFile(){
		// Shows a small file menu offering save and open.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.filemenu);
		dialog.setTitle(getString(R.string.txt_file));
		
		
		// Shown before the buttons are looked up; the lookup still works because the content view
		// was set above.
		dialog.show();
		
    	// save
    	Button file_save = (Button) dialog.findViewById(R.id.menu_file_save);
    	file_save.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// dismiss
    			dialog.dismiss();
    			// Each choice closes this menu before moving to the next screen.
    			menuSave();
    		}
    	});
    	
    	// open
    	Button file_open = (Button) dialog.findViewById(R.id.menu_file_open);
    	file_open.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// dismiss
    			dialog.dismiss();
    			menuOpen();
    		}
    	});
	}
	
	// menu: file save
	private void menuSave(){
		//Get a filename.
		Intent saveIntent = new Intent(this, ActivitySave.class);
		// The save screen returns fullPath and sampleRate, which onActivityResult reads under
		// GET_CODE_SAVE.
		saveIntent.putExtra("path", fileDir);
		startActivityForResult(saveIntent, GET_CODE_SAVE);
	}
	
	// menu: file open
	private void menuOpen(){
		Intent openIntent = new Intent(this, ActivityOpen.class);
		// Started without a result code, so nothing here reacts when the open screen closes.
		startActivity(openIntent);
	}
	
	// menu: send file
	private void menuSend(){
		// show progress dialog
		final ProgressDialog myProgressDialog = ProgressDialog.show(
				this, "", getString(R.string.txt_saving), true);
		
		// start thread
		new Thread() {
			@Override
			public void run() {
				// raise thread priority slightly
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				
				// Each send overwrites a fixed file, which is separate from the temp recording.
				String filePath = fileDir + getString(R.string.send_filename);
				
				String sdcardPath = Environment.getExternalStorageDirectory().
					getAbsolutePath() + "/"; 
				// Written synchronously, before the share intent points at the file.
				playback.saveWav(filePath, 0);
	
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("audio/*");
				sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.send_body));
				// The URI prepends the external storage root to filePath, so fileDir is read as a
				// path under that root.
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + sdcardPath + filePath));
				
				// The chooser lets the user pick the app that receives the attachment.
				startActivity(Intent.createChooser(sendIntent, getString(R.string.txt_send_activitytitle)));
				myProgressDialog.dismiss();
			}
		}.start();
	}
	
	// save prefs
	public void savePreferences(){
		// Stores the loop, reverse and distortion toggles and the two slider positions; play and
		// record state are not stored.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean(	"toggle_loop", 			toggle_loop.isChecked());
		prefEditor.putBoolean(	"toggle_reverse", 		toggle_reverse.isChecked());
		prefEditor.putBoolean(	"toggle_distortenable", toggle_distortenable.isChecked());
		
		prefEditor.putInt	(	"seek_distort", 		seek_distort.getProgress());
		prefEditor.putInt	(	"seek_speed", 			seek_speed.getProgress());
		
		// commit() writes synchronously, so the values are on disk before onPause continues.
		prefEditor.commit();
	}
	
	// load prefs
	public void loadPreferences(){
		// Each toggle restores both its view and the matching playback flag, so UI and engine
		// agree.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		boolean tmp = prefs.getBoolean("toggle_loop", false);
			toggle_loop.setChecked(tmp);
			playback.setLoop(tmp);
		tmp = prefs.getBoolean("toggle_reverse", false);
			toggle_reverse.setChecked(tmp);
			playback.setReverse(tmp);
		tmp = prefs.getBoolean("toggle_distortenable", false);
			toggle_distortenable.setChecked(tmp);
			playback.setModulate(tmp);
			
		// Setting seek_distort does not reach its listener, which acts only in
		// onStopTrackingTouch, so its frequency is set here.
		seek_distort.setProgress(prefs.getInt("seek_distort", 0));
		playback.setModulateFreq(seek_distort.getProgress() + 100);
		// Setting the progress fires the speed listener when the value changes, which sets the
		// playback rate; the default of 50 gives 11500 Hz.
		seek_speed.setProgress(prefs.getInt("seek_speed", 50));
	}
	
	// helper function to read asset
	public String readAsset(String fname, Activity context) {
		// Reads a whole text asset, adding a newline after each line; an IOException yields an
		// empty string or whatever had been read so far.
		BufferedReader in = null;
		String retStr = "";
		try {
			InputStream is = context.getAssets().open(fname);
			in = new BufferedReader(new InputStreamReader(is));
			StringBuilder buf = new StringBuilder();
			String line = in.readLine();
			while (line != null) {
				buf.append(line).append('\n');
				line = in.readLine();
			}
			retStr = buf.toString();
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					// The reader is closed in finally on both paths, and a failed close is
					// ignored.
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return retStr;
	}

	// check sdcard
	public void checkSdCard(Context context){
		// Confirming the dialog closes the activity, because the app cannot work without storage.
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int arg1){
				finish();
			}
		};

		String ext_storage_state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including read-only, counts as unavailable.
		if (!ext_storage_state.equals(Environment.MEDIA_MOUNTED)){
		new AlertDialog.Builder(this)
			.setTitle(context.getString(R.string.check_sdcard_title))
			.setMessage(context.getString(R.string.check_sdcard_dialogtxt))
			.setPositiveButton(context.getString(R.string.check_sdcard_ok), okButtonListener)
			.show();
		}
	}
	
	// Handle configuration changes here
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs after onCreate, so the views and engines exist when the preferences are
		// applied.
		loadPreferences();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Settings are saved before playback or recording is stopped, each time the activity
		// leaves the foreground.
		savePreferences();
		if (record.isRecording()) record.stop();
		if (playback.isPlaying()) playback.stop();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
