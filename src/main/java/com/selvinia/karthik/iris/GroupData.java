/*
 * Holds one group's stored details plus this user's unread value, a dot-separated string:
 * GroupFragment sorts by its first part, and its second part ("yes" or "no") drives the unread
 * marker.
 */
package com.selvinia.karthik.iris;

public class GroupData {
    String Groupname;
    String groupPassword;
    String admin;
    String GID;
    String Thumb_Image;
    String Image;
    String Unread;
    GroupData(String Groupname,String groupPassword,String admin,String GID,String Thumb_Image,String Image,String Unread)
    {
        this.Groupname=Groupname;
        this.groupPassword=groupPassword;
        this.admin=admin;
        this.GID=GID;
        this.Thumb_Image=Thumb_Image;
        this.Image=Image;
        this.Unread=Unread;
    }

    public String getUnread() {
        return Unread;
    }
}
