# setntperms-legacy.pl: the setperms server for 32-bit Windows, run by
# PerlImpl.start(); it sets ACLs with cacls, which older Windows releases have.
#
# PerlImpl starts "perl -e 'eval <>; die $@ if $@'", writes a line that reads
# this script up to a line END and evaluates it, then one request a line:
#   perm;<mode>;<owner>;<group>;<path>;  grant the rights of <mode>
#   secure;<path>;                       owner-only access: the ACL is replaced
#                                        by Administrators and the current login
#   flush                                reply "flushed"
#   done                                 reply "done" and end
# <mode> is "<admin>,<dev>,<users>", one letter each: f (full), c (change),
# r (read), any other letter grants nothing.  Administrators and the current
# login get full access, the owner the admin rights, Users the users rights,
# lawdev (when it exists) the dev rights and the group the admin rights.
# Each path is answered by "ok <path>", after an "error <text>" line for
# each change that failed.

$| = 1;
my $login = "$ENV{USERDOMAIN}\\$ENV{USERNAME}";
my %rights = (f => 'F', c => 'C', r => 'R');

# The cacls grant of letter $letter to $who, or nothing.
sub grant {
    my ($who, $letter) = @_;
    my $right = $rights{lc $letter};
    return () unless $right;
    return ("\"$who:$right\"");
}

# Run cacls on $path with @args; report its output as an error if it fails.
sub cacls {
    my ($path, @args) = @_;
    my $out = `echo y| cacls "$path" @args 2>&1`;
    if ($?) {
        $out =~ s/\s+/ /g;
        print "error cacls $path: $out\n";
    }
}

while (<>) {
    chomp;
    if (/^perm;([^;]*);([^;]*);([^;]*);(.*);$/) {
        my ($mode, $owner, $group, $path) = ($1, $2, $3, $4);
        my ($admin, $dev, $users) = split /,/, $mode;
        my @grants = (grant('Administrators', 'f'), grant($login, 'f'));
        if ($owner ne '' && lc $owner ne 'administrators' && lc $owner ne lc $ENV{USERNAME}) {
            push @grants, grant($owner, $admin);
        }
        push @grants, grant('Users', $users);
        cacls($path, '/E', '/G', @grants);
        # lawdev and the group are optional: their failures are ignored
        my @lawdev = grant('lawdev', $dev);
        `cacls "$path" /E /G @lawdev 2>&1` if @lawdev;
        my @group = $group ne '' ? grant($group, $admin) : ();
        `cacls "$path" /E /G @group 2>&1` if @group;
        print "ok $path\n";
    }
    elsif (/^secure;(.*);$/) {
        my $path = $1;
        cacls($path, '/G', grant('Administrators', 'f'), grant($login, 'f'));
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
