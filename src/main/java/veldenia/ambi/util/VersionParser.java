package veldenia.ambi.util;

/**
 * Turns a version string into a number that orders like the version: "2.10.1" gives 20001000001
 * and sorts above "2.9", and a build date like "20200101" above "20190705". Only the first three
 * digit groups count, each below 100000 (so a build number like "1.2.1500" stays below "1.3");
 * missing groups count as 0, so "2.1" equals "2.1.0". Text between the groups (dots, "-beta", a
 * leading "v") is skipped.
 */
public class VersionParser {

    public static long parse(String version) {
        long result = 0;
        int groups = 0;
        int i = 0;
        int length = version != null ? version.length() : 0;
        while(groups < 3 && i < length) {
            if(!Character.isDigit(version.charAt(i))) {
                i++;
                continue;
            }
            long part = 0;
            while(i < length && Character.isDigit(version.charAt(i))) {
                part = part * 10 + (version.charAt(i++) - '0');
            }
            result = result * 100000 + part;
            groups++;
        }
        // Missing groups are filled with zeros so that the group weights stay in place.
        for(; groups < 3; groups++) {
            result *= 100000;
        }
        return result;
    }
}
