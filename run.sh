#!/bin/sh
# Starts the program: writes target/run/configuration/config.ini from the bundles that the build put
# in target/plugins, then starts Equinox through its launcher (File > Exit stops the framework).
# usage: ./run.sh [Eclipse arguments, such as -console]
#        ./run.sh test   runs the tests in the same runtime, against the server stand-in (mvn verify)
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
PLUGINS=$HERE/target/plugins
RUN=${RUN_DIR:-$HERE/target/run}
APP=com.lanvovik.apa.pdtools.application
JARS=$(ls "$PLUGINS"/*.jar)
if [ "${1:-}" = test ]; then
  shift
  RUN=$HERE/target/run-test
  rm -rf "$RUN"
  APP=com.lanvovik.apa.pdtools.tests
  JARS="$JARS $(ls "$HERE"/target/plugins-test/*.jar)"
  PORT=${APA_TEST_PORT:-47011}
  java "$HERE/stubs/server/ApaServer.java" "$PORT" &
  SERVER=$!
  trap 'kill $SERVER' EXIT
  JAVA_OPTS="${JAVA_OPTS:-} -Dapa.test.port=$PORT"
fi
CONF=$RUN/configuration
mkdir -p "$CONF"
OSGI=$(ls "$PLUGINS"/org.eclipse.osgi-[0-9]*.jar)
bundles=""
for j in $JARS; do
  [ "$j" = "$OSGI" ] && continue
  case "$(basename "$j")" in
    org.apache.felix.scr-*)                   s='@1:start' ;;  # Declarative Services first
    org.eclipse.equinox.common-*)             s='@2:start' ;;
    org.eclipse.equinox.event-*)              s='@2:start' ;;  # EventAdmin for the E4 workbench
    org.apache.aries.spifly.dynamic.bundle-*) s='@2:start' ;;  # ServiceLoader mediator for the help system
    org.eclipse.core.runtime-*)               s='@start'   ;;
    slf4j-simple-*)                           s='@start'   ;;
    com.ibm.pdtools.common.component.core-*)  s='@start'   ;;  # its console commands
    *)                                        s=''         ;;  # lazy bundles start on demand
  esac
  bundles="$bundles${bundles:+,}reference:file:$j$s"
done
cat > "$CONF/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$OSGI
eclipse.application=$APP
eclipse.product=com.lanvovik.apa.pdtools.product
# commons-logging 1.3.0 would pick slf4j, whose spi package its manifest does not import
org.apache.commons.logging.LogFactory=org.apache.commons.logging.impl.LogFactoryImpl
INI
# bootdelegation: the help system's web application needs it (see the recipe in shared/)
java -Dosgi.compatibility.bootdelegation=true ${JAVA_OPTS:-} -jar "$(ls "$HERE"/target/org.eclipse.equinox.launcher-*.jar)" \
  -install "$HERE/target" -configuration "$CONF" -data "$RUN/workspace" -consoleLog "$@"
