#!/bin/sh
# Install action: writes the name that the interview asked for into hello.conf.
dir=$(dirname "$0")/..
echo "GREETING_NAME=${HELLO_NAME:-World}" > "$dir/etc/hello.conf"
echo "hello: greeting set to ${HELLO_NAME:-World}"
