/*
 * Empty subclass that exposes FileBrowserMain under this activity name.
 */
package com.lenovo.FileBrowser.activities;

public class FileBrowserActivity extends FileBrowserMain {
}
