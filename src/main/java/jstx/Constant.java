/*
 * Holds four public string labels for session, group, message and other categories.
 */
package jstx;

public class Constant {
    public static String Session = "Session"; //会话
    public static String Group = "Group";   //群组
    public static String Message = "Message"; //消息
    public static String Others = "Others";   //其他

}
