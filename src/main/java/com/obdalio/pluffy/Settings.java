/*
 * Preference screen that loads its entries from R.xml.settings into the shared preferences file
 * named by Pluffy.SHARED_PREFS_NAME. It registers itself for change callbacks in onCreate and
 * unregisters in onDestroy, and the callback itself does nothing. onCreate also looks up list and
 * checkbox preferences into fields.
 */
package com.obdalio.pluffy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	ListPreference sleeplist=null;
	ListPreference themelist=null;
	ListPreference gogalslist=null;
	ListPreference caplist=null;
	ListPreference towelp=null;
	ListPreference eyepref=null;
	final String sleepkey = "sleepkey";
	final String themekey = "themekey";
	final String gogkey = "gogals";
	final String capkey = "caps";
	final String towel = "towelk";
	final String eyekey = "eye";
	final String keys = "sleep";
	final String keyt = "theme";
	final String keyg = "gogals";
	final String keyc = "caps";
	final String keyttt = "towelp";
	final String keye = "eye";
	CheckBoxPreference towelpref=null;
	final String towelkey = "towelkey";
	final String keytt = "towel";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The file name must be set before the XML is inflated, so that the preferences read and
		// write this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(Pluffy.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
		
		
		// Paired with the unregister in onDestroy, so the preferences object stops calling back
		// into a destroyed activity.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		findPreference(sleepkey);
		findPreference(themekey);
		findPreference(gogkey);
		findPreference(capkey);
		findPreference(towelkey);
		findPreference(towel);
		findPreference(eyekey);
		// These lookups use the second set of keys; findPreference gives null for a key not in the
		// XML, and a preference of another type makes the cast throw.
		sleeplist=(ListPreference)findPreference(keys);
		themelist=(ListPreference)findPreference(keyt);
		gogalslist=(ListPreference)findPreference(keyg);
		caplist=(ListPreference)findPreference(keyc);
		towelpref=(CheckBoxPreference)findPreference(keytt);	
		towelp=(ListPreference)findPreference(keyttt);
		eyepref=(ListPreference)findPreference(keye);
		
		
		
	}
	/**
	 * Every change to the file arrives here and is ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{
	}	
	@Override
	protected void onDestroy()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}	
}
