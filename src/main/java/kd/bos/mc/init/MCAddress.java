/*
 * Parses and formats host:port endpoint addresses. The constructor removes an optional file, http
 * or https scheme, splits the rest on colons, and validates the host and port with the static
 * isValidHost and isValidPort checks; any failure throws UnknownHostException. The static
 * convert(String) builds a list from text separated by semicolons or commas. The static
 * toString(List) joins a list back into comma-separated host:port text, and the instance toString
 * and convert(boolean) reuse it for a single address. Equality compares only host and port, not
 * the scheme.
 */
package kd.bos.mc.init;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;

/**
 * mc address
 * 
 */
public class MCAddress
{
    private final String host;
    private final int port;
    /**
     * Scheme taken from the input, or null when none was given; only convert(true) reads it.
     */
    private String protocol;

    public final static String DELIMITER = ":";
    /**
     * Matches the scheme name, a colon and any run of slashes or backslashes; find() accepts the
     * first match anywhere in the string.
     */
    private final static String PROTOCOL_REGEX = "(file|http|https):[\\\\/]+";

    public MCAddress(String url) throws UnknownHostException
    {
        if (StringUtils.isEmpty(url)) {
            throw new UnknownHostException("Got empty address.");
        }

        url = url.trim();
        final Pattern protocolPattern = Pattern.compile(PROTOCOL_REGEX);
        final Matcher matcher = protocolPattern.matcher(url);
        if (matcher.find()) {
            final String info = matcher.group();
            protocol = info.split(DELIMITER)[0];
            url = url.replace(info, StringUtils.getEmpty());
        }

        String[] components = url.split(DELIMITER);
        int len = components.length;
        if (len < 2) {
            throw new UnknownHostException("Invalid address: " + url);
        } else if (len == 3) {
            // keep only host and port
            components = Arrays.copyOf(components, 2);
            // With three parts the third is dropped, so "h:80:x" parses as host h and port 80.
            len = components.length;
        }

        // Every part except the last is rejoined with colons to form the host. For example,
        // "[fe80::1]:443" splits into four parts and gives host "[fe80::1]" and port 443.
        String host = String.join(DELIMITER, Arrays.copyOf(components, len - 1));
        if (!isValidHost(host)) {
            throw new UnknownHostException("Invalid host: " + host);
        }

        String port = components[len - 1];
        if (!isValidPort(port)) {
            throw new UnknownHostException("Invalid port: " + port);
        }

        this.host = host;
        this.port = Integer.parseInt(port);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    @Override
    public String toString()
    {
        return convert(false);
    }

    public String convert(boolean withProtocol)
    {
        String url = toString(Collections.singletonList(this));
        if (withProtocol) {
            String ptl = StringUtils.isEmpty(protocol) ? "http" : protocol;
            url = ptl + "://" + url;
        }
        return url;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MCAddress)) {
            return false;
        }

        MCAddress ano = (MCAddress)obj;
        return getHost().equals(ano.getHost()) && getPort() == ano.getPort();
    }

    /**
     * Bracketed text is taken as an IPv6 literal and accepted without any lookup.
     */
    private static boolean isIpv6(String host)
    {
        return host.startsWith("[") && host.endsWith("]");
    }

    /**
     * Other hosts go through InetAddress.getByName, which may do a DNS lookup and block. Any
     * exception counts as invalid.
     */
    public static boolean isValidHost(String host)
    {
        if (isIpv6(host)) {
            return true;
        }
        try {
            InetAddress ipv = InetAddress.getByName(host);
            return StringUtils.isNotEmpty(ipv.getHostAddress());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empty or non-numeric text is rejected before parsing, then the int overload applies the
     * range check.
     */
    public static boolean isValidPort(String port)
    {
        if (StringUtils.isEmpty(port) || !StringUtils.isNumeric(port)) {
            return false;
        }

        int p = Integer.parseInt(port);
        return isValidPort(p);
    }

    public static boolean isValidPort(int port)
    {
        // Port 0 is rejected; the valid range is 1 to 65535 inclusive.
        return port > 0 && port <= 65535;
    }

    /**
     * convert the string which format as "host:port;host:port" to MCAddress list
     * 
     * @param urls ip:port separated by ";" or ","
     * @return MCAddress list
     * @throws UnknownHostException if any invalid address is exists
     */
    public static List<MCAddress> convert(String urls) throws UnknownHostException
    {
        List<MCAddress> addresses = new ArrayList<>(2);
        if (StringUtils.isEmpty(urls)) {
            return addresses;
        }

        // "a:80;b:81" gives two addresses, and one invalid piece aborts the whole call. split
        // drops trailing empty pieces, so "a:80;" gives a single address.
        for (String url : urls.split("[;,]")) {
            addresses.add(new MCAddress(url));
        }

        return addresses;
    }

    /**
     * convert MCAddress list to a string which format as "host:port,host:port"
     * 
     * @param addresses mc address list
     * @return string
     */
    public static String toString(List<? extends MCAddress> addresses)
    {
        if (addresses.isEmpty()) {
            return StringUtils.getEmpty();
        }

        // Duplicate host:port strings are removed and first-seen order is kept, so [a:80, a:80,
        // b:81] gives "a:80,b:81". The scheme is never included.
        return addresses.stream().map(a -> a.getHost() + DELIMITER + a.getPort()).distinct()
            .collect(Collectors.joining(","));
    }
}
