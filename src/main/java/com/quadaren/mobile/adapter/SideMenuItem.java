/*
 * Plain holder for a side menu entry's text, image resource id and numeric id.
 */
package com.quadaren.mobile.adapter;

public class SideMenuItem
{

    public String text;
    public int imageId;
    public long id;

    public SideMenuItem(String text, int imageId, long id)
    {
        this.text = text;
        this.imageId = imageId;
        this.id = id;
    }

    public SideMenuItem() {
    }
}
