# setntperms.pl: the setperms server for Windows, run by PerlImpl.start();
# it sets ACLs with icacls.
#
# PerlImpl starts "perl -e 'eval <>; die $@ if $@'", writes a line that reads
# this script up to a line END and evaluates it, then one request a line:
#   perm;<mode>;<owner>;<group>;<path>;  grant the rights of <mode>
#   secure;<path>;                       owner-only access: Administrators and
#                                        the current login, nothing inherited
#   flush                                reply "flushed"
#   done                                 reply "done" and end
# <mode> is "<admin>,<dev>,<users>", one letter each: f (full), c (change),
# r (read and execute), any other letter grants nothing.  As in
# NativeWindowsImpl, Administrators and the current login get full access, the
# owner the admin rights, Users the users rights, lawdev (when it exists) the
# dev rights and BUILTIN\<group> the admin rights.
# Each path is answered by "ok <path>", after an "error <text>" line for
# each change that failed.

$| = 1;
my $login = "$ENV{USERDOMAIN}\\$ENV{USERNAME}";
my %rights = (f => 'F', c => 'M', r => 'RX');

# The icacls grant of letter $letter to $who on $path, or nothing.
sub grant {
    my ($who, $letter, $path) = @_;
    my $right = $rights{lc $letter};
    return () unless $right;
    return ("\"$who:" . (-d $path ? "(OI)(CI)$right" : $right) . "\"");
}

# Run icacls on $path with @args; report its output as an error if it fails.
sub icacls {
    my ($path, @args) = @_;
    my $out = `icacls "$path" @args 2>&1`;
    if ($?) {
        $out =~ s/\s+/ /g;
        print "error icacls $path: $out\n";
    }
}

while (<>) {
    chomp;
    if (/^perm;([^;]*);([^;]*);([^;]*);(.*);$/) {
        my ($mode, $owner, $group, $path) = ($1, $2, $3, $4);
        my ($admin, $dev, $users) = split /,/, $mode;
        my @grants = (grant('*S-1-5-32-544', 'f', $path), grant($login, 'f', $path));
        if ($owner ne '' && lc $owner ne 'administrators' && lc $owner ne lc $ENV{USERNAME}) {
            push @grants, grant($owner =~ /\\/ ? $owner : "$ENV{COMPUTERNAME}\\$owner", $admin, $path);
        }
        push @grants, grant('*S-1-5-32-545', $users, $path);
        icacls($path, '/grant:r', @grants);
        # lawdev and the group are optional: their failures are ignored
        my @lawdev = grant("$ENV{COMPUTERNAME}\\lawdev", $dev, $path);
        `icacls "$path" /grant:r @lawdev 2>&1` if @lawdev;
        my @group = $group ne '' ? grant("BUILTIN\\$group", $admin, $path) : ();
        `icacls "$path" /grant:r @group 2>&1` if @group;
        print "ok $path\n";
    }
    elsif (/^secure;(.*);$/) {
        my $path = $1;
        icacls($path, '/inheritance:r', '/grant:r',
            grant('*S-1-5-32-544', 'f', $path), grant($login, 'f', $path));
        print "ok $path\n";
    }
    elsif (/^flush$/) {
        print "flushed\n";
    }
    elsif (/^done$/) {
        print "done\n";
        last;
    }
}
