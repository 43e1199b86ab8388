/*
 * List entry for a service city, holding its name and first letter. Entries sort by that letter,
 * with "#" after A to Z.
 */
package com.belmedor.busassistant.info;

/**
 * 城市列表项: 服务城市名和拼音首字母(A-Z 或 "#")
 */
public class City implements Comparable<City> {
    private String serviceName;
    private String firstLetter;

    public String getServiceName() { return serviceName; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public String getFirstLetter() { return firstLetter; }
    public void setFirstLetter(String firstLetter) { this.firstLetter = firstLetter; }

    /** A→Z, "#" 排在最后 */
    @Override
    public int compareTo(City another) {
        boolean a = "#".equals(firstLetter), b = "#".equals(another.firstLetter);
        // Two "#" entries compare as equal, and a lone "#" sorts last, e.g. "#" against "B" gives
        // 1.
        if (a || b) return a == b ? 0 : (a ? 1 : -1);
        // String.valueOf turns a null letter into "null", so a null letter sorts among the n's
        // instead of throwing.
        return String.valueOf(firstLetter).compareTo(String.valueOf(another.firstLetter));
    }
}
