#!/bin/sh
# Validates the Server panel: the answers are in the environment; port 9999 is taken.
if [ "$PORT" = 9999 ]; then
    echo "Port 9999 is in use"
    exit 1
fi
