#!/bin/sh
# Plain stand-in for the microphone and speaker that this machine lacks: a PulseAudio daemon with a
# null source (xion_mic) and a null sink (xion_speaker), which webrtc-java lists as capture and
# render devices. No camera is made: a video call opens audio-only with the camera off.
# Installs the Debian packages where they are missing (webrtc-java's native library also needs
# libpulse0). Run before the tests and before starting the program.
set -e
if ! command -v pulseaudio >/dev/null 2>&1 || ! ldconfig -p | grep -q 'libpulse.so.0'; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends pulseaudio pulseaudio-utils libpulse0
fi
if ! pactl info >/dev/null 2>&1; then
    pulseaudio -n --daemonize=yes --exit-idle-time=-1 --disallow-exit --use-pid-file=no \
        -L module-native-protocol-unix \
        -L "module-null-sink sink_name=xion_speaker" \
        -L "module-null-source source_name=xion_mic"
    for _ in 1 2 3 4 5 6 7 8 9 10; do pactl info >/dev/null 2>&1 && break; sleep 0.5; done
fi
pactl list short sources | grep -q xion_mic || pactl load-module module-null-source source_name=xion_mic >/dev/null
