/*
 * Tries several ways of pulling host, port, user and repository out of server strings and
 * CVS-style ":protocol:user@host:port/path" URLs, and prints what each way extracts. parse splits
 * plain server strings. parseCVS splits on colons, parseCVS2 and parseCVS3 try ordered lists of
 * regular expressions, and parseCVS4 uses one combined alternation and dumps its raw groups. main
 * feeds one shared URL list through the last three parsers so their output can be compared line by
 * line.
 */
package com.lorrovia.delivery.test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set of test cases designed to explore how to best extract host, port and path information
 * from cvs and non-cvs protocol URLs
 * 
 *
 */
public class ServerParser {
    
    /**
     * Splits a server string at its last colon into name and port and prints them.
     * 
     * @param server The server string
     */
    public static void parse (String server) {
        String serverName = server;
        int port = 0;
        // Using the last colon keeps IPv6 text intact: "::1:5644" gives name "::1" and port 5644,
        // while ":1234" gives an empty name and port 1234.
        int colon = server.lastIndexOf(":");
        if (colon >= 0) {
            serverName = server.substring(0, colon);
            // A trailing colon, as in "someserver:", leaves the port at 0 instead of parsing an
            // empty string.
            if (colon < server.length()-1) {
                port = Integer.parseInt(server.substring(1+colon));
            }
        }
        System.out.printf("%s = [%s][%d]\n", server, serverName, port);
    }
    
    /**
     * Parses a valid CVS URL
     * 
     * @param url The URL to parse
     */
    public static void parseCVS (String url) {
        // The leading colon makes tokens[0] empty, so ":pserver:user@host:1234/path" gives tokens
        // "", "pserver", "user@host" and "1234/path".
        String [] tokens = url.split(":");
        
        String protocol = tokens.length < 2 ? "" : tokens[1];
        String userServer = tokens.length < 3 ? "" : tokens[2];
        String portPath = tokens.length < 4 ? "" : tokens[3];
        
        String username = "";
        String server = "";
        // 2401 is the default port kept when no port digits come before the slash.
        int port = 2401;
        String repository = "";
        
        tokens = userServer.split("@");
        if (tokens.length < 2) {
            username = "";
            server = tokens[0];
        } else {
            username = tokens[0];
            server = tokens[1];
        }

        int slashPos = portPath.indexOf('/');
        // Requiring a position above 0 stops an empty string from being parsed as the port;
        // "1234/path/to/repository" gives port 1234 and repository "path/to/repository", without
        // the leading slash.
        if (slashPos > 0) {
            port = Integer.parseInt(portPath.substring(0, slashPos));
            repository = portPath.substring(slashPos + 1);
        } else {
            repository = portPath;
        }
        
        System.out.printf("%s     = [%s] [%s]@[%s]:[%d] [%s]\n", 
                url, protocol, username, server, port, repository);
    }
    
    /**
     * Parses a valid CVS URL using regular expressions with capturing groups
     * 
     * @param url The URL to parse
     */
    public static void parseCVS2 (String url) {
        // Patterns are tried in order and the first full match wins, so the forms with a port (1,
        // 2) come before those without (3, 4). Otherwise the host class, which admits colons,
        // would absorb ":1234". Optional brackets let "[::1]" yield host "::1".
        String [] re = {
                /*0*/ "^:([^:]+?):([^@]+)@(::1)(/.*)",        
                /*1*/ "^:([^:]+?):([^@]+)@\\[?([^/\\[\\]]+)\\]?:([0-9]+)(/.*)",
                /*2*/ "^:([^:]+?):\\[?([^/\\[\\]]+)\\]?:([0-9]+)(/.*)",
                /*3*/ "^:([^:]+?):([^@]+)@\\[?([^/\\[\\]]+)\\]?(/.*)",
                /*4*/ "^:([^:]+?):\\[?([^/\\[\\]]+)\\]?(/.*)",
        };
        String protocol = "pserver";
        String user = "";
        String host = "";
        String repository = "";
        int port = 2401;
        
        boolean found = false;
        for (int i = 0; i < re.length; i++) {
            Pattern pattern = Pattern.compile(re[i]);
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                found = true;
                protocol = matcher.group(1);
                // The switch maps group numbers per pattern, because patterns without a user or
                // port shift the later groups down by one.
                switch (i) {
                  case 0:
                    user = matcher.group(2);
                    host = matcher.group(3);
                    repository = matcher.group(4);
                    break;
                  case 1:
                    user = matcher.group(2);
                    host = matcher.group(3);
                    port = Integer.parseInt(matcher.group(4));
                    repository = matcher.group(5);
                    break;
                  case 2:
                    host = matcher.group(2);
                    port = Integer.parseInt(matcher.group(3));
                    repository = matcher.group(4);
                    break;
                  case 3:
                    user = matcher.group(2);
                    host = matcher.group(3);
                    repository = matcher.group(4);
                    break;
                  case 4:
                    host = matcher.group(2);
                    repository = matcher.group(3);
                    break;
                }
                break;
            }
        }
        if (found) {
            System.out.printf("%s     = [%s] [%s]@[%s]:[%d] [%s]\n", 
                    url, protocol, user, host, port, repository);
        } else {
            System.out.println(url + " No Match");
        }
    }
    
    /**
     * The optional "(([^@]+)@)?" folds the with-user and without-user forms together: group 3 is
     * the user or null, group 4 the host, and the last group the path.
     */
    static private final Pattern [] re = {
        Pattern.compile("^:([^:]+?):(([^@]+)@)?(::1)(/.*)"),
        Pattern.compile("^:([^:]+?):(([^@]+)@)?\\[?([^/\\[\\]]+)\\]?:([0-9]+)(/.*)"),
        Pattern.compile("^:([^:]+?):(([^@]+)@)?\\[?([^/\\[\\]]+)\\]?(/.*)"),
    };
    
    /**
     * Parses a CVS URL using patterns with an optional user part.
     * 
     * @param url The URL to parse
     */
    public static void parseCVS3 (String url) {
        String protocol = "pserver";
        String user = "";
        String host = "";
        String repository = "";
        int port = 2401;
        
        boolean found = false;
        for (Pattern pattern : re) {
            Matcher matcher = pattern.matcher(url);
            if (matcher.matches()) {
                found = true;
                protocol = matcher.group(1);
                user = matcher.group(3) == null ? "" : matcher.group(3);
                // With no port, a greedy host can end in a colon: "cvs.example:/REPO_A" captures
                // host "cvs.example:", and the colon is stripped here.
                host = matcher.group(4).endsWith(":") ? matcher.group(4).substring(0, matcher.group(4).length() - 1)
                        : matcher.group(4);
                // The path is always the last group: 5 for the first and third patterns, 6 for the
                // one with a port.
                repository = matcher.group(matcher.groupCount());
                // groupCount is fixed per pattern, and only the port pattern has 6 groups, so this
                // identifies which pattern matched.
                if (matcher.groupCount() == 6) {
                    port = Integer.parseInt(matcher.group(5));
                }
                break;
            }
        }
        if (found) {
            System.out.printf("%s     = [%s] [%s]@[%s]:[%d] [%s]\n", 
                    url, protocol, user, host, port, repository);
        } else {
            System.out.println(url + " No Match");
        }
    }
    
    /**
     * Matches a CVS URL against a single combined pattern and prints all groups.
     * 
     * @param url The URL to parse
     */
    public static void parseCVS4 (String url) {
        // Sixteen groups: 1 protocol, 3–6 the bare "::1" alternative, 7–11 host with port, 12–15
        // host without port, 16 the path. Groups from alternatives that did not match print as
        // null.
        Pattern pattern = Pattern.compile("^:([^:]+?):(((([^@]+)@)?(::1))|((([^@]+)@)?\\[?([^/\\[\\]]+)\\]?:([0-9]+))|((([^@]+)@)?\\[?([^/\\[\\]]+)\\]?))(/.*)");
        String protocol = "pserver";
        String user = "";
        String host = "";
        String repository = "";
        int port = 2401;
        Matcher matcher = pattern.matcher(url);
        if ( matcher.matches()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                System.out.printf("  %2d %s\n", i, matcher.group(i));
            }
        } else {
            System.out.println(url + " No Match");
        }
    }
    
    /**
     * Runs the parsers over sample server strings and CVS URLs.
     * 
     * @param args unused
     */
    public static void main (String [] args) {
        // Covers a bare name, an empty name, an IPv6 address with a port, an IPv4 address with a
        // port and an empty trailing port.
        String [] servers = { 
                "server",
                ":1234",
                "server:4321",
                "::1:5644",
                "127.0.0.1:7898",
                "someserver:",
        };
        for (String server : servers) {
            parse(server);
        }
        
        // Includes non-ssh cvs URLs with a domain-qualified user
        String [] cvsurls = {
                ":pserver:user@host:1234/path/to/repository",
                ":pserver:user@host/path/to/repository",
                ":pserver:host:1234/path/to/repository",
                ":pserver:user@127.0.0.1:1234/path/to/repository",
                ":pserver:user@::1:1234/path/to/repository",
                ":pserver:user@[::1]:1234/path/to/repository",
                ":pserver:user@127.0.0.1/path/to/repository",
                ":pserver:user@::1/path/to/repository",
                ":pserver:user@[::1]/path/to/repository",
                ":pserver:127.0.0.1:1234/path/to/repository",
                ":pserver:::1:1234/path/to/repository",
                ":pserver:[::1]:1234/path/to/repository",
                ":pserver:127.0.0.1/path/to/repository",
                ":pserver:::1/path/to/repository",
                ":pserver:[::1]/path/to/repository",
                ":pserver:cvshost\\cvsuser@cvs.example:/REPO_A",
                ":pserver:cvshost\\cvsuser:PASSWORD@cvs.example:/REPO_B",
                ":pserver:cvshost\\cvsuser@cvs.example:/REPO_B",
                ":pserver:cvshost\\cvsuser@cvs.example:2401/REPO_B",
        };
        // Each URL goes through three parsers in a row, followed by a blank line, so their results
        // line up for comparison.
        for (String cvsurl : cvsurls) {
            parseCVS2(cvsurl);
            parseCVS3(cvsurl);
            parseCVS4(cvsurl);
            System.out.println();
        }
    }
}
