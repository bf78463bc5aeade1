/*
 * Common contract for board readers: parse a URL, set a delegate, then read.
 */
package net.dorlelio.readcaps.bbs;

public interface BbsBase {
    public boolean parseUrl(String url);
    public void setDelegate(BbsDelegate delegate);
    public void read();
}
