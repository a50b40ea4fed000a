package com.tordalio.sa.eclipse;

/**Constants definitions*/
public interface IConst
{
    /** The plug-in ID */
    public static final String PLUGIN_ID = "com.tordalio.sa.eclipse";
    
    /**Auto attach on startup*/
    public static final String PREF_SA_ATTACH = "com.tordalio.sa.eclipse.saAttach";

    /**SqlAssist.dll path*/
    public static final String PREF_SA_DLL = "com.tordalio.sa.eclipse.saDll";
    
    /**Editor file name filter. Full file names are tested agains reg exp pattern.*/
    public static final String PREF_FILTER = "com.tordalio.sa.eclipse.editFilter";
    
    /**Trace activity for troubleshooting.*/
    public static final String PREF_DEBUG = "com.tordalio.sa.eclipse.debug";
  
    
    /**Message dlg window title.*/
    public static final String MSG_TITLE = "SQL Assistant Plug-in";


}
