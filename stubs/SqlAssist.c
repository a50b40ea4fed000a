/*
 * Stand-in for SqlAssist.dll, which needs Windows: built with gcc -shared by build.sh. Each export reads the
 * DLLVERSIONINFO it is given and appends "Name major.minor" to the file named by the environment variable
 * SA_DLL_LOG.
 */
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int cbSize, dwMajorVersion, dwMinorVersion, dwBuildNumber, dwPlatformID;
} DLLVERSIONINFO;

static void logCall(const char *name, const DLLVERSIONINFO *dvi)
{
    const char *path = getenv("SA_DLL_LOG");
    FILE *f = path ? fopen(path, "a") : NULL;
    if (!f)
        return;
    fprintf(f, "%s %d.%d\n", name, dvi->dwMajorVersion, dvi->dwMinorVersion);
    fclose(f);
}

void CbtHookInit1(const DLLVERSIONINFO *dvi) { logCall("CbtHookInit1", dvi); }

void DocumentManagerEntry(const DLLVERSIONINFO *dvi) { logCall("DocumentManagerEntry", dvi); }

void PrefsShow(const DLLVERSIONINFO *dvi) { logCall("PrefsShow", dvi); }
