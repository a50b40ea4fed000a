/*
 * JNA structure mapping a native version record of five 32-bit ints; the field order defines the
 * memory layout, and sizeof holds the computed native size.
 */
package com.tordalio.sa.eclipse;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**DLL version structure type*/
public class DLLVERSIONINFO extends Structure {

    public int cbSize;
    public int dwMajorVersion;
    public int dwMinorVersion;
    public int dwBuildNumber;
    public int dwPlatformID;

    final int sizeof = DLLVERSIONINFO_sizeof();

    
    public int DLLVERSIONINFO_sizeof() {
        return calculateSize(true);
    }
    
    @Override
    protected List<String> getFieldOrder() {
        // Names must match the public fields exactly, since JNA lays them out in this order.
        return Arrays.asList(new String[] { "cbSize", "dwMajorVersion",
            "dwMinorVersion", "dwBuildNumber", "dwPlatformID" });
    }

}
