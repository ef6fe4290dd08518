/*
 * Lets the user pick a file name and a quality for a recording and returns them to the calling
 * activity. The caller must pass a "path" string extra. Each edit of the name field rebuilds the
 * shown path with filePath and rechecks the name with validateFilename, which sets the warning
 * text and enables or relabels the save button. Save returns the shown path and a sample rate with
 * RESULT_OK, while Cancel finishes with no result set, and the name and quality choice survive
 * recreation through the instance-state bundle.
 */
package com.dravalia.voicemachine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class ActivitySave extends Activity {
	private Button button_save;
	private Button button_cancel;
	private EditText edittxt_filename;
	private TextView txt_fullpath;
	private TextView txt_warning;
	private RadioButton save_rb_normal;
	private RadioButton save_rb_high;
	private RadioGroup save_rg_quality;
	private String TAG = "VoiceMachineSave";
	
	
	/**
	 * Folder prefix from the caller, joined to the name with no separator added; when checking for
	 * an existing file it is taken as relative to the external storage root.
	 */
	private String path;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		path = extras.getString("path");
		// Set the view for this activity ("save.xml" defines what it looks like)
		setContentView(R.layout.save);
		button_save = (Button) this.findViewById(R.id.save_button_save);
		button_cancel = (Button) this.findViewById(R.id.save_button_cancel);
		edittxt_filename = (EditText) this.findViewById(R.id.save_edittext_filename);
		txt_fullpath = (TextView) this.findViewById(R.id.save_txt_fullpath);
		txt_warning = (TextView) this.findViewById(R.id.save_txt_warning);
		save_rb_normal = (RadioButton) this.findViewById(R.id.save_rb_normal);
		save_rb_high = (RadioButton) this.findViewById(R.id.save_rb_high);
		save_rg_quality = (RadioGroup) this.findViewById(R.id.save_rg_quality);
		 
		txt_fullpath.setText(filePath());
		
		txt_warning.setText("");
		// Save stays disabled until the name field changes and passes validation.
		button_save.setEnabled(false);
		
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		button_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 0 for normal quality and 44100 for high; it stays 0 if neither radio button is
				// checked.
				int sampleRate=0;
				if(save_rg_quality.getCheckedRadioButtonId()==save_rb_normal.getId())
				{
					sampleRate=0;
				}
				else if (save_rg_quality.getCheckedRadioButtonId()==save_rb_high.getId())
				{
					sampleRate=44100;
				}
				Intent returnIntent = new Intent();
				// Returns the text view's CharSequence, which is the path without the external
				// storage root.
				returnIntent.putExtra("fullPath", txt_fullpath.getText());
				returnIntent.putExtra("sampleRate", sampleRate);
				setResult(RESULT_OK, returnIntent);     
				finish();
			}
		});
		edittxt_filename.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		        txt_fullpath.setText(filePath());
				String warning="";
				// Uses the trimmed name: a blank name gives 0 and disables save, an existing file
				// gives -1 with the overwrite label, and anything else gives 1.
				switch (validateFilename(edittxt_filename.getText().toString().trim())){
					case 1:
						warning="";
						button_save.setText(getString(R.string.txt_save_button_save));
						button_save.setEnabled(true);
						break;
						// 1: filename ok
					case -1:
						warning=getString(R.string.txt_save_warn_exists);
						button_save.setText(getString(R.string.txt_save_button_overwrite));
						button_save.setEnabled(true);
						break;
					// 0: Filename missing
					case 0:
						warning=getString(R.string.txt_save_warn_invalid);
						button_save.setText(getString(R.string.txt_save_button_save));
						button_save.setEnabled(false);
						break;
				}
				txt_warning.setText(warning);
		    }
		    public void  beforeTextChanged(CharSequence s, int start, int count, int after){
		    }
		    public void  onTextChanged(CharSequence s, int start, int before, int count){
		    }
		});
		
	}
	/**
	 * Returns 0 for a blank name, -1 when storage root + path + name + ".wav" already exists, and
	 * 1 otherwise; the 99 start value is always replaced.
	 */
	private int validateFilename(String filename){
		String sdcard_path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		File file= new File(sdcard_path + path + filename + ".wav");
		int fileValid=99;
		if (filename.trim().equals("")==true)
		{
			fileValid=0;//Filename missing
		}
		else if (file.exists()==true)
		{
			fileValid=-1;//filename exists
		}
		else
		{
			fileValid=1;//filename ok
		}
		return fileValid;
	}
	private String filePath(){
		// Example: path "rec/" and a typed " memo " give "rec/memo.wav".
		return path + edittxt_filename.getText().toString().trim()+".wav";
	}
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		
		// Setting the text fires the watcher, so the path, warning and save button are recomputed
		// for the restored name.
		edittxt_filename.setText(savedInstanceState.getString("filename"));
		
		// The defaults pick normal quality when a key is absent.
		save_rb_normal.setChecked(savedInstanceState.getBoolean("save_rb_normal",true));
		save_rb_high.setChecked(savedInstanceState.getBoolean("save_rb_high",false));
	}
	public void onRestart(){
		super.onRestart();
		// The activity is about to become visible.
	}
	public void onStart(){
		super.onStart();
		// The activity is about to become visible.
	}
	public void onResume(){
		super.onResume();
		// The activity became visible (it is now "resumed").
	}
	//Saves state
	public void onSaveInstanceState(Bundle savedInstanceState){
		// These keys must match the ones read in onRestoreInstanceState.
		savedInstanceState.putString("filename", edittxt_filename.getText().toString());
		savedInstanceState.putBoolean("save_rb_normal", save_rb_normal.isChecked());
		savedInstanceState.putBoolean("save_rb_high", save_rb_high.isChecked());
 
		super.onSaveInstanceState(savedInstanceState);
	}
	public void onPause(){
		super.onPause();
		// Another activity is taking focus (this activity is about to be "paused").
	}
	public void onStop(){
		super.onStop();
		// The activity is no longer visible (it is now "stopped")
	}
	//Activity destroyed
	public void onDestroy(){
		super.onDestroy();
		// The activity is about to be destroyed.
	}
}
