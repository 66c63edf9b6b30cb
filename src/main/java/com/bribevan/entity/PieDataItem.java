package com.bribevan.entity;

/**
 * One slice of a pie or one stage of a funnel chart.
 */
public class PieDataItem {

	private String caption;
	private double money;
	private String unit;

	public PieDataItem() {
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
