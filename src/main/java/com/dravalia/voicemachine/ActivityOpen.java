/*
 * Lists the .wav recordings in a folder on external storage and lets the user play, share or
 * delete them. onCreate binds mDirectoryEntries to the list view through an ArrayAdapter and
 * browses to the recording folder. browseTo either refills that list through fill for a directory
 * or hands an existing file to an audio player through openFile. Taps and the Play context entry
 * both go through browseTo, while Send and Delete build a file from the current folder plus the
 * row's name, so mCurrentDirectory must be set by browseTo before any row is used.
 */
package com.dravalia.voicemachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityOpen extends Activity
{
	private String TAG="VoiceMachineOpen";
	/**
	 * Folder whose entries are listed; set only when browseTo gets a directory, and used to
	 * rebuild full paths from row names.
	 */
	private File mCurrentDirectory;
	/**
	 * Names relative to mCurrentDirectory, kept sorted; the adapter displays this same list, so
	 * changes made by fill show once the adapter is notified.
	 */
	private ArrayList<String> mDirectoryEntries = new ArrayList<String>();
    private ListView filesList;
	private ArrayAdapter<String> directoryList;
	
	protected static final int CONTEXTMENU_PLAY=0;
	protected static final int CONTEXTMENU_DELETE=1;
	protected static final int CONTEXTMENU_SEND=2;
	
		  
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		// Set the view for this activity ("open.xml" defines what it looks like)
		setContentView(R.layout.open);
		
	    filesList = (ListView) findViewById(R.id.open_list);
	    
	    // file_row is the row layout, and label is the text view in it that receives each entry.
	    directoryList = new ArrayAdapter<String>(this,R.layout.file_row,R.id.label,mDirectoryEntries);
		
	    filesList.setAdapter(directoryList);
	    
	    filesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          public void onItemClick(AdapterView<?> parent, View v, int position, long id)
          {
        	String selectedFileString;
          	File clickedFile;  		
          	
          	selectedFileString = mDirectoryEntries.get(position);
        	// Rows hold only the name, so the full path is rebuilt from the current folder.
        	clickedFile = new File(mCurrentDirectory.getAbsolutePath() + "/" + selectedFileString);
        	
        	if (clickedFile != null)
        	{
			    browseTo(clickedFile);
			}
          }
        });	    
	    filesList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
	    {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// Item ids are the CONTEXTMENU constants that onContextItemSelected switches on,
				// and the order of these add calls sets the menu order: Play, Send, Delete.
				menu.add(0, CONTEXTMENU_PLAY, 0, getString(R.string.file_context_play));
		        menu.add(0, CONTEXTMENU_SEND, 0, getString(R.string.file_context_send));
				menu.add(0, CONTEXTMENU_DELETE, 0, getString(R.string.file_context_delete));
			}
	    });
	    // Recording folder under the external storage root, named by the path string resource.
	    String browsePath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.path);
	    browseTo(new File(browsePath));
	}
	
	// Helper function to browse to a folder, or open file
		private void browseTo(File dir)
		{
			// A folder is listed, an existing file is opened, and a path that is neither is
			// ignored.
			if (dir.isDirectory())
		    { 
		      	mCurrentDirectory = dir;
		      	fill(mCurrentDirectory.listFiles());
		    }
		    else
		    {
		    	if (dir.exists())
		    	{
		        	openFile(dir);
		      	}
		    }
		}
	
			
		// Helper function to fill the list view with the .wav files from a folder
		private void fill(File[] files)
		{		
		    // The +1 skips the separator: for a folder "/sdcard/X" (length 9), the entry
		    // "/sdcard/X/a.wav" becomes "a.wav" through substring(10).
		    int currentPathStringLength = mCurrentDirectory.getAbsolutePath().length() + 1;
			mDirectoryEntries.clear();
			
		    // Check all files in the current directory
		    for (File file : files)
		    {
		    	// Only add .wav files to the list
		    	String extension=file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();
		    	if (extension.equals("wav")==true)
		    	{
		    		mDirectoryEntries.add(file.getAbsolutePath().substring(currentPathStringLength));
		    	}
		    }
		    Collections.sort(mDirectoryEntries);
		}
		
		private void openFile(File file)
		{
		  	Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
			startActivity(intent);

		}
		public boolean onContextItemSelected(MenuItem item)
		{
			// The row position comes from the adapter menu info that the list view attaches to its
			// context menu.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			String selectedFileString;
        	int selectionRowID=menuInfo.position;
        	switch (item.getItemId())
        	{
        		case CONTEXTMENU_PLAY:
        	       	File clickedFile;   	
		           	selectedFileString = mDirectoryEntries.get(selectionRowID);
		        	clickedFile = new File(mCurrentDirectory.getAbsolutePath() + "/" + selectedFileString);
		        	
		        	if (clickedFile != null)
		        	{
		        		browseTo(clickedFile);
		        		return true;
		        	}
		     	break;
        		case CONTEXTMENU_DELETE:
        	       	final File deleteFile;
        	       	DialogInterface.OnClickListener okButtonListener;
        			DialogInterface.OnClickListener cancelButtonListener;
        			
		           	selectedFileString = mDirectoryEntries.get(selectionRowID);
		           	deleteFile = new File(mCurrentDirectory.getAbsolutePath() + "/" + selectedFileString);
		        	
		           	// Action for 'Ok' Button
		           	okButtonListener = new DialogInterface.OnClickListener()
		           	{
		           		public void onClick(DialogInterface dialog, int which)
		           		{
		           			File clickedFile;   	
		        			String selectedFileString;
		        			String browsePath;
				           	// Runs when OK is pressed and looks the row up again by the position
				           	// captured when the menu opened.
				           	selectedFileString = mDirectoryEntries.get(selectionRowID);
		        			clickedFile = new File(mCurrentDirectory.getAbsolutePath() + "/" + selectedFileString);
		        			clickedFile.delete();
		           			// After deleting, the list is rebuilt from the recording folder rather
		           			// than the folder shown before, and then the adapter is told the data
		           			// changed.
		           			browsePath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.path);
		           		    browseTo(new File(browsePath));
		           		    directoryList.notifyDataSetChanged();
		           		}
		           	};
		           	 
		           	// Action for 'Cancel' Button
		           	cancelButtonListener = new DialogInterface.OnClickListener()
		           	{
		           		public void onClick(DialogInterface dialog, int which)
		           		{}
		           	};
		           	
		           	new AlertDialog.Builder(this)
					.setTitle(getString(R.string.file_confirm_delete))
					.setMessage(deleteFile.getName())
					.setPositiveButton(getString(R.string.txt_ok), okButtonListener)
					.setNegativeButton(getString(R.string.txt_cancel), cancelButtonListener)
					.show();
		           	return true;
        		case CONTEXTMENU_SEND:
		           	selectedFileString = mDirectoryEntries.get(selectionRowID);
		        	File fileToSend = new File(mCurrentDirectory.getAbsolutePath() + "/" + selectedFileString);
		           	
	            	Intent sendIntent = new Intent(Intent.ACTION_SEND); 
	            	sendIntent.setType("audio/*"); 
	            	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
	            	sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_body)); 
	            	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileToSend)); 
	            	startActivity(Intent.createChooser(sendIntent, getString(R.string.txt_send_activitytitle))); 
		           	return true;
		           	
        	}
        	// Ids not handled above return false, leaving the item to other handlers.
        	return false;
		}
}
