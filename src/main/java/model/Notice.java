/*
 * Public-field holder for a notice's title, link and body text.
 */
package model;

public class Notice
{
    public String title;
    public String url;
    public String content;
}
