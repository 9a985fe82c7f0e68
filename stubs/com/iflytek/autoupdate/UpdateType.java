// Stand-in for iFlytek autoupdate (an update service that always answers "no update"): kinds of update.
package com.iflytek.autoupdate;

public enum UpdateType {
    NoNeed
}
