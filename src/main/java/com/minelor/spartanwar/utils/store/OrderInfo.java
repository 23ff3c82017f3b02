/*
 * Holds one payment order as a mutable bean, with string fields defaulting to empty, both flags to
 * false, and itemId left null. The identity fields come from the four-argument constructor, and
 * the status and date fields are filled through setters. The toString text is the payload that
 * PollingThread hands to the Lua polling function.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.consts.PaymentChannel;

public class OrderInfo 
{
	private  String 		orderId = "";
	private  String 		itemId;
	private  String 		itemName = "";
	private  String 		userName = "";
	private  PaymentChannel paymentChannel;
	private  String 		serialNum = "";
	private  boolean 		isSucceeded = false;
	private  boolean 		isClosed = false;
	private  String 		createDate = "";
	private  String 		closeDate = "";
	
	public OrderInfo() {
			
	}
	
	/**
	 * Sets only the order's identity fields; item name, serial number, flags and dates keep their
	 * defaults until their setters are called.
	 */
	public OrderInfo(String userName, String orderId, String itemId, PaymentChannel paymentChannel) {
		this.userName = userName;
		this.orderId = orderId;
		this.itemId = itemId;
		this.paymentChannel  = paymentChannel ;
	}
	
	@Override
	public String toString() {
		// Builds one line ending in a newline, with the booleans written as "true" or "false";
		// itemId is not part of this text.
		return String.format("orderId: %s, itemName: %s, userName: %s, paymentChannel: %s, serialNum: %s, " +
				"isSuccessed: %s, isClosed: %s, createDate: %s, closeDate: %s \n",
				orderId, itemName, userName, paymentChannel.toString(), serialNum, 
				String.valueOf(isSucceeded), String.valueOf(isClosed), createDate, closeDate);
	}


	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}

	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public boolean isSucceeded() {
		return isSucceeded;
	}

	public void setSucceeded(boolean isSucceeded) {
		this.isSucceeded = isSucceeded;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
}
