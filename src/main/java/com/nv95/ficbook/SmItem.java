/*
 * Row data for SmAdapter: title, badge count (hidden at zero), type (1 is a header) and icon
 * resource.
 */
package com.nv95.ficbook;

public class SmItem
{
    String title;
    int counter;
    int type;
    int icon;

    public SmItem(String title, int counter, int type, int icon)
    {
        this.title = title;
        this.counter = counter;
        this.type=type;
        this.icon=icon;
    }
}
