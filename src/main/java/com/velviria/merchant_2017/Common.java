package com.velviria.merchant_2017;

/**
 * Intent-extra keys and the list modes of the task list screen.
 */
public class Common {
    // Extra key under which the list mode travels.
    public static String flag = "flag";

    // Modes of TaskListActivity
    public static String TaskList = "task_list";
    public static String TaskNearBy = "task_nearby";

    // Task filters of "my tasks"
    public static String all = "all";
    public static String unaccept = "unaccept";
    public static String uncomplete = "uncomplete";
    public static String complete = "complete";
    public static String overtime = "overtime";
}
