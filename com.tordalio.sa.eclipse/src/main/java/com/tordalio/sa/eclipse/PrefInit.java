package com.tordalio.sa.eclipse;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initialize default preference store for SQL Assistant plug-in.
 */
public class PrefInit extends AbstractPreferenceInitializer 
{
    @Override
    public void initializeDefaultPreferences() 
    {
    	// Requires the plug-in to be started so Plugin.inst is set; PrefPage reads from this same
    	// store.
    	IPreferenceStore p = Plugin.inst.getPreferenceStore();
    	
    	p.setDefault(IConst.PREF_SA_ATTACH, true);//SQL Assistant window is attached
    	p.setDefault(IConst.PREF_SA_DLL, Registry.DEFAULT_LOCATION);//SqlAssist.dll path
        // The backslash escapes the dot, and the group accepts the extensions sql, sqlpage and
        // ddl.
        p.setDefault(IConst.PREF_FILTER, ".*\\.(sql|sqlpage|ddl)");//File name filter
        p.setDefault(IConst.PREF_DEBUG, false);//Trace activity for troubleshooting.
     }
}
