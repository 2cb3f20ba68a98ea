package device;

import java.io.Serializable;

/**
 * Dates are yyyymmdd or yyyymm strings and status codes are digit strings, not ints.
 */
public class SimCardInfo implements Serializable
{
    public String authState; // 认证状态
    public String authType; // 认证类型
    public int pASms; // 授权用量短信
    public String suspend; // 是否主动停机   "1":主动  "0":非主动
    public String bNo; // 账号
    /**
     * Compare codes as strings, e.g. "0".equals(bOState); comparing with == checks identity, not
     * content.
     */
    public String bOState; // 欠费等级    "0":结清  "1":有欠费  "2":本月欠费  "3":停机  "4":销户
    public String cNetNoRN; // 客户归属网别
    public String cNo;
    public String cState; // 状态
    public String ePeriod; // 卡有效期（yyyymmdd）
    public String fPeriod; // 当前资费结束日(yyyymmdd)
    public String iccid;
    public String imei; // IMEI
    public String imsi; // IMSI
    public String lCycle; // 上次账期(yyyymm)
    public String mState; // 服务状态  "0":正常，"1":异常但未停机，"2":异常并停机
    public String ntReason; // 订单提示
    public String oRDate; // 开卡时间yyyymmdd
    public String oType;
    public String pALbs; // 国际定位服务资费区标识
    public String pULbs; // 国际定位服务已用流量
    public int pUSms; // 本月已用短信
    public String rDate; // 竣工日期yyyymmdd
    public double rFlow; // 本月已用总流量
    public String sPCode; // 服务提供商代码
    public String sPDate; // 服务提供商接收日期
    public String sPName; // 服务提供商名称
    public String sPeriod; // 缴费后日政策
    public String silEDate; // 沉默期结束日(yyyymmdd)
    public String soDate; // 订单日期yyyymmdd
    public String tEDate; // 工作期结束日(yyyymmdd)
    public double tFlow; // 共享流量
    public double uFlow; // 本月可用总流量
}
