#!/bin/sh
# Builds SqlAssist.dll's stand-in and writes the registry stand-in's file that names its folder; build.sh and
# run-ide.sh call it. Registry adds "\bin64\SqlAssist.dll" to InstallLocation, and a backslash is a plain
# character in a Linux file name.
set -e
cd "$(dirname "$0")"
mkdir -p dll
gcc -shared -fPIC -o "dll/SA\\bin64\\SqlAssist.dll" SqlAssist.c
printf '[HKEY_LOCAL_MACHINE\\%s]\nInstallLocation=%s\n' \
  'SOFTWARE\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall\{2EA3DBF3-09CF-441F-AC19-3E4EF5FAEB48}_is1' \
  "$PWD/dll/SA" > dll/registry
