#!/usr/bin/env bash
# Starts the app the way the phone would: prosody (the chat server), then, under Robolectric,
# the app server replacement, MyApplication and the manifest's launcher activity, printing what
# each screen shows (AppStartTest).
set -e
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
