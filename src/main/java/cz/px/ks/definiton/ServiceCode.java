/*
 * Numeric service identifier split into a version and a five-digit code, the code further into a
 * two-digit group and a three-digit number within the group. It converts to and from the web
 * service form, where the group becomes a two-letter prefix, and classifies codes as feed, feed
 * control or other. Equality, hashing and ordering use the full number, version included.
 */
package cz.px.ks.definiton;

import cz.px.ks.model.FeedKind;

import java.util.Objects;

public class ServiceCode implements Comparable<ServiceCode> {

    private final long serviceCodeFull;
    private final int version;
    private final int serviceCode;
    private final int group;
    private final int codeWithinGroup;

    public ServiceCode(long serviceCode) {
        this.serviceCodeFull = serviceCode;
        // For 310001 the version is 3, the code 10001, the group 10 and the number within the
        // group 1.
        this.version = (int) (serviceCode / 100000);
        this.serviceCode = (int) (serviceCode % 100000);
        this.group = this.serviceCode / 1000;
        this.codeWithinGroup = this.serviceCode % 1000;
    }

    public static ServiceCode from(String serviceCode) {
        return new ServiceCode(Long.parseLong(serviceCode));
    }

    public String forWS() {
        // %03d pads the number within the group, so code 10001 prints as "od001".
        return String.format("%s%03d", wsGroup(), codeWithinGroup);
    }

    /**
     * Parses a two-letter prefix plus digits, for example "od001" to 10001; the result carries
     * version 0, so withVersion is needed to restore one.
     */
    public static ServiceCode fromWS(String wsServiceCode) {
        int group = 0;
        switch (wsServiceCode.substring(0, 2)) {
            case "od": group = 10000; break;
            case "pd": group = 20000; break;
            case "ob": group = 30000; break;
            case "dl": group = 40000; break;
            case "mi": group = 50000; break;
            case "pu": group = 65000; break;
            case "in": group = 70000; break;
            case "cs": group = 80000; break;
            case "ev": group = 85000; break;
            case "vn": group = 90000; break;
            default:
                throw new AssertionError("Missing case for group: " + group);
        }
        return new ServiceCode(group + Long.parseLong(wsServiceCode.substring(2)));
    }

    public String wsGroup() {
        switch (group) {
            case 10: return "od";
            case 20: return "pd";
            case 30: return "ob";
            case 40: return "dl";
            case 50: return "mi";
            case 65: return "pu";
            case 70: return "in";
            case 80: return "cs";
            case 85: return "ev";
            case 90: return "vn";
            default:
                throw new AssertionError("Missing case for group: " + group);
        }
    }

    public int toInt() {
        return (int) serviceCodeFull;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceCode that = (ServiceCode) o;
        return serviceCodeFull == that.serviceCodeFull;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceCodeFull);
    }

    @Override
    public String toString() {
        return Long.toString(serviceCodeFull);
    }

    /**
     * Drops the version: 310001 gives "10001".
     */
    public String toShortString() {
        return Integer.toString(serviceCode);
    }

    @Override
    public int compareTo(ServiceCode o) {
        if (this.serviceCodeFull < o.serviceCodeFull )return -1;
        else if (this.serviceCodeFull > o.serviceCodeFull) return 1;
        else return 0;
    }

    public boolean isFeedControl() {
        // Numbers 1 and 999 in groups 10 and 20 are the feed control calls.
        return (group == 10 || group == 20) && (codeWithinGroup == 1 || codeWithinGroup == 999);
    }

    /** Is this a service call that is neither a general nor a private feed (feed control calls included) */
    public boolean isNotFeed() {
        // False only for the remaining codes of groups 10 and 20; every other group counts as not
        // a feed.
        return !((group == 10 || group == 20) && (codeWithinGroup != 1 && codeWithinGroup != 999));
    }

    public FeedKind feedKind() {
        switch (group) {
            case 10: return FeedKind.GENERAL_FEED;
            case 20: return FeedKind.PRIVATE_FEED;
            default: return null;
        }
    }

    public int codeWithinGroup() {
        return codeWithinGroup;
    }

    /**
     * Keeps this code's five digits and takes only the version from the argument: code 10001 with
     * 310050 gives 310001.
     */
    public ServiceCode withVersion(ServiceCode fullSc) {
        return new ServiceCode(fullSc.version * 100000L + serviceCode);
    }
}
