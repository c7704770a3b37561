#!/bin/sh
# Starts Apache Felix with the Web Console, the stand-ins from stubs/ and this bundle, after the build.
# Extra -D options (org.osgi.service.http.port, predix.home.dir, stubs.storeforward.dir) are passed on to Java.
cd "$(dirname "$0")" && cp target/webconsole-storeforward-*.jar target/felix/bundle/ &&
exec java -Dfelix.auto.deploy.action=install,start -Dorg.osgi.framework.storage.clean=onFirstInit "$@" \
	-jar target/felix/felix.jar -b target/felix/bundle target/felix/cache
