/*
 * Serializable bean of four user strings (sId, uid, code and phoneNumber), each null until its
 * setter runs. serialVersionUID is fixed at 1, so serialized copies stay readable only while the
 * fields stay compatible.
 */
package uz.via.android.data;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sId;
    private String uid;
    private String code;
    private String phoneNumber;

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
