/*
 * Holds one contact row for UsersAdapter: name, uid, image locations and an unread marker string.
 */
package com.selvinia.karthik.iris;

public class Users {
    String Username;
    String UID;
    String Thumb_Image;
    String Image;
    String Unread;


    Users(String username, String uID, String thumb_image,String image,String unread) {
        Username = username;
        UID = uID;
        Thumb_Image = thumb_image;
        Image = image;
        Unread = unread;
    }

    public String getUnread() {
        return Unread;
    }

    public String getUsername() {
        return Username;
    }
}
