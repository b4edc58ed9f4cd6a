/*
 * A plain holder for one moderation entry: its title, work id, decision code and day.
 */
package com.nv95.ficbook.other;

public class FbModerItem {
    public FbModerItem(String text,String id,int dec,int day)
    {
        title=text;
        fic_id=id;
        decision=dec;
        this.day=day;
    }
    public String title;
    public String fic_id;
    public int decision;
    public int day;
}
