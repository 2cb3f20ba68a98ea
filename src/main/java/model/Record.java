/*
 * Public-field record for one alert type, with its type, level and handling status kept as int
 * codes.
 */
package model;

public class Record
{
    /**
     * 消息类型
     */
    public int type;
    /**
     * 警报名称
     */
    public String name;
    /**
     * 未处理数
     */
    public int count;
    /**
     * 消息描述
     */
    public String description;
    /**
     * 消息级别
     */
    public int level;
    /**
     * 处理信息
     */
    public int status;
}
