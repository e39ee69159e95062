# setunixperms.sh: the setperms server for UNIX when JNA cannot be used.
#
# NativeUnixImpl.start() runs this script with "sh -c" and writes one request
# a line on its standard input:
#   perm;<mode>;<owner>;<group>;<path>;  set owner and group, then the mode
#   secure;<path>;                       owner-only access (mode 700)
#   flush                                reply "flushed"
#   done                                 reply "done" and end
# Each path is answered by "ok <path>"; a change that failed is first reported
# by the command's messages and an "error <text>" line.  An empty or unknown
# owner or group is left as it is.

while IFS= read -r line; do
    case "$line" in
    "perm;"*)
        rest=${line#perm;}
        mode=${rest%%;*}; rest=${rest#*;}
        owner=${rest%%;*}; rest=${rest#*;}
        group=${rest%%;*}; rest=${rest#*;}
        path=${rest%;}
        if [ -n "$owner" ] && id "$owner" >/dev/null 2>&1; then
            msg=`chown "$owner" "$path" 2>&1` || { echo "$msg"; echo "error chown $owner $path"; }
        fi
        if [ -n "$group" ] && (getent group "$group" || grep "^$group:" /etc/group) >/dev/null 2>&1; then
            msg=`chgrp "$group" "$path" 2>&1` || { echo "$msg"; echo "error chgrp $group $path"; }
        fi
        msg=`chmod "$mode" "$path" 2>&1` || { echo "$msg"; echo "error chmod $mode $path"; }
        echo "ok $path"
        ;;
    "secure;"*)
        path=${line#secure;}
        path=${path%;}
        msg=`chmod 700 "$path" 2>&1` || { echo "$msg"; echo "error chmod 700 $path"; }
        echo "ok $path"
        ;;
    flush)
        echo flushed
        ;;
    done)
        echo done
        exit 0
        ;;
    esac
done
