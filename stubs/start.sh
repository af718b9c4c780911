#!/bin/bash
# Starts the boot xlet on the stand-in player, with the stand-in boot service beside it: builds
# what they need, starts the service in the background and the player in front (under Xvfb when
# there is no display). Type the remote's keys to the player, one a line; "quit" ends both.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
java -cp stubs/service/target/classes bootservice.BootService &
service=$!
trap 'kill $service' EXIT
for i in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/18080) 2> /dev/null && break
    sleep 0.2
done
player="java -Djava.security.manager=allow -cp stubs/platform/target/classes player.Player"
if [ -n "$DISPLAY" ]; then
    $player
else
    xvfb-run -a -s "-screen 0 1920x1080x24" $player
fi
