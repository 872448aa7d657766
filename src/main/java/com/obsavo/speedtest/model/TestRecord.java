/*
 * Persisted result of one speed test, stored as a Sugar ORM record. Public fields hold the network
 * type and name, the test time, and the ping, download and upload figures, and the natural
 * ordering puts later dates first.
 */
package com.obsavo.speedtest.model;

import com.orm.SugarRecord;

import java.util.Date;

public class TestRecord extends SugarRecord implements Comparable<TestRecord> {

    public TestRecord() {}

    public TestRecord(String network, String networkName, Date date, long ping, long download, long upload) {
        this.network = network;
        this.networkName = networkName;
        this.date = date;
        this.networkName = networkName;
        this.ping = ping;
        this.download = download;
        this.upload = upload;
    }

    public String network;

    public String networkName;

    public Date date;

    public long ping;

    public long download;

    public long upload;

    /**
     * Newest first, so a sorted list starts with the latest test.
     */
    @Override
    public int compareTo(TestRecord other) {
        // A null date on either record throws a NullPointerException here.
        return other.date.compareTo(date);
    }
}
