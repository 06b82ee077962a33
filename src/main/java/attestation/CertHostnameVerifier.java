/*
 * Decides whether an X.509 certificate is valid for a given hostname. The public verify method
 * lower-cases and trims the hostname, then tests it first against the subject's CN value and then
 * against each DNS subject alternative name, stopping at the first match. Each candidate goes
 * through matchesHostname, which does either an exact comparison or a limited wildcard match.
 * Wildcards are refused when they cover a short public suffix or an IP address.
 */
package attestation;

import android.util.Patterns;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

final class CertHostnameVerifier {

    /**
     * Second-level labels that, before a two-letter final label, form a suffix under which a
     * wildcard is refused, e.g. the "co" in "*.co.uk".
     */
    private static final String[] publicSuffixes = {
            "ac",
            "co",
            "com",
            "ed",
            "edu",
            "go",
            "gouv",
            "gov",
            "info",
            "lg",
            "ne",
            "net",
            "or",
            "org"};

    static {
        // Arrays.binarySearch in isRegistrableDomain needs ascending order, so the sort runs once
        // at class load regardless of how entries are listed.
        Arrays.sort(publicSuffixes);
    }

    /**
     * Receives the whole wildcard pattern including its leading "*.". Only lengths 7 to 9 whose
     * third-from-last character is a dot are tested; the label between index 2 and that dot is
     * looked up. E.g. "*.co.uk" (length 7) gives "co", which is found, so this returns false;
     * "*.com.au" (length 8) gives "com" and also returns false. Every other shape returns true.
     */
    private boolean isRegistrableDomain(String host) {
        int dotPos1 = 2; // only strings 7..9 chars are in question
        int l = host.length();
        if (l < 7 || l > 9) return true;
        if (host.charAt(l - 3) != '.') return true;
        String s = host.substring(dotPos1, l - 3);
        return Arrays.binarySearch(publicSuffixes, s) < 0;
    }

    /**
     * Keeps only entries whose type tag is the dNSName value. Both a certificate with no SAN
     * extension and a parse failure give an empty list, so verify then relies on the CN alone.
     */
    private List<String> getSubjectAltDnsNames(X509Certificate certificate) {
        try {
            Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                return Collections.emptyList();
            }

            List<String> subjectAltNames = new ArrayList<String>();
            for (List<?> subjectAltName : subjectAlternativeNames) {
                int type = (Integer) subjectAltName.get(0);
                // dNSName
                if (type == 2) {
                    subjectAltNames.add((String) subjectAltName.get(1));
                }
            }
            return subjectAltNames;

        } catch (CertificateParsingException e) {
            Logger.getLogger(CertHostnameVerifier.class.getName())
                    .log(Level.FINE, "Error parsing certificate.", e);
            return Collections.emptyList();
        }
    }

    /**
     * Splits the principal string on commas and returns the text after "CN=" in the first token
     * that contains it, or null when none does.
     */
    private String getCommonName(X509Certificate certificate) {
        String subjectPrincipal = certificate.getSubjectX500Principal().toString();
        StringTokenizer st = new StringTokenizer(subjectPrincipal, ",");
        String cnField = "CN=";
        while (st.hasMoreTokens()) {
            String tmp = st.nextToken();
            int x = tmp.indexOf(cnField);
            if (x >= 0) {
                return tmp.substring(x + cnField.length());
            }
        }
        return null;
    }

    /**
     * Expects hostname already lower-cased by verify; the pattern is lower-cased here. A pattern
     * without a leading "*." must equal the hostname exactly.
     */
    private boolean matchesHostname(String hostname, String pattern) {
        if (pattern == null) return false;
        Pattern ipAddressPattern = Patterns.IP_ADDRESS;
        // Basically, we want to verify that the cert is valid for the name,
        // but we don't want to allow "*.com", "*.co.uk", or "*" as wildcards.
        pattern = pattern.toLowerCase(Locale.ENGLISH);
        if (pattern.startsWith("*.")) {
            int suffixLength = pattern.length() - 1;
            if (!hostname.regionMatches(hostname.length() - suffixLength,
                    pattern, 1, suffixLength) // domain must match
                    || (pattern.indexOf('.', 2) == -1) // require at least one dot after *
                    || !isRegistrableDomain(pattern) // no wildcards if it has public prefix
                    || ipAddressPattern.matcher(hostname).matches()) { // don't allow IP Addresses
                return false;
            }
            return true;
        }
        return hostname.equals(pattern);
    }

    /**
     * Checks the hostname against the certificate's common name and its DNS subject alternative names.
     */
    public final boolean verify(String hostname, X509Certificate certificate) {
        // Normalises once so that both the CN and the SAN comparisons work on the same lower-case
        // form.
        hostname = hostname.trim().toLowerCase(Locale.ENGLISH);
        if (matchesHostname(hostname, getCommonName(certificate))) {
            return true;
        }
        for (String altName : getSubjectAltDnsNames(certificate)) {
            if (matchesHostname(hostname, altName)) {
                return true;
            }
        }
        return false;
    }
}
