// Stand-in for iFlytek autoupdate (an update service that always answers "no update"): the answer to autoUpdate (errorcode 0 = checked).
package com.iflytek.autoupdate;

public interface IFlytekUpdateListener {
    void onResult(int errorcode, UpdateInfo result);
}
