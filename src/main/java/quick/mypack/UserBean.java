/*
 * Holds the current user's identity, certificate serial and the one working position chosen for
 * them, as plain mutable properties that the applet reads and writes. Numeric ids start at -1 and
 * certid at "0" until the applet fills them from the web service, so those values mark a user or
 * position not yet chosen.
 */
package quick.mypack;

public class UserBean {
    /**
     * id, predid and wrkid default to -1 here, and dorid gets -1 in the constructor, so every
     * numeric field except predKod, which stays 0, starts at -1.
     */
    private int id = -1;
    private String name = "";
    private String depname = "";
    private int dorid;
    private String dorName;
    private int predid = -1;
    private String predName;
    private String predRZD;
    private int wrkid = -1;
    private String workName;
    private String certid;
    private int predKod;

    public String getCertid() {
        return certid;
    }

    public void setCertid(String certid) {
        this.certid = certid;
    }

    public String getDepname() {
        return depname;
    }

    public void setDepname(String depname) {
        this.depname = depname;
    }

    public int getDorid() {
        return dorid;
    }

    public void setDorid(int dorid) {
        this.dorid = dorid;
    }

    public String getDorName() {
        return dorName;
    }

    public void setDorName(String dorName) {
        this.dorName = dorName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPredid() {
        return predid;
    }

    public void setPredid(int predid) {
        this.predid = predid;
    }

    public int getPredKod() {
        return predKod;
    }

    public void setPredKod(int predKod) {
        this.predKod = predKod;
    }

    public String getPredName() {
        return predName;
    }

    public void setPredName(String predName) {
        this.predName = predName;
    }

    public String getPredRZD() {
        return predRZD;
    }

    public void setPredRZD(String predRZD) {
        this.predRZD = predRZD;
    }

    public String getWorkName() {
        return workName;
    }

    public void setWorkName(String workName) {
        this.workName = workName;
    }

    public int getWrkid() {
        return wrkid;
    }

    public void setWrkid(int wrkid) {
        this.wrkid = wrkid;
    }

    /**
     * Sets the remaining defaults: predName and dorName empty, certid "0" and dorid -1; predRZD
     * and workName stay null until a position is chosen.
     */
    public UserBean() {
        predName = "";
        certid = "0";
        dorid = -1;
        dorName = "";
    }

}
