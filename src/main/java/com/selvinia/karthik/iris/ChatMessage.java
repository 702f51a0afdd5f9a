/*
 * Plain message holder: ten string fields set by the main constructor, an empty constructor that
 * leaves every field null, and getters with a few setters.
 */
package com.selvinia.karthik.iris;

    public class ChatMessage{
        private String messageText;
        private String messageUser;
        private String messageTime,isText,replyMessage;
        private String timeStamp;
        private String read;
        private String cutOff;
        /**
         * IDName is set only through setIDName; neither constructor fills it.
         */
        private String ID,IDName;
        private String pushID;
        /**
         * Arguments come in this order, not in field declaration order; every value, read and
         * isText included, is a String.
         */
        public  ChatMessage(String id,String messageText,String messageUser,String timeStamp,String read,String cutOff,String pushID,String messageTime,String isText,String replyMessage) {
            this.ID=id;
            this.messageText=messageText;
            this.messageUser=messageUser;
            this.timeStamp=timeStamp;
            this.read=read;
            this.cutOff=cutOff;
            this.pushID=pushID;
            this.messageTime=messageTime;
            this.isText=isText;
            this.replyMessage=replyMessage;

        }

        /**
         * Every field stays null until a setter runs.
         */
        public ChatMessage(){

        }

        public String getMessageText() {
            return messageText;
        }

        public void setMessageText(String messageText) {
            this.messageText = messageText;
        }
        public void setId(String id) {
            ID=id;
        }

        public String getID() {
            return ID;
        }
        public void setMessageUser(String messageUser) {
            this.messageUser = messageUser;
        }

        public String getMessageUser() {
            return messageUser;
        }

        public void setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getRead() {
            return read;
        }

        public void setRead(String read) {
            this.read = read;
        }



        /**
         * cutOff, pushID, messageTime, isText and replyMessage have no setters, so only the
         * ten-argument constructor gives them values.
         */
        public String getCutOff() {
            return cutOff;
        }

        public String getPushID() {
            return pushID;
        }


        public String getMessageTime() {
            return messageTime;
        }

        public String getIsText() {
            return isText;
        }

        public String getReplyMessage() {
            return replyMessage;
        }

        public void setIDName(String IDName) {
            this.IDName = IDName;
        }

        public String getIDName() {
            return IDName;
        }
    }
