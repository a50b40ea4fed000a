#!/bin/sh
# Builds the stand-ins, then the plug-in, and runs its UI tests in a real workbench under Xvfb.
# Tycho 4 needs Maven >= 3.9; Debian ships 3.8.7. Fetch Maven 3.9.9 from Maven Central with the system mvn
# (run outside the reactor, whose Tycho extension would not load on 3.8.7).
# Extra arguments go to both Maven runs (e.g. -Dmaven.repo.local=...).
set -e
cd "$(dirname "$0")"
# SqlAssist.dll's stand-in and the registry file that names its folder. Registry adds "\bin64\SqlAssist.dll"
# to InstallLocation, and a backslash is a plain character in a Linux file name.
mkdir -p stubs/dll
gcc -shared -fPIC -o "stubs/dll/SA\\bin64\\SqlAssist.dll" stubs/SqlAssist.c
printf '[HKEY_LOCAL_MACHINE\\%s]\nInstallLocation=%s\n' \
  'SOFTWARE\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall\{2EA3DBF3-09CF-441F-AC19-3E4EF5FAEB48}_is1' \
  "$PWD/stubs/dll/SA" > stubs/dll/registry
MVN39=.maven/apache-maven-3.9.9/bin/mvn
if [ ! -x "$MVN39" ]; then
  mkdir -p .maven
  (cd .maven && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory=. "$@")
fi
exec xvfb-run -a "$MVN39" -B clean verify "$@"
