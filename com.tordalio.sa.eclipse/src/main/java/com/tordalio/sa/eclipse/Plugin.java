package com.tordalio.sa.eclipse;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in singleton class.
 * Controls plug-in life cycle.
 * Runs as single instance for one plug-in per session.
 */
public class Plugin extends AbstractUIPlugin implements IStartup
{

    /**
     * Only the first instance is kept and stop clears it; PrefInit and PrefPage dereference it
     * without a null check.
     */
    public static Plugin inst;
    
    // The constructor
    public Plugin() 
    {
    	//enshure we have only one instance per single plugin
    	if(inst==null) inst = this;
    }

    /** Startup extension: ShellCtrl must be created on the UI thread. */
    @Override
    public void earlyStartup()
    {
    	PlatformUI.getWorkbench().getDisplay().asyncExec(ShellCtrl::new);
    }

    @Override
	public void stop(BundleContext context) throws Exception 
    {
    	inst = null;
		super.stop(context);
	}
    
}
