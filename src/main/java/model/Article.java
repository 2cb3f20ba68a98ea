/*
 * Public-field record for one article listing: a position index plus title, subtitle, summary,
 * author and date text.
 */
package model;

public class Article
{
    /**
     * 序号
     */
    public int index;
    /**
     * 标题
     */
    public String title;
    /**
     * 标题2
     */
    public String subtitle;
    /**
     * 摘要
     */
    public String summary;
    /**
     * 作者
     */
    public String author;
    /**
     * 日期
     */
    public String date;
}
