# setibmperms.sh: the setperms server for iSeries, run in qsh.
#
# NativeISeriesImpl.start() writes this script to the standard input of qsh,
# waits for "ready", then writes one request a line:
#   perm;<mode>;<owner>;<group>;<path>;  set the owner, then the mode (the group
#                                        is not set on iSeries)
#   secure;<path>;                       owner-only access (mode 700)
#   flush                                reply "flushed"
#   done                                 reply "done" and end
# Each path is answered by "ok <path>"; a change that failed is first reported
# by the command's messages and an "error <text>" line.  An empty or unknown
# owner is left as it is.
# The whole server is one command, so qsh has read all of it before "ready".

{
    echo ready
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
}
