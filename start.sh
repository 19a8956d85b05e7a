#!/usr/bin/env bash
# Builds the MIDlet, starts the game server stand-in (stubs/GameServer.java) on port 7070 and opens
# the phone window of MicroEmulator with the MIDlet. Closing the window stops both.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
# MicroEmulator reads the MIDlet's attributes (MIDlet-Version, Game-Server) from a JAD: the manifest.
(cd target && jar xf heart.jar META-INF/MANIFEST.MF && cp META-INF/MANIFEST.MF heart.jad)
java stubs/GameServer.java 7070 > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml \
    --appclasspath target/heart.jar --propertiesjad target/heart.jad Heart
