package com.tordalio.sa.eclipse;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**API to read the MS Windows registry.*/
public class Registry
{

    /**
     * These are the only names getKey accepts; any other string makes it throw.
     */
    public static final String HKEY_CLASSES_ROOT = "HKEY_CLASSES_ROOT";
    public static final String HKEY_CURRENT_USER = "HKEY_CURRENT_USER";
    public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    public static final String HKEY_USERS = "HKEY_USERS";
    public static final String HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";

    /** SQL Assistant's installation program registry key name. */
    private static final String regInstallationPath="SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{2EA3DBF3-09CF-441F-AC19-3E4EF5FAEB48}_is1";

    /** SQL Assistant installation location. */
    private static final String regInstallLocation="InstallLocation";
    /** SQL Assistant's recent installed DLL default value. */
    public static final String DEFAULT_LOCATION="C:\\Program Files (x86)\\SQL Assistant 12\\bin64\\SqlAssist.dll";

    /** If root key is not one of HKEY_CLASSES_ROOT, HKEY_CURRENT_CONFIG, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, this method throws a RuntimeException.
     * @param keyName  The name of the registry root key.
     * @return HKEY
     */
    public static WinReg.HKEY getKey(String keyName)
    throws RuntimeException
    {
        // A null name throws NullPointerException here rather than the RuntimeException below.
        if (keyName.equals(HKEY_CLASSES_ROOT)) {
            return WinReg.HKEY_CLASSES_ROOT;
        }

        if (keyName.equals(HKEY_CURRENT_USER)) {
            return WinReg.HKEY_CURRENT_USER;
        }

        if (keyName.equals(HKEY_LOCAL_MACHINE)) {
            return WinReg.HKEY_LOCAL_MACHINE;
        }

        if (keyName.equals(HKEY_USERS)) {
            return WinReg.HKEY_USERS;
        }

        if (keyName.equals(HKEY_CURRENT_CONFIG)) {
            return WinReg.HKEY_CURRENT_CONFIG;
        }

        throw new RuntimeException("Invalid registry root key name.");
    }

    /**
     * @param rootKey Registry root key as HKEY_CLASSES_ROOT, HKEY_CURRENT_CONFIG, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS
     * @param keyPath Registry key path inside the root key.
     * @param keyName Name of the value.
     * @return true if the value exists, false if it is not present or could not be read.
     **/
    static public boolean isValuePresent(String rootKey, String keyPath, String keyName)
    {

        try {
            // getKey's exception for an unknown root name is caught too, so an unknown root reads
            // as an absent value.
            return Advapi32Util.registryValueExists(getKey(rootKey), keyPath, keyName);
        }

        catch (Exception e)
        {
        	return false;
        }
    }

    /**
     * @param rootKey Registry root key as HKEY_CLASSES_ROOT, HKEY_CURRENT_CONFIG, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS
     * @param keyPath Registry key path inside the root key.
     * @param keyName Name of the string value.
     * @return Registry value or null if it is not present or could not be read.
     **/
    static public String getStringValue(String rootKey, String keyPath, String keyName)
    throws RuntimeException
    {
        // Checking first turns a missing value into null instead of an exception from the read
        // below.
        if (!isValuePresent(rootKey, keyPath, keyName)) {
            return null;
        }

        // This read can still throw if the value changes between the two calls or is not a string
        // value.
        return Advapi32Util.registryGetStringValue(getKey(rootKey), keyPath, keyName);
    }

    /** Get the SQL Assistant's installed DLL path from SQL Assistant's installation */
    public static String getSqlAssistDllPath()
     {
      try
     {
      //get SQL Assistant's installation path from registry
      String regPath = Registry.getStringValue(Registry.HKEY_LOCAL_MACHINE,
    		  Registry.regInstallationPath,
    		  Registry.regInstallLocation);

     // The machine-wide install key is tried before the per-user one.
     if (regPath==null)
      { //may be per user installation
        // If neither key holds the value, DEFAULT_LOCATION is returned as is, without the folder
        // logic below.
        regPath = Registry.getStringValue(Registry.HKEY_CURRENT_USER,
        		Registry.regInstallationPath, Registry.regInstallLocation);
      }

      //no install location at all. return default.
      if (regPath==null)  return Registry.DEFAULT_LOCATION;

      // Ensures exactly one separator before the subfolder; "D:\Tools\SA" and "D:\Tools\SA\" both
      // become "D:\Tools\SA\bin64\SqlAssist.dll" on a 64-bit JVM.
      if (!regPath.endsWith("\\")) regPath = regPath+"\\";

      // The folder follows the JVM's pointer size: 4 bytes uses bin and 8 bytes uses bin64. Any
      // other size adds no folder.
      if (Native.POINTER_SIZE==4) {//32bit
        regPath = regPath+"bin\\";
       }

      else if (Native.POINTER_SIZE==8) {//64bit
        regPath = regPath+"bin64\\";
      }

      //add DLL name
      regPath = regPath+"SqlAssist.dll";
      return regPath;
     }

     catch(RuntimeException ex)
     {//error, report
       // Any registry failure is rethrown with this message; PrefPage catches it and falls back to
       // DEFAULT_LOCATION.
       throw new RuntimeException(
         "Unable to get SQL Assistant installation path.", ex);
     }
  }

}
