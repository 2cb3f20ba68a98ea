/*
 * Serializable bean for one device. Every attribute is held as a String except the selection flag,
 * which is a Boolean. Values are set and read one at a time through getters and setters that store
 * and return them without checks, so each String field stays null until its setter runs.
 */
package device;

import java.io.Serializable;

public class DeviceInfo  implements Serializable, DeviceEntry {
    private String IsVIP;
    private String VIPAddress;
    private String VIPUpload;

    private String icon;

    private String icon2;
    private String id;
    private String isXm;

    private String model;
    private String name;
    private String sendCommand;
    private String sn;
    private String status;
    /**
     * Boxed Boolean starting at true, so a device not yet known locally is shown on the live map, as
     * DeviceList defaults it; setSelect accepts null, after which getSelect returns null.
     */
    private Boolean isSelect = true;//false -- 没被选中  true -- 被选中

    public String getIcon()  { return icon; }
    public String getIcon2()  { return icon2; }
    public String getId()  { return id; }
    public String getIsVIP()  { return IsVIP; }
    public String getIsXm()  { return isXm; }
    public String getModel()  { return model; }
    public String getName()  { return name; }
    /**
     * The accessor pair is named getSelect and setSelect, so JavaBeans-style introspection sees
     * this flag as the property "select", not "isSelect".
     */
    public Boolean getSelect() { return isSelect; }
    public String getSendCommand()  { return sendCommand; }
    public String getSn()  { return sn; }
    public String getStatus()  { return status; }
    public String getVIPAddress()  { return VIPAddress; }
    public String getVIPUpload()  { return VIPUpload; }


    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public void setIcon2(String icon2)
    {
        this.icon2 = icon2;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * The field keeps the capital-I name IsVIP, so this parameter and the field differ only in the
     * case of their first letter.
     */
    public void setIsVIP(String isVIP)
    {
        this.IsVIP = isVIP;
    }

    public void setIsXm(String isXm)
    {
        this.isXm = isXm;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSelect(Boolean select)
    {
        isSelect = select;
    }

    public void setSendCommand(String sendCommand)
    {
        this.sendCommand = sendCommand;
    }

    public void setSn(String sn)
    {
        this.sn = sn;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setVIPAddress(String VIPAddress)
    {
        this.VIPAddress = VIPAddress;
    }

    public void setVIPUpload(String VIPUpload)
    {
        this.VIPUpload = VIPUpload;
    }

}
