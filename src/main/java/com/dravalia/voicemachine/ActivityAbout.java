/*
 * Shows the about screen: HTML text loaded from an asset, whose name comes from a string resource,
 * plus three buttons that hand off to other apps through intents. The buttons open the website,
 * start an email to the developer and open the market page. All wiring happens in onCreate, and
 * readAsset is the only helper, feeding the text view.
 */
package com.dravalia.voicemachine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ActivityAbout extends Activity
{
	/**
	 * Looked up in onCreate after setContentView and null before that.
	 */
	Button button_email;
	Button button_market;
	Button button_website;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		button_email = (Button) this.findViewById(R.id.Button_email);
		button_market = (Button) this.findViewById(R.id.Button_market);
		button_website = (Button) this.findViewById(R.id.Button_website);
		
		TextView txt_about = (TextView) this.findViewById(R.id.txt_about);
		// The asset is rendered as HTML, so a missing or unreadable asset shows empty text rather
		// than failing.
		txt_about.setText(Html.fromHtml(readAsset(getString(R.string.about_asset),this)));
		
		//Open website
		button_website.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Uri uri = Uri.parse(getString(R.string.about_website_url));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});	
		
		//Email the developer
		button_email.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	emailIntent.setType("text/plain");
	        	// EXTRA_EMAIL takes an array of addresses, hence the one-element array.
	        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {getString(R.string.about_email_address)});
	        	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.about_email_subject));
	        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.about_email_body));
	        	// Wrapping the intent in a chooser makes the user pick the mail app each time
	        	// instead of using a saved default.
	        	startActivity(Intent.createChooser(emailIntent, getString(R.string.about_email_intent_txt)));
			}
		});
		//Open the apps page on the market
		button_market.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Uri uri = Uri.parse(getString(R.string.about_apps_market));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}
	
	/**
	 * Reads a whole asset as text line by line, ending each line with '\n'. Any IOException while
	 * opening or reading returns an empty string, and an error on close is ignored so the text
	 * already read is still returned.
	 */
	public String readAsset(String filename, Activity activity)
    {
        String output = "";
        BufferedReader in = null;
        try
        {
        	in = new BufferedReader(new InputStreamReader(activity.getAssets().open(filename)));
            
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null)
            {
            	buffer.append(line).append('\n');
            }
            output += buffer;
        }
        catch (IOException e)
        {
            return "";
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return output;
    }
}
