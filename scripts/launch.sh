#!/usr/bin/env bash
# Starts the app under Robolectric with DeviceHost as the phone and reads commands on standard
# input (screen, click TEXT, type LABEL TEXT, toggle TEXT, back, boot, network on|off,
# wifi SSID DBM CAPS, wait S, quit).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile </dev/null >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/launch.classpath):target/aar-classes/main:target/aar-classes/test:target/test-config" \
    com.elrevik.app.host.AppLauncherKt
