package com.bribevan.entity;

import java.io.Serializable;

/**
 * One point of a board chart: a caption, its value and the value's unit.
 */
public class SalesOrderItem implements Serializable {

	private static final long serialVersionUID = 3410956618214371208L;
	private String name;
	private double money;
	private String unit;

	public SalesOrderItem() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
