#!/bin/sh
# Greets whoever the install's interview named (patch 1.0.1: says it twice).
dir=$(dirname "$0")/..
. "$dir/etc/hello.conf"
echo "Hello, $GREETING_NAME! Hello again!"
