#!/bin/sh
# Starts a real Eclipse IDE workbench (org.eclipse.ui.ide.workbench) with the plug-in and the stand-ins
# installed, using the bundle set that Tycho resolved for the UI tests (run build.sh first). Needs a display
# ($DISPLAY), or run it under xvfb-run. The DLL stand-in appends its calls to $SA_DLL_LOG.
set -e
cd "$(dirname "$0")"
WORK=com.tordalio.sa.eclipse.tests/target/work
[ -f "$WORK/configuration/config.ini" ] || { echo "run build.sh first" >&2; exit 1; }
sh stubs/build.sh
rm -rf target/ide && mkdir -p target/ide/configuration
cp "$WORK/configuration/config.ini" target/ide/configuration/
LAUNCHER=$(grep -o 'file\\:[^,@]*/org\.eclipse\.equinox\.launcher-[^,@]*\.jar' target/ide/configuration/config.ini | head -1 | sed 's/^file\\://')
export SA_REGISTRY="$PWD/stubs/dll/registry" SA_DLL_LOG="${SA_DLL_LOG:-$PWD/target/dll.log}"
exec java -jar "$LAUNCHER" \
  -install "$PWD/target/ide" -configuration "$PWD/target/ide/configuration" \
  -data "${IDE_WORKSPACE:-$PWD/target/ide/workspace}" -application org.eclipse.ui.ide.workbench "$@"
