// Stand-in for iFlytek autoupdate (an update service answering from merchant.update.version): kinds of update.
package com.iflytek.autoupdate;

public enum UpdateType {
    NoNeed,
    Update
}
