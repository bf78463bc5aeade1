/*
 * Callbacks readers use to report new responses, full threads, errors and finished reads.
 */
package net.dorlelio.readcaps.bbs;

import java.util.List;

public interface BbsDelegate {
    public void onRes(List<String> latest10);
    public void onRes1000();
    public void onError(String msg);
    public void onRead();
}
