#!/bin/sh
# Builds the stand-ins, then the plug-in, and runs its UI tests in a real workbench under Xvfb.
# Tycho 4 needs Maven >= 3.9; Debian ships 3.8.7. Fetch Maven 3.9.9 from Maven Central with the system mvn
# (run outside the reactor, whose Tycho extension would not load on 3.8.7).
# Extra arguments go to both Maven runs (e.g. -Dmaven.repo.local=...).
set -e
cd "$(dirname "$0")"
sh stubs/build.sh
MVN39=.maven/apache-maven-3.9.9/bin/mvn
if [ ! -x "$MVN39" ]; then
  mkdir -p .maven
  (cd .maven && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.apache.maven:apache-maven:3.9.9:zip:bin -DoutputDirectory=. "$@")
fi
exec xvfb-run -a "$MVN39" -B clean verify "$@"
