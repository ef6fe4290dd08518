/*
 * Reads an HTML asset through the activity, shows it as styled text in an inflated layout inside a
 * dialog that cannot be dismissed without a choice, and does so only while a boolean entry in the
 * default shared preferences is unset. The accept button sets that entry and the refuse button
 * finishes the activity, so only acceptance keeps the dialog away on later starts.
 */
package com.dravalia.voicemachine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the license agreement until the user accepts it. Accept is kept in the app's preferences,
 * so later starts skip the dialog; Refuse closes the app.
 */
public class Eula
{
    /**
     * Preference key read at each start and written on accept; a different key would not find
     * values already stored under this one, so every user would be asked again.
     */
    private static final String PREFERENCE_EULA_ACCEPTED = "eula_accepted";

    public static void show(final ActivityVoiceMachine activity, String eulaAsset)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The false default means a first start, with no entry stored, shows the dialog.
        if (prefs.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
            return;

        View eulaView = activity.getLayoutInflater().inflate(R.layout.eula, null);
        TextView txt_eula = (TextView) eulaView.findViewById(R.id.txt_eula);
        txt_eula.setText(Html.fromHtml(activity.readAsset(eulaAsset, activity)));

        // Not cancelable, so Back or a touch outside cannot close the dialog without storing a
        // choice.
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.eula_title))
            .setView(eulaView)
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.eula_accept), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // commit() writes synchronously before the dialog closes itself after the
                    // button press.
                    prefs.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
                }
            })
            .setNegativeButton(activity.getString(R.string.eula_refuse), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Nothing is stored on refusal, so the next start asks again.
                    activity.finish();
                }
            })
            .show();
    }
}
