package com.tordalio.sa.eclipse;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

/** SqlAssist.dll API. Implemented as JNA interface and wrapper methods */
public class SqlAssistAPI
{
  /**API interface*/
  public static interface ISqlAssistAPI extends Library
  {
    /** API class instance. Uses Registry.getSqlAssistDllPath() to locate SqlAssist.dll */
    public static final ISqlAssistAPI INSTANCE = Native.loadLibrary(Registry.getSqlAssistDllPath(), ISqlAssistAPI.class);

    /**Custom messages base*/
    public static final int WM_APP_BASE = 32768 + 256;

    /**Temporary suspend message.*/
    public static final int WM_APP_TMPSUSSPEND = WM_APP_BASE + 38;

    /**Commands base.*/
    public static final int CMD_BASE = 60894;

    /**Suspend SQL text auto sync.*/
    public static final int CMD_SUSPEND = CMD_BASE + 5;

    /**Non-SQL message.*/
    public static final int WM_APP_NONSQL = WM_APP_BASE + 55;

    /**Initialize CBT hook.
     * SqlAssist.dll method
     * @param pVersion
     */
    public void CbtHookInit1(Pointer pVersion);

    /**Set SQL Assistant parameters.
     * SqlAssist.dll method
     * @param pVersion
     */
    public void DocumentManagerEntry(Pointer pVersion);

    /**Show SQL Assistant options dialog.
     * SqlAssist.dll method
     */
    public void PrefsShow(Pointer pVersion);

    /**Suspend SQL synchronization with SQL Assistant.
     * It is required when replacing SQL text in Eclipse editor.
      * SqlAssist.dll method
     */
    public void Suspend(WinDef.HWND hwnd);

    }

    /**
     * Show SQL Assistant options dialog.
     * @param major Major version of interface protocol.
     * @param minor Minor version of interface protocol.
     * @see DocumentManagerEntry
     */
    public static void CallPrefsShow(int major, int minor)
    {
      DLLVERSIONINFO dvi = new DLLVERSIONINFO();
      dvi.dwMajorVersion = major;
      dvi.dwMinorVersion = minor;

      // The first call through INSTANCE loads the DLL from getSqlAssistDllPath, not from the path
      // stored in preferences. A load failure is thrown from that first call, and later calls get
      // NoClassDefFoundError.
      dvi.write();
      ISqlAssistAPI.INSTANCE.PrefsShow(dvi.getPointer());
     }

    /** Set SQL Assistant parameters.
     * @param major Major version of interface protocol.
     * @param minor Minor version of interface protocol.
     * @see PrefsShow
     */
    public static void CallDocumentManagerEntry(int major, int minor)
    {
      // A new structure is built for each call; its memory is owned by dvi, so the DLL must not
      // keep the pointer after the call returns.
      DLLVERSIONINFO dvi = new DLLVERSIONINFO();
      dvi.dwMajorVersion = major;
      dvi.dwMinorVersion = minor;

      dvi.write();
      ISqlAssistAPI.INSTANCE.DocumentManagerEntry(dvi.getPointer());
    }

    /** Initialize CBT hook.
     * @param major Major version of interface protocol.
     * @param minor Minor version of interface protocol.
     */
    public static void CallCbtHookInit1(int major, int minor)
    {
      DLLVERSIONINFO dvi = new DLLVERSIONINFO();
      dvi.dwMajorVersion = major;
      dvi.dwMinorVersion = minor;

      dvi.write();
      ISqlAssistAPI.INSTANCE.CbtHookInit1(dvi.getPointer());
    }

    /** Suspend SQL synchronization with SQL Assistant.
     * It is required when replacing SQL text in Eclipse editor.
     * @param hwnd Window handle.
     */
    public static void Suspend(long hwnd)
    {
      // Sends the message directly instead of calling the DLL's Suspend export, so this call does
      // not load the DLL. The message number is WM_APP_BASE + 38 = 32768 + 256 + 38 = 33062.
      // SendMessage blocks until the target window has handled it.
      User32.INSTANCE.SendMessage(new WinDef.HWND(new Pointer(hwnd)),
    	    ISqlAssistAPI.WM_APP_TMPSUSSPEND, new WinDef.WPARAM(0L), new WinDef.LPARAM(0L));
    }

}
