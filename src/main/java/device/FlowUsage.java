/*
 * Plain holder for one traffic billing cycle: its length and remaining days as ints, its start and
 * end as unparsed strings, the used traffic as a double, and a remark. Setters store values as
 * given, so nothing keeps remainDays within cycleDays or checks the date strings.
 */
package device;

public class FlowUsage {

    private int cycleDays;
    private String remark;
    private int remainDays;
    private String cycleStart;
    /**
     * Stored as a double, with no unit or rounding applied in this class.
     */
    private double usedFlow;
    private String cycleEnd;

    public int getCycleDays()
    {
        return cycleDays;
    }

    public String getRemark()
    {
        return remark;
    }

    public int getRemainDays()
    {
        return remainDays;
    }

    public String getCycleStart()
    {
        return cycleStart;
    }

    public double getUsedFlow()
    {
        return usedFlow;
    }

    public String getCycleEnd()
    {
        return cycleEnd;
    }

    public void setCycleDays(int cycleDays)
    {
        this.cycleDays = cycleDays;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public void setRemainDays(int remainDays)
    {
        this.remainDays = remainDays;
    }

    public void setCycleStart(String cycleStart)
    {
        this.cycleStart = cycleStart;
    }

    public void setUsedFlow(double usedFlow)
    {
        this.usedFlow = usedFlow;
    }

    public void setCycleEnd(String cycleEnd)
    {
        this.cycleEnd = cycleEnd;
    }
}
