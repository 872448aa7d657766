/*
 * Plain holder with public, mutable fields and a no-argument constructor; httpTimeTaken stays 0
 * until something sets it.
 */
package com.obsavo.speedtest.model;

/**
 * One speed test bucket from the server's bucket list: the host answered with HEAD, the OSS bucket
 * name uploads go to, and the file downloads fetch. httpTimeTaken is filled by the HEAD timing.
 */
public class Bucket {

    public Bucket() {}

    public String endpoint;

    public String name;

    public String link;

    public long httpTimeTaken;
}
