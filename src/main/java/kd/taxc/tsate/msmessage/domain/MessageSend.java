/*
 * Mutable bean for one message record as it passes through the collection services. It holds ids,
 * node and message types, business id and types, status, a processing count, request and response
 * content, the request URL and error text. It also holds the supplier and version, which
 * MessageConstant combines with msgtype to choose a collection class. The two timestamps are
 * copied with clone on every set and get, so callers never share the stored Date objects. All
 * other fields are plain references or primitives with direct accessors.
 */
package kd.taxc.tsate.msmessage.domain;

import java.util.Date;

public class MessageSend {
    private String id;
    private String nodetype;
    private String msgtype;
    private String businessid;
    private String businesstype;
    private String status;
    /**
     * This is a boxed Integer, so it stays null until set, and unboxing it then throws
     * NullPointerException.
     */
    private Integer dealtimes;
    private String reqcontent;
    private String requrl;
    private String respcontent;
    private String errormsg;
    private Date createtime;
    private Date modifytime;
    private String subBusinesstype;

    private String reqcontent_tag;

    private String respcontent_tag;
    
    private String glpzhm;
    
    private String supplier;
    
    private String version;
    
    private String nsrType;
    
    /**
     * This is a primitive, so it defaults to false when never set.
     */
    private boolean isspecial;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNodetype() {
        return nodetype;
    }

    public void setNodetype(String nodetype) {
        this.nodetype = nodetype;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getBusinessid() {
        return businessid;
    }

    public Long getLongBusinessid() {
        // Long.valueOf throws NumberFormatException when businessid is null or not a decimal
        // number; the declaration and ledger collectors depend on this for their lookups.
        return Long.valueOf(businessid);
    }

    public void setBusinessid(String businessid) {
        this.businessid = businessid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getDealtimes() {
        return dealtimes;
    }

    public void setDealtimes(Integer dealtimes) {
        this.dealtimes = dealtimes;
    }

    public String getReqcontent() {
        return reqcontent;
    }

    public void setReqcontent(String reqcontent) {
        this.reqcontent = reqcontent;
    }

    public String getRequrl() {
        return requrl;
    }

    public void setRequrl(String requrl) {
        this.requrl = requrl;
    }

    public String getRespcontent() {
        return respcontent;
    }

    public void setRespcontent(String respcontent) {
        this.respcontent = respcontent;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }

    public void setCreatetime(Date createtime) {
        // The defensive copy dereferences the argument, so passing null throws
        // NullPointerException, and a time cannot be cleared through this setter.
        this.createtime = (Date) createtime.clone();
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = (Date) modifytime.clone();
    }

    public Date getCreatetime() {
        // This getter throws NullPointerException if createtime was never set, because it clones
        // the field.
        return (Date) createtime.clone();
    }

    public Date getModifytime() {
        // Like getCreatetime, this throws NullPointerException until modifytime has been set.
        return (Date) modifytime.clone();
    }

    public String getBusinesstype() {
        return businesstype;
    }

    public void setBusinesstype(String businesstype) {
        this.businesstype = businesstype;
    }

    public String getReqcontent_tag() {
        return reqcontent_tag;
    }

    public void setReqcontent_tag(String reqcontent_tag) {
        this.reqcontent_tag = reqcontent_tag;
    }

    public String getRespcontent_tag() {
        return respcontent_tag;
    }

    public void setRespcontent_tag(String respcontent_tag) {
        this.respcontent_tag = respcontent_tag;
    }

    public String getGlpzhm() {
        return glpzhm;
    }

    public void setGlpzhm(String glpzhm) {
        this.glpzhm = glpzhm;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

	public String getNsrType() {
		return nsrType;
	}

	public void setNsrType(String nsrType) {
		this.nsrType = nsrType;
	}

	/**
	 * @return the isspecial
	 */
	public boolean isIsspecial() {
		// Named isIsspecial because the field itself is called isspecial and the getter adds the
		// usual "is" prefix.
		return isspecial;
	}

	/**
	 * @param isspecial the isspecial to set
	 */
	public void setIsspecial(boolean isspecial) {
		this.isspecial = isspecial;
	}

	public String getSubBusinesstype() {
		return subBusinesstype;
	}

	public void setSubBusinesstype(String subBusinesstype) {
		this.subBusinesstype = subBusinesstype;
	}
}
