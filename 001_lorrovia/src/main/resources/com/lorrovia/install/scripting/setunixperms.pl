# setunixperms.pl: the setperms server for UNIX, run by PerlImpl.start().
#
# PerlImpl starts "perl -e 'eval <>; die $@ if $@'", writes a line that reads
# this script up to a line END and evaluates it, then one request a line:
#   perm;<mode>;<owner>;<group>;<path>;  set owner and group, then the octal mode
#   secure;<path>;                       owner-only access (mode 700)
#   flush                                reply "flushed"
#   done                                 reply "done" and end
# Each path is answered by "ok <path>", after an "error <text>" line for
# each change that failed.  An empty or unknown owner or group is left as it is.

$| = 1;
while (<>) {
    chomp;
    if (/^perm;([^;]*);([^;]*);([^;]*);(.*);$/) {
        my ($mode, $owner, $group, $path) = ($1, $2, $3, $4);
        my $uid = $owner ne '' ? getpwnam($owner) : undef;
        my $gid = $group ne '' ? getgrnam($group) : undef;
        if (defined $uid || defined $gid) {
            chown(defined $uid ? $uid : -1, defined $gid ? $gid : -1, $path)
                or print "error chown $owner:$group $path: $!\n";
        }
        if ($mode !~ /^[0-7]+$/) {
            print "error chmod $mode $path: not an octal mode\n";
        }
        else {
            chmod(oct($mode), $path) or print "error chmod $mode $path: $!\n";
        }
        print "ok $path\n";
    }
    elsif (/^secure;(.*);$/) {
        chmod(0700, $1) or print "error chmod 700 $1: $!\n";
        print "ok $1\n";
    }
    elsif (/^flush$/) {
        print "flushed\n";
    }
    elsif (/^done$/) {
        print "done\n";
        last;
    }
}
