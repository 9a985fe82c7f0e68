package com.velviria.merchant_2017.listener;

/**
 * Click on the "accept" control of a task row.
 */
public interface AcceptClickListener {
    void onAcceptClick(int taskId);
}
