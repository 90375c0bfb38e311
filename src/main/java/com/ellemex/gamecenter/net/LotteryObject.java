/*
 * Serializable holder for six string fields: an error code and details of a lottery prize; each
 * starts empty and is read and set through plain accessors, or all at once through the full
 * constructor.
 */
package com.ellemex.gamecenter.net;

import java.io.Serializable;

public class LotteryObject implements Serializable{
	/**
	 * A fixed id lets previously serialized instances still deserialize after compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 1790403953384897365L;
	
	private String errcode = "";

	private String prizeId = "";

	private String lotteryId = "";

	private String lotteryName = "";

	private String lotteryTime = "";

	private String prizerPhone = "";
	
	/**
	 * Leaves every field as the empty string.
	 */
	public LotteryObject(){}
	
	/**
	 * Copies the arguments in declared order without checks, so a null argument replaces the empty
	 * default.
	 */
	public LotteryObject(String errcode,String prizeId,String lotteryId,String lotteryName,
			String lotteryTime,String prizerPhone){
		this.errcode = errcode;
		this.prizeId = prizeId;
		this.lotteryId = lotteryId;
		this.lotteryName = lotteryName;
		this.lotteryTime = lotteryTime;
		this.prizerPhone = prizerPhone;
	}

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getPrizeId() {
		return prizeId;
	}

	public void setPrizeId(String prizeId) {
		this.prizeId = prizeId;
	}

	public String getLotteryId() {
		return lotteryId;
	}

	public void setLotteryId(String lotteryId) {
		this.lotteryId = lotteryId;
	}

	public String getLotteryName() {
		return lotteryName;
	}

	public void setLotteryName(String lotteryName) {
		this.lotteryName = lotteryName;
	}

	public String getLotteryTime() {
		return lotteryTime;
	}

	public void setLotteryTime(String lotteryTime) {
		this.lotteryTime = lotteryTime;
	}

	public String getPrizerPhone() {
		return prizerPhone;
	}

	/**
	 * Like the other setters, stores the value unchanged.
	 */
	public void setPrizerPhone(String prizerPhone) {
		this.prizerPhone = prizerPhone;
	}

	
}
