// Stand-in for iFlytek autoupdate (an update service answering from merchant.update.version): the answer to autoUpdate (errorcode 0 = checked).
package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {
    void onResult(int errorcode, UpdateInfo result);
}
