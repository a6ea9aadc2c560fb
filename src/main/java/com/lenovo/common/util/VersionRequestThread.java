/*
 * Runs checker.requestVersionInfo(url) on its own thread; set both fields before starting.
 */
package com.lenovo.common.util;

class VersionRequestThread extends Thread
{
    String url;
    UpdateChecker checker;

    @Override
    public void run()
    {
        checker.requestVersionInfo(url);
    }

}
