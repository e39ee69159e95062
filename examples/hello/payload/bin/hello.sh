#!/bin/sh
# Greets whoever the install's interview named.
dir=$(dirname "$0")/..
. "$dir/etc/hello.conf"
echo "Hello, $GREETING_NAME!"
